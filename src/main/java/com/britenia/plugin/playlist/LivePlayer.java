/*
 * Plays live-stream items one after another in a player view created on first use, moving on when
 * each item's timer fires. play rewinds the cursor and starts the first item. innerPlay sets the
 * listener, fill mode and path, then arms a TimedTask that reports the item's end and calls
 * playNext. An exhausted cursor or a completed stream calls onFinished, a player error skips to
 * the next item, and stop discards the player.
 */
package com.britenia.plugin.playlist;

import android.widget.FrameLayout;

import com.britenia.libs.player.PlayerListener;
import com.britenia.libs.player.VodView;
import com.britenia.libs.player.decoder.IMediaPlayer;
import com.britenia.plugin.player.VodViewProvider;
import com.britenia.plugin.playlist.model.SourceItem;
import com.britenia.plugin.playlist.model.TypeSourceItems;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

public class LivePlayer extends BasePlayer {
    private static final String TAG = "LivePlayer";

    /**
     * Wrapper layout made in initPlayer around the player view; this, not the container passed to
     * the constructor, is what stop removes.
     */
    private FrameLayout root;
    private VodView mPlayer;
    private TimedTask timedTask;
    private TypeSourceItems sources;

    public LivePlayer(FrameLayout root) {
        super(root);
    }

    @Override
    public void play(TypeSourceItems sourceItems) {
        this.sources = sourceItems;
        // Must run before playNext, because innerPlay uses mPlayer without a null check; it does
        // nothing if a player already exists.
        this.initPlayer();
        sourceItems.resetCursor();
        this.playNext();
    }

    private void playNext() {
        // next() gives null once the cursor is past the last item, and innerPlay turns that into
        // onFinished.
        SourceItem sourceItem = this.sources.next();
        this.innerPlay(sourceItem);
    }

    @Override
    public void stop() {
        if (this.timedTask != null) {
            this.timedTask.cancel();
        }

        if (this.mPlayer != null) {
            this.mPlayer.stop();
            this.mPlayer.setPlayerListener(null);
            this.mPlayer = null;
        }

        this.removePlayView(this.root);
    }

    public void innerPlay(SourceItem sourceItem) {

        if (sourceItem == null) {
            this.onFinished();
            return;
        }

        this.mPlayer.setPlayerListener(this.getListener(sourceItem));
        this.mPlayer.setFillMode(sourceItem.getFillMode());

        String vodUrl = sourceItem.getUrl();

        // Paths under this prefix become a bare relative path, with the prefix removed and any
        // query cut off, e.g. "/file/dfs/1.0/data/a/b.mp4?t=1" becomes "a/b.mp4".
        if (vodUrl.startsWith("/file/dfs/1.0/data/")) {

            vodUrl = vodUrl.replace("/file/dfs/1.0/data/", "");
            int queryStart = vodUrl.indexOf("?");
            if (queryStart >= 0) {
                vodUrl = vodUrl.substring(0, queryStart);
            }
        }
        this.mPlayer.setVideoPath(vodUrl);
        this.mPlayer.start();

        // The previous item's timer is cancelled first so it cannot also advance the list.
        if (this.timedTask != null) {
            this.timedTask.cancel();
        }
        this.timedTask = this.obtainTimedTask(sourceItem);
        // Duration is given in seconds and truncated to whole milliseconds, e.g. 2.5 gives 2500
        // and 0.0004 gives 0.
        long duration = (long) (sourceItem.getDuration() * 1000.0);
        this.timedTask.delay(duration);
        Log.i(TAG, "duration " + duration);

        this.onItemStart(sourceItem.getId());
    }

    private TimedTask obtainTimedTask(SourceItem sourceItem) {

        return new TimedTask() {

            @Override
            public void run() {
                onItemEnd(sourceItem.getId());
                playNext();
            }
        };
    }

    private void initPlayer() {

        // The view is reused across play calls; stop clears mPlayer, so a later play builds a
        // fresh one.
        if (this.mPlayer != null) {
            return;
        }

        this.mPlayer = VodViewProvider.createPlayer(this.getContext(), this.position);
        this.root = new FrameLayout(this.getContext());
        this.root.addView(this.mPlayer, -1, -1);
        this.addPlayView(this.root);
    }

    private PlayerListener getListener(SourceItem sourceItem) {

        // Each listener is bound to one item, so its callbacks always report that item's id.
        return new PlayerListener() {

            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
                super.onVideoSizeChanged(mp, width, height);
            }

            @Override
            public void onCompletion(IMediaPlayer mp) {
                //直播视频播放完成是错误行为，直接回调播放完成回调函数
                Log.w(TAG, "ATTENTION!!!, live stream is end.");
                // Unlike the timer path, this ends the whole playlist and does not advance to the
                // next item; the item's timer is cancelled so it cannot advance a second time.
                if (timedTask != null) {
                    timedTask.cancel();
                }
                onItemEnd(sourceItem.getId());
                onFinished();
            }

            @Override
            public void onRenderedFirstFrame(IMediaPlayer mp) {
                // 首帧渲染后稍作延迟再通知显示
                Worker.M.postDelayed(() -> {
                    onShow(sourceItem.getId());
                }, 20);
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // An error skips the item: the timer is cancelled so it cannot advance a second
                // time, the player is stopped, and the next item plays at once.
                onItemError(sourceItem.getId(), String.format("(%s, %s)", what, extra));

                if (timedTask != null) {
                    timedTask.cancel();
                }

                if (mPlayer != null) {
                    mPlayer.stop();
                }

                playNext();

                return true;
            }
        };
    }

    @Override
    public boolean canplay(String type) {
        // Only the exact, case-sensitive type "live" is accepted.
        return "live".equals(type);
    }
}
