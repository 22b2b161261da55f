/*
 * Plays one media item at a time into a given SurfaceView with an ExoPlayer and reports start, end
 * and error to a single RenderCallback. For "image" items the player pauses on the first rendered
 * frame and the end is signalled by the delayPlayNext timer posted in render; for other types the
 * end comes when playback reaches STATE_ENDED, which runs the same runnable directly. Errors
 * cancel any pending timer so onEnd does not follow onError.
 */
package com.britenia.plugin.uhdimage;

import android.content.Context;
import android.text.TextUtils;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.britenia.sunday.plugin.base.Worker;

public class UHDExoRenderer {

    /**
     * Shared end signal, posted with a delay for images or run directly on STATE_ENDED; it does
     * nothing while no callback is set.
     */
    private Runnable delayPlayNext = new Runnable() {
        @Override
        public void run() {
            if (cbk != null) {
                cbk.onEnd();
            }
        }
    };

    private RenderCallback cbk;
    private final Context context;
    private final SurfaceView surfaceView;
    private final ExoPlayer exoPlayer;
    private String mType;

    public UHDExoRenderer(Context context, SurfaceView surfaceView) {
        this.context = context;
        this.exoPlayer = new ExoPlayer.Builder(context).build();
        this.surfaceView = surfaceView;
        this.exoPlayer.addListener(new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    delayPlayNext.run();
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                // An image only needs its first frame shown
                if (TextUtils.equals(mType, "image")) {
                    exoPlayer.pause();
                }
                if (cbk != null) {
                    cbk.onStart();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Worker.M.removeCallbacks(delayPlayNext);
                if (cbk != null) {
                    cbk.onError(error.errorCode, error.getMessage());
                }
            }

        });

    }

    /**
     * Replaces any earlier callback; only one is held.
     */
    public void addCallback(RenderCallback cbk) {
        this.cbk = cbk;
    }

    /**
     * For "image", duration is the display time in milliseconds before onEnd. Any earlier pending
     * image timeout is cancelled first, whatever the type, so only the latest image's timer fires.
     * For other types, duration is unused.
     */
    public void render(String type, String uri, long duration) {
        this.mType = type;
        Worker.M.removeCallbacks(delayPlayNext);
        if (TextUtils.equals(type, "image")) {
            Worker.M.postDelayed(delayPlayNext, duration);
        }
        // Each call replaces the current item, so a new render interrupts whatever was playing.
        exoPlayer.setVideoSurfaceView(surfaceView);
        exoPlayer.setMediaItem(MediaItem.fromUri(uri));
        exoPlayer.prepare();
        exoPlayer.play();
    }

    public void stop() {
        exoPlayer.stop();
    }

    /**
     * A released ExoPlayer cannot be prepared again, so this instance can no longer render.
     */
    public void release() {
        exoPlayer.release();
    }

    public interface RenderCallback {

        void onStart();

        void onEnd();

        void onError(int errorCode, String description);
    }
}
