/*
 * Abstract FrameLayout that declares the controls a video view exposes: source, listener,
 * transport, seeking, volume, mute and fill mode. All behaviour is left to subclasses such as
 * SysVideoView, which takes a display type from the two constants.
 */
package com.britenia.plugin.mp2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 点播视图view
 */
public abstract class VodView extends FrameLayout {
    // 视图方式
    public static final int TYPE_SURFACE_VIEW = 0;
    /**
     * Passed as displayType to subclass constructors; SysVideoView uses TYPE_SURFACE_VIEW when
     * none is given.
     */
    public static final int TYPE_TEXTURE_VIEW = 1;

    public VodView(Context context) {
        super(context);
    }

    public VodView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VodView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void setLooping(boolean isLoop);

    public abstract void setVideoSource(VideoSource videoSource);

    public abstract void setPlayerListener(PlayerListener defaultListener);

    public abstract void setVideoPath(String url);

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public abstract void seekTo(int msec);

    public abstract int getDuration();

    public abstract int getCurrentPosition();

    /**
     * Redeclared abstract, so every concrete subclass must override View's forceLayout itself.
     */
    @Override
    public abstract void forceLayout();

    /**
     * 设置填充模式
     */
    public abstract void setFillMode(String fillMode);

    public abstract void setVolume(float v);

    public abstract float getVolume();

    public abstract boolean isPlaying();

    public abstract void setMuted(boolean muted);
}
