package com.britenia.libs.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.britenia.libs.player.source.MediaSource;

/**
 * 点播播放器View
 *
 */
public abstract class VodView extends FrameLayout {

    /**
     * Only stored here; how reuse is honoured depends on the subclasses that read it.
     */
    protected boolean reusePlayer;

    public VodView(Context context) {
        super(context);
    }

    public VodView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VodView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置播放器可复用
     * @param reuse 是否复用，true 表示复用
     */
    public void setPlayerReuse(boolean reuse) {
        reusePlayer = reuse;
    }


    /**
     * 更新渲染视图的 MediaOverlay 设置
     * @param updateNow 是否使用 MediaOverlay
     */
    public abstract void updateRenderMediaOverlay(boolean updateNow);


    /** 设置播放视频后，视频的填充模式 */
    public abstract void setFillMode(String fillMode);


    /**
     * 设置视频 url
     * @param url 设置的视频url
     */
    public abstract void setVideoPath(String url);

    /**
     * 设置视频播放列表，用于点播连续剧列表
     * @param mediaSource 原视频播放列表
     */
    public abstract void setMediaSource(MediaSource mediaSource);

    /**
     * 视频播放持续时间
     * @return 视频时长（单位毫秒 ms）
     */
    public abstract int getDuration();

    /**
     * 视频播放位置
     * @return 视频播放时长
     */
    public abstract int getCurrentPosition();

    /**
     * 是否循环播放视频
     */
    public abstract void setLooping(boolean loop);

    /**
     * Seeks to specified time position.
     *
     * @param msec the offset in milliseconds from the start to seek to
     */
    public abstract void seekTo(int msec);

    /**
     * 功能：开始播放，调用此方法后，视频开始播放
     */
    public abstract void start();

    /**
     * 暂停播放视频。调用此方法后，播放会暂停，再次调用Start()后从暂停位置继续播放。
     */
    public abstract void pause();

    /**
     * Stops playback
     */
    public abstract void stop();


    /**
     * 若为true 表示正在播放视频中
     * @return 正在播放视频返回true，否则false
     */
    public abstract boolean isPlaying();

    /** 获取当前音量值 */
    public abstract float getVolume();
    /**
     * 功能：设置静音操作
     */
    public abstract void setMuted(boolean isMuted);

    /**
     * 功能：设置音量
     */
    public abstract void setVolume(float volume);

    /**
     * 设置作为当前Player的监听
     * @param ph 监听器
     */
    public abstract void setPlayerListener(PlayerListener ph);
}
