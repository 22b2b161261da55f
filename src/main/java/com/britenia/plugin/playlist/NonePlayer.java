/*
 * Handles content that no other player plays by showing a fixed white message and reporting the
 * first item as shown. It then calls onFinished after five seconds. stop removes the message and
 * cancels the timer so onFinished does not fire afterwards.
 */
package com.britenia.plugin.playlist;

import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britenia.plugin.playlist.model.TypeSourceItems;
import com.britenia.sunday.plugin.base.Log;

public class NonePlayer extends BasePlayer {
    private static final String TAG = "NonePlayer";

    private TextView textView;
    private TimedTask timedTask;

    public NonePlayer(FrameLayout playContainer) {
        super(playContainer);
    }

    @Override
    public void play(TypeSourceItems sources) {
        this.textView = new TextView(this.getContext());
        this.textView.setText("播放器暂不支持当前内容播放");
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
        this.textView.setTextColor(0xFFFFFFFF);
        this.addPlayView(this.textView);

        // An earlier timer is cancelled so that a repeated play fires onFinished only once.
        if (this.timedTask != null) {
            this.timedTask.cancel();
        }
        this.timedTask = this.obtainTimedTask();
        long duration = (long) (5 * 1000);
        this.timedTask.delay(duration);
        Log.i(TAG, "duration " + duration);

        // The list needs at least one item, since get(0) supplies the id reported as shown.
        this.onShow(sources.get(0).getId());
    }

    private TimedTask obtainTimedTask() {

        return new TimedTask() {

            @Override
            public void run() {
                onFinished();
            }
        };
    }

    @Override
    public void stop() {
        if (this.textView != null) {
            this.removePlayView(this.textView);
        }
        if (this.timedTask != null) {
            this.timedTask.cancel();
        }
    }

    @Override
    public boolean canplay(String type) {
        // Accepts every type and logs it.
        Log.i(TAG, "type '" + type + "' hit NonePlayer");
        return true;
    }
}
