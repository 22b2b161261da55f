/*
 * Wraps a VodView video player that it keeps attached to a given parent view and reports player
 * events to the `callback` inherited from RenderBase. `play` loads a URL and clears `playerReady`.
 * The player's `onPrepared` sets the flag and calls `callback.onReady`, after which `start` can
 * begin playback. `playerReady` stops position reads and seeks from reaching a player that is not
 * prepared. `release` stops the player and removes its view from whatever parent holds it.
 */
package com.britenia.plugin.wall;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.britenia.libs.player.PlayerListener;
import com.britenia.libs.player.VodView;
import com.britenia.libs.player.decoder.IMediaPlayer;
import com.britenia.plugin.player.VodViewProvider;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoRender extends RenderBase {
    private static final String TAG = "VideoRender";
    /**
     * True only between `onPrepared` and the next `play`, `stop` or completion; `currentPos` and
     * `seekTo` check it first.
     */
    private AtomicBoolean playerReady = new AtomicBoolean(false);
    private final VodView videoView;
    private final ViewGroup parent;

    public VideoRender(ViewGroup parent) {
        this.parent = parent;
        Context context = parent.getContext();
        videoView = VodViewProvider.createPlayer(context, DeviceInfo.getPlayerContainerRect(context), true);

        videoView.setPlayerReuse(true);

        // `play` calls this again, so a view that was removed, for example by `release`, is
        // re-added before a new source loads.
        ensureAttach();

        videoView.setPlayerListener(new PlayerListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
                Log.i(TAG, String.format("onVideoSizeChanged(%s, %s)", width, height));
            }

            @Override
            public void onPrepared(IMediaPlayer mp) {
                Log.i(TAG, "onPrepared");
                playerReady.set(true);
                // `callback` comes from RenderBase and may be null, so every event checks it
                // before forwarding.
                if (null != callback) {
                    callback.onReady();
                }
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.e(TAG, String.format("onError(%s, %s)", what, extra));
                if (null != callback) {
                    callback.onError(what);
                }
                return true;
            }

            @Override
            public void onCompletion(IMediaPlayer mp) {
                Log.i(TAG, "onCompletion");
                // Clearing the flag on completion makes `currentPos` report 0 and `seekTo` do
                // nothing until the next source is prepared.
                playerReady.set(false);
                if (null != callback) {
                    callback.onEnd();
                }
            }
        });
    }

    public int currentPos() {
        return playerReady.get() ? videoView.getCurrentPosition() : 0;
    }

    public void seekTo(int msec) {
        if (playerReady.get()) {
            videoView.seekTo(msec);
        }
    }

    public void play(String url, long timeDuration) {
        ensureAttach();
        videoView.setVideoPath(url);
        // Cleared after `setVideoPath`, so position reads return 0 until the new source's
        // `onPrepared` sets the flag again.
        playerReady.set(false);
    }

    public boolean isReady() {
        return playerReady.get();
    }

    public void start() {
        videoView.start();
    }

    public void pause() {
        videoView.pause();
    }

    public void stop() {
        // `stop` only pauses the player and keeps its source; the player itself is stopped only in
        // `release`.
        playerReady.set(false);
        pause();
    }

    public void release() {
        super.release();
        videoView.stop();
        detachView();
    }

    private void ensureAttach() {
        // `indexOfChild` returns -1 when the view is not a direct child; the -1, -1 passed to
        // `addView` are width and height MATCH_PARENT.
        int index = parent.indexOfChild(videoView);
        if (index < 0) {
            parent.addView(videoView, -1, -1);
        }
    }

    private void detachView() {
        ViewParent p = videoView.getParent();
        // The cast assumes the view's parent is a ViewGroup, which holds for views added through
        // `ensureAttach`.
        if (null != p) {
            ((ViewGroup) p).removeView(videoView);
        }
    }
}
