package com.britenia.libs.player.decoder;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.britenia.libs.player.PlayerListener;
import com.britenia.libs.player.source.MediaSource;

import java.io.IOException;

/**
 * Decoder contract shared by the MediaPlayer and ExoPlayer engines; events go to the one
 * PlayerListener set here. Times are in milliseconds.
 */
public interface IMediaPlayer {

    /**
     * Only one listener is held, and setting it again replaces the previous one.
     */
    void setPlayerListener(PlayerListener playerListener);

    void setMediaSource(MediaSource mediaSource) throws IOException;

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void reset();

    void release();

    boolean isPlaying();

    /**
     * The argument is in milliseconds, like getCurrentPosition and getDuration.
     */
    void seekTo(int msec);

    int getCurrentPosition();

    int getDuration();

    void setVolume(float left, float right);

    void setScreenOnWhilePlaying(boolean screenOn);

    /**
     * RenderSurfaceView hands its holder over here only once its surface exists.
     */
    void setDisplay(SurfaceHolder holder);

    void setSurface(Surface surface);

    int getVideoWidth();

    int getVideoHeight();
}
