/*
 * Wraps one Android MediaPlayer behind the BaseMediaPlayer contract, forwarding each call to it
 * and turning its listener callbacks into submitEvent and submitError reports. setMediaSource
 * loads the source's current item, and prepareAsync and start follow on the same player. When an
 * item completes and the source has a next item, the same player is reset and prepared again on
 * the main thread. If loading the next URL throws an IOException, a fresh player is built and the
 * saved volume and surface or holder are applied to it. playingIndex then advances, wrapping to 0
 * at the end of the list, and the owner is told of the change.
 */
package com.britenia.libs.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.britenia.libs.player.decoder.BaseMediaPlayer;
import com.britenia.libs.player.source.MediaItem;
import com.britenia.libs.player.source.MediaSource;

import java.io.IOException;

/**
 * 使用系统的MediaPlayer实现的解码器
 */
final class SysMediaPlayer extends BaseMediaPlayer {

    private static final String TAG = "SysMediaPlayer";
    private MediaPlayer player;
    /**
     * Static, so all instances share it, and bound to the main looper, so postRun tasks and the
     * delayed error in start run on the UI thread whichever thread posts them.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaSource videoSource;
    /**
     * Position of the playing item in videoSource; set to 0 by setMediaSource and advanced only
     * after a switch in onCompletion has issued prepareAsync.
     */
    private int playingIndex = 0;
    /**
     * False until the first onPrepared; after that every prepared callback is treated as a
     * seamless switch to the next item and starts playback directly before reporting prepared.
     */
    private boolean firstPrepared = false;
    /**
     * -1 means setVolume has not been called yet; the recreate path applies the pair only when
     * either value is 0 or above.
     */
    private float mRightVolume = -1;
    private float mLeftVolume = -1;

    /**
     * Last display target passed in, kept so a recreated player can be attached again; mSurface is
     * tried before this holder.
     */
    private SurfaceHolder mSurfaceHolder;
    private Surface mSurface;

    /**
     * 在主线程中执行Runnable
     * @param runnable 要执行的runnable
     */
    private static void postRun(final Runnable runnable) {
        mHandler.post(runnable);
    }

    public SysMediaPlayer() {
        // The field is replaced later only by the recreate path in onCompletion.
        player = makeMediaPlayer();
    }


    /**
     * Every player, including one rebuilt after a failed switch, is built here so it gets the same
     * listeners and stream type.
     */
    private MediaPlayer makeMediaPlayer() {
        Log.i(TAG, "Make Media Player");
        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(getOnCompletionListener());
        player.setOnErrorListener(getOnErrorListener());
        player.setOnInfoListener(getOnInfoListener());
        player.setOnPreparedListener(getOnPreparedListener());
        player.setOnVideoSizeChangedListener(getOnVideoSizeChangedListener());
        player.setOnSeekCompleteListener(getOnSeekCompleteListener());
        player.setOnBufferingUpdateListener(getOnBufferingUpdateListener());
        // Set here, before any data source or prepare, so the stream type holds for the whole life
        // of this player.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        return player;
    }


    /**
     * Buffering percentages are dropped; buffering state comes only from the info events.
     */
    private MediaPlayer.OnBufferingUpdateListener getOnBufferingUpdateListener() {
        return new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        };
    }

    private MediaPlayer.OnSeekCompleteListener getOnSeekCompleteListener() {
        return new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                submitEventSeekCompleted();
            }
        };
    }

    private MediaPlayer.OnVideoSizeChangedListener getOnVideoSizeChangedListener() {
        return new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                submitEventVideoSizeChanged(width,height);
            }
        };
    }

    private MediaPlayer.OnPreparedListener getOnPreparedListener() {
        return new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The first prepare is reported to the owner, who decides when to start; later
                // prepares come from onCompletion switching items: they start playback at once
                // and are reported too, so the owner sees the new item prepared (as on Exo).
                if (firstPrepared) {
                    // 这里认为 prepared 回调代表已经开始无缝切换到下一集了。所以播放下一集。
                    Log.i(TAG, "seamless changed, start play.");
                    mp.start();
                    submitEventPrepared();
                } else {
                    firstPrepared = true;
                    submitEventPrepared();
                }
            }
        };
    }

    private MediaPlayer.OnInfoListener getOnInfoListener() {
        return new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start and end are sent as 0 and 100, a percent-style value; other info
                // codes are swallowed.
                if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    // 视频开始渲染
                    submitEventRenderedFirstFrame();
                } else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    // 视频缓冲开始
                    submitEventBuffering(0);
                } else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    // 视频缓冲结束
                    submitEventBuffering(100);
                }
                return true; // true is handled
            }
        };
    }

    private MediaPlayer.OnErrorListener getOnErrorListener() {
        return new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // what and extra are passed on unchanged; returning true stops MediaPlayer from
                // also calling onCompletion after the error.
                submitError(what, extra);
                return true;// true is handled
            }
        };
    }

    private MediaPlayer.OnCompletionListener getOnCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {
            /*
             * 切换下一集：
             * 播放结束后，reset，然后再次 prepare 即可。
             */
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The local copy shadows the field; the next item comes from whichever source is
                // set when the item finishes.
                MediaSource videoSource = SysMediaPlayer.this.videoSource;
                MediaItem videoItem = null;
                // With no source, or a null from getNextVideoItem, control falls through to
                // submitEventCompleted instead of switching.
                if (videoSource != null && (videoItem = videoSource.getNextVideoItem()) != null) {
                    Log.i(TAG, "seamless change start...");
                    // reset puts the player back in the idle state, which setDataSource requires
                    // before it can be called again.
                    player.reset();
                    final MediaItem finalVideoItem = videoItem;
                    // The new data source and prepare run in a later main-thread message, after
                    // this callback has returned.
                    postRun(new Runnable() {
                        @Override
                        public void run() {
                            String url = finalVideoItem.getUrl();
                            try {
                                Log.w(TAG, "try old player");
                                player.setDataSource(url);
                                Log.i(TAG, "setDataSource "+url);
                                player.prepareAsync();
                            } catch (IOException e) {
                                Log.w(TAG, "old player error, release and recreate.", e);
                                // The failing player is stopped (which also detaches its display)
                                // and released before the field is overwritten.
                                stop();
                                release();
                                player = makeMediaPlayer();
                                // Volume is applied only if setVolume ran before, e.g. (0.5, 0.5);
                                // at the default -1 the new player keeps its own volume.
                                if (mLeftVolume >= 0 || mRightVolume >= 0) {
                                    player.setVolume(mLeftVolume, mRightVolume);
                                }
                                if (mSurface != null) {
                                    setSurface(mSurface);
                                } else if (mSurfaceHolder != null) {
                                    setDisplay(mSurfaceHolder);
                                }

                                try {
                                    player.setDataSource(url);
                                    Log.i(TAG, "setDataSource "+url);
                                    player.prepareAsync();
                                } catch (IOException e1) {
                                    // create player error
                                    submitError(99, 1);
                                    // No index change is reported when the rebuilt player also
                                    // fails to load the URL.
                                    return;
                                }
                            } catch (IllegalStateException e) {
                                // The player was released before this task ran; nothing to switch.
                                Log.w(TAG, "player no longer usable, skip change.", e);
                                return;
                            }
                            // Reached only after prepareAsync was issued. With 3 items and
                            // playingIndex 2, newPlayIndex becomes 3, which is not below size 3,
                            // so it wraps to 0.
                            int oldPlayIndex = playingIndex;
                            int newPlayIndex = playingIndex;
                            newPlayIndex++;
                            if (SysMediaPlayer.this.videoSource.size() <= newPlayIndex) {
                                newPlayIndex = 0;
                            }
                            playingIndex = newPlayIndex;
                            Log.i(TAG, String.format("start change. %s -> %s", oldPlayIndex, newPlayIndex));
                            // Playback of the new item starts later in onPrepared, because
                            // firstPrepared is already true by then.
                            submitEventPlayItemChanged(oldPlayIndex, newPlayIndex);
                        }
                    });
                    // Returning here skips submitEventCompleted, so a switch to the next item is
                    // not reported as completion.
                    return;
                }
                submitEventCompleted();
            }
        };
    }



    @Override
    public void setMediaSource(MediaSource videoSource) throws IOException {
        // Replaces any previous list and counts the index from 0 again.
        this.videoSource = videoSource;
        playingIndex = 0;
        MediaItem videoItem = videoSource.getCurrentItem();
        if (videoItem ==null) {
            // Thrown before setDataSource, so the player is left as it was while the source and
            // index are already updated.
            throw new IllegalArgumentException("play item is null");
        }
        String url = videoItem.getUrl();
        // Only loads the URL; prepareAsync is still needed before the player can start.
        player.setDataSource(url);
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        try {
            // A failure here is not thrown; it is reported as error (-1, 0) one second later on
            // the main thread.
            player.start();
        } catch (Exception e) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitError(-1, 0);
                }
            }, 1000);
        }
    }

    @Override
    public void stop() {
        try {
            // Exceptions are swallowed so stop can be called in any player state; the display is
            // detached as part of stopping.
            player.stop();
            player.setDisplay(null);
        } catch (Exception e) {
        }
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void release() {
        try {
            player.release();
        } catch (Exception e) {
        }
    }

    @Override
    public void reset() {
        try {
            player.reset();
        } catch (Exception e) {
        }
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void seekTo(int msec) {
        // API 26 and later seek with SEEK_CLOSEST to reach the exact time; older releases use the
        // default seek, which may land on a nearby sync frame.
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
        // Saved before being applied so a player rebuilt in onCompletion gets the same levels.
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
        player.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        // Saved even when null; the recreate path only uses it when no surface is saved.
        mSurfaceHolder = surfaceHolder;
        if (surfaceHolder == null) {
            player.setDisplay(null);
        } else {
            player.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // Passing null clears the saved surface, so a rebuilt player then falls back to the saved
        // holder.
        mSurface = surface;
        if (mSurface == null) {
            player.setSurface(null);
        } else {
            player.setSurface(surface);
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
