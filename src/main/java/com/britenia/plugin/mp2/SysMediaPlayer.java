/*
 * Adapts Android's MediaPlayer to the BaseMediaPlayer contract, wrapping creation, stop, reset and
 * release in the base class's before/after hooks. The constructor installs six MediaPlayer
 * callbacks. Each one first notifies the base class where a hook exists (onPrepared, onError,
 * onVideoSizeChanged, onFirstFrame) and then forwards to the optional PlayerListener.
 * setPlaySource stores the VideoSource and sets the first item's URL, so it must run before
 * prepareAsync and start. When an item completes and the source yields another, the same
 * MediaPlayer is reset, given the new URL and prepared again, and the listener gets
 * onPlayItemChanged instead of onCompletion.
 */
package com.britenia.plugin.mp2;

import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.britenia.sunday.plugin.base.Log;

import java.io.IOException;

class SysMediaPlayer extends BaseMediaPlayer {
    private static final String TAG = "SysMediaPlayer";
    /**
     * One MediaPlayer is reused for every playlist item; a seamless switch resets it rather than
     * creating a new one.
     */
    private final MediaPlayer player;
    /**
     * Optional and replaceable at any time; every callback copies it into a local before the null
     * check, so check and call use the same reference.
     */
    private PlayerListener listener;

    public SysMediaPlayer() {
        this(null);
    }

    public SysMediaPlayer(IPlayerTracker tracker) {
        super(tracker);
        beforeCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(getOnCompletionListener());
        player.setOnErrorListener(getOnErrorListener());
        player.setOnInfoListener(getOnInfoListener());
        player.setOnPreparedListener(getOnPreparedListener());
        player.setOnVideoSizeChangedListener(getOnVideoSizeChangedListener());
        player.setOnSeekCompleteListener(getOnSeekCompleteListener());
        afterCreate();
    }

    private MediaPlayer.OnSeekCompleteListener getOnSeekCompleteListener() {
        return mp -> {
            PlayerListener playerListener = SysMediaPlayer.this.listener;
            if (playerListener != null) {
                playerListener.onSeekComplete(SysMediaPlayer.this);
            }
        };
    }

    private MediaPlayer.OnVideoSizeChangedListener getOnVideoSizeChangedListener() {
        return (mp, width, height) -> {
            onVideoSizeChanged(width, height);
            PlayerListener playerListener = SysMediaPlayer.this.listener;
            if (playerListener != null) {
                playerListener.onVideoSizeChanged(SysMediaPlayer.this, width, height);
            }
        };
    }

    private MediaPlayer.OnPreparedListener getOnPreparedListener() {
        return mp -> {
            // The flag is already true only when an earlier prepare has completed, so this log
            // marks a later prepare, such as one started by the completion handler's switch.
            if (firstPrepared) {
                Log.i(TAG, "seamless changed, start play.");
            }
            firstPrepared = true;
            onPrepared();
            PlayerListener playerListener = SysMediaPlayer.this.listener;
            if (playerListener != null) {
                playerListener.onPrepared(SysMediaPlayer.this);
            }
        };
    }

    /**
     * Set by the first prepared callback and never cleared in this class, including by reset.
     */
    private boolean firstPrepared = false;

    private MediaPlayer.OnInfoListener getOnInfoListener() {
        return (mp, what, extra) -> {
            // Rendering start is reported to the base class as the first frame, and the same code
            // is still forwarded to onInfo below.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                onFirstFrame();
            }
            // Buffering start and end map to onBufferingUpdate percentages 0 and 100; no values in
            // between are produced here.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                PlayerListener playerListener = SysMediaPlayer.this.listener;
                if (playerListener != null) {
                    playerListener.onBufferingUpdate(SysMediaPlayer.this, 0);
                }
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                PlayerListener playerListener = SysMediaPlayer.this.listener;
                if (playerListener != null) {
                    playerListener.onBufferingUpdate(SysMediaPlayer.this, 100);
                }

            }

            PlayerListener playerListener = SysMediaPlayer.this.listener;
            if (playerListener != null) {
                playerListener.onInfo(SysMediaPlayer.this, what, extra);
            }
            return true;
        };
    }

    private MediaPlayer.OnErrorListener getOnErrorListener() {
        return (mp, what, extra) -> {
            onError(what, extra);
            PlayerListener playerListener = SysMediaPlayer.this.listener;
            if (playerListener != null) {
                playerListener.onError(SysMediaPlayer.this, what, extra);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and advance the playlist after a failure.
            return true;
        };
    }

    private VideoSource videoSource;
    /**
     * Index reported through onPlayItemChanged; setPlaySource resets it to 0, and each seamless
     * switch advances it with wraparound, separately from VideoSource's own cursor.
     */
    private int playingIndex = 0;

    private MediaPlayer.OnCompletionListener getOnCompletionListener() {
        return mp -> {
            // With no source, or when getNextVideoItem returns null at the end of a non-looping
            // list, the completion falls through to onCompletion.
            if (videoSource != null) {
                VideoItem nextVideoItem = videoSource.getNextVideoItem();

                if (nextVideoItem != null) {
                    // 无缝切换到下一个视频
                    beforeCreate();
                    // The base creation hooks run again, with nothing between them, before the
                    // existing player is reused.
                    afterCreate();
                    Log.i(TAG, "seamless change start...");
                    // reset puts the player back in the idle state, which MediaPlayer requires
                    // before setDataSource can be called again.
                    player.reset();
                    try {
                        String url = nextVideoItem.getUrl();
                        player.setDataSource(url);
                        onSetUrl(url);
                        Log.i(TAG, "setDataSource " + url);
                    } catch (IOException e) {
                        Log.i(TAG, "setDataSource failed: " + e);
                        // A failed URL is reported through a new error listener, so both the base
                        // onError and the listener's onError receive MEDIA_ERROR_UNKNOWN and
                        // MEDIA_ERROR_IO, and playingIndex is not advanced.
                        getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                                MediaPlayer.MEDIA_ERROR_IO);
                        return;
                    }
                    // prepareAsync only runs once setDataSource has succeeded; a failure there is
                    // reported through the error callback instead.
                    player.prepareAsync();
                    // Example: with three looping items, completing index 2 gives now = 3, which
                    // is not below size 3, so now wraps to 0 and the listener sees 2 -> 0.
                    int old = playingIndex;
                    int now = playingIndex + 1;
                    if (videoSource.size() <= now) {
                        now = 0;
                    }
                    playingIndex = now;
                    Log.i(TAG, String.format("start change. %s -> %s", old, now));

                    PlayerListener listener = SysMediaPlayer.this.listener;
                    if (listener != null) {
                        listener.onPlayItemChanged(SysMediaPlayer.this, old, now);
                    }
                    // Returning here skips onCompletion, so the listener sees only the item change
                    // between items.
                    return;

                }
            }

            PlayerListener playerListener = SysMediaPlayer.this.listener;
            if (playerListener != null) {
                playerListener.onCompletion(SysMediaPlayer.this);
            }
        };
    }


    /**
     * playingIndex is reset and the source's current item is used; getCurrentItem moves an
     * unstarted cursor to 0. An empty source throws IllegalArgumentException after videoSource has
     * already been replaced.
     */
    @Override
    public void setPlaySource(final VideoSource playSource) throws IOException {
        this.videoSource = playSource;
        playingIndex = 0;
        VideoItem playItem = playSource.getCurrentItem();
        if (playItem == null) {
            throw new IllegalArgumentException("play item is null");
        }
        String url = playItem.getUrl();
        // An IOException propagates to the caller, and onSetUrl runs only if setDataSource
        // succeeds.
        player.setDataSource(url);
        onSetUrl(url);
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
    }

    /**
     * The display is detached after stopping, so playing again needs a new setDisplay call.
     */
    @Override
    public void stop() {
        beforeStop();
        player.stop();
        player.setDisplay(null);
        afterStop();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void release() {
        beforeRelease();
        player.release();
        afterRelease();
    }

    /**
     * Like stop, reset detaches the display, and it also returns the player to idle, so a new
     * setPlaySource is needed before preparing.
     */
    @Override
    public void reset() {
        beforeReset();
        player.reset();
        player.setDisplay(null);
        afterReset();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * From API 26, SEEK_CLOSEST seeks to the frame nearest msec; older versions use the
     * single-argument seek, whose landing point the platform chooses.
     */
    @Override
    public void seekTo(int msec) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            player.seekTo(msec, MediaPlayer.SEEK_CLOSEST);
        } else {
            player.seekTo(msec);
        }
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }


    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDisplay(SurfaceView surfaceView) {
        if (surfaceView == null) {
            player.setDisplay(null);
        } else {
            player.setDisplay(surfaceView.getHolder());
        }
    }

    /**
     * Each call wraps the view's SurfaceTexture in a new Surface; null detaches output through
     * setSurface(null).
     */
    @Override
    public void setDisplay(TextureView textureView) {
        if (textureView == null) {
            player.setSurface(null);
        } else {
            player.setSurface(new Surface(textureView.getSurfaceTexture()));
        }
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

}
