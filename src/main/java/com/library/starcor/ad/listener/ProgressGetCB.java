package com.library.starcor.ad.listener;

/**
 * Supplied by the host player so mid-roll ads can be scheduled against the main video's progress.
 */
public interface ProgressGetCB {

    /**
     * 获取当前视频播放进度，用来设定中贴广告的播放
     */
    long getCurrentProgress();

    /**
     * 获取视频总长度
     */
    long getDuration();

    /**
     * 中贴广告可以播放
     *
     * @param adTimeDot 中贴广告的位置
     * @return 中贴广告可以播放，返回true，反之，false
     */
    boolean onMidAdWillPlay(int adTimeDot);
}
