/*
 * Callback contract for video playback: prepared, start, progress, pause, resume, error and
 * completion, each carrying an STCVideoAction with the player and view involved.
 */
package com.library.starcor.ad.listener;

public interface VideoLifeCallBack {
    /**
     * 广告开始计时
     */
    void onVideoStart(STCVideoAction videoAction);

    /**
     * 广告播放中时调用
     */
    void onVideoUpdate(STCVideoAction videoAction, int currPosition, int total);

    /**
     * 视频准备完成回调
     */
    void onVideoPrepared(STCVideoAction videoAction);

    /**
     * 视频播放异常
     */
    void onVideoError(STCVideoAction videoAction);

    /**
     * 视频暂停
     */
    void onVideoPaused(STCVideoAction videoAction);

    /**
     * 视频开始播放
     */
    @Deprecated
    void onVideoResume(STCVideoAction videoAction);

    /**
     * 视频播放完成或者停止
     */
    void onVideoCompleted(STCVideoAction videoAction);

}
