/*
 * Stands in for media of unsupported types with a full-size black screen showing a centred notice.
 * It follows the same timing contract as the real renders. play stores the duration and reports
 * ready at once. start shows the text and schedules the end callback. stop hides the text and
 * cancels that callback.
 */
package com.britenia.plugin.wall;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britenia.plugin.player.Utils;
import com.britenia.sunday.plugin.base.Log;

/**
 * 未支持的类型占位视图
 */
public class EmptyRender extends RenderBase {
    private long timeDuration;
    private final TextView textView;

    /**
     * Fires after the stored duration and hands control back through onEnd so the owner can move
     * to the next item.
     */
    private Runnable playTimer = () -> {
        onEnd();
        Log.i("WebRender", "web play completed");
    };

    public EmptyRender(ViewGroup container) {
        Context context = container.getContext();
        textView = new TextView(context);
        // -1, -1 are MATCH_PARENT for width and height, so the notice covers the whole container.
        container.addView(textView, -1, -1);
        setupView();
    }

    private void setupView() {
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dp2px(30));
        textView.setText("未受支持的媒体类型");
        textView.setVisibility(View.GONE);
    }

    @Override
    public void play(String data, long timeDuration) {
        removeCallbacks(playTimer);
        // Durations under two seconds are raised to 2000 ms; for example 500 becomes 2000, while
        // 8000 stays 8000.
        this.timeDuration = timeDuration < 2000 ? 2000 : timeDuration;
        // Nothing has to load, so ready is reported synchronously inside play.
        onReady();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void start() {
        // Removing first keeps a repeated start from leaving two pending end callbacks.
        removeCallbacks(playTimer);
        postDelay(playTimer, timeDuration);
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        removeCallbacks(playTimer);
        textView.setVisibility(View.GONE);
    }
}
