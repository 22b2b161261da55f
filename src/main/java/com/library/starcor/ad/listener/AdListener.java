/*
 * Callback contract for one ad's lifecycle: load, error, show, start, pause, resume, stop, close
 * and click, plus integer codes saying why loading failed or why the ad closed.
 */
package com.library.starcor.ad.listener;

/**
 * 广告监听接口
 */
public interface AdListener {
    /**
     * Passed to onAdError as errorCode; interface fields are implicitly public static final.
     */
    public static int ERROR_CODE_NET = 1;
    public static int ERROR_CODE_RESOURCE = 2;
    public static int ERROR_CODE_DECODE = 3;

    /**
     * Passed to onAdClose as closeCode; values jump from 4 to 10, so the later group never
     * overlaps the first.
     */
    public static int CLOSE_CODE_USER = 1;   //广告手动关闭
    public static int CLOSE_CODE_COMPLETE = 2;   //广告播放完成自动关闭
    public static int CLOSE_CODE_ERROR = 3;   //播放出错
    public static int CLOSE_CODE_PRE_PLAY_RELEASE = 4;  //切换的时候关闭
    public static int CLOSE_CODE_CONTINUE_PLAY = 10;
    public static int CLOSE_CODE_CLOSE_AD = 11;
    public static int CLOSE_CODE_CONFIRM_EXIT = 12;
    public static int CLOSE_CODE_EXIT_CONTINUE_PLAY = 13;

    /**
     * 广告加载成功
     */
    void onAdLoad(STCAdAction adAction);

    /**
     * 广告加载失败
     *
     * @param errorCode 错误返回
     */
    void onAdError(STCAdAction adAction, int errorCode);


    /**
     * 广告展示
     */
    void onAdShow(STCAdAction adAction);

    /**
     * 广告关闭
     */
    void onAdClose(STCAdAction adAction, int closeCode);

    /**
     * @param type     点击事件类型
     */
    boolean onAdClick(STCAdAction adAction, String type);

    /**
     * 广告开始计时:在广告开始播放时调用
     */
    void onAdStart(STCAdAction adAction);


    /**
     * 广告暂停播放时调用
     */
    void onAdPause();


    /**
     * 广告继续播放
     */
    void onAdResume();

    /**
     * 广告停止时调用
     */
    void onAdStop();
}
