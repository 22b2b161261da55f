/*
 * Runs mid-roll floating video ads over a host video. It loads ad info asynchronously through the
 * AdContext's data manager. It then checks the host's playback progress every MONITOR_INTERVAL ms
 * on the main thread, and hands ads whose begin time was just crossed to a SimpleAdListPlayer that
 * it adds to the container. Player events become AdListener callbacks, all carrying the same
 * STCAdAction. The monitor also warns the host before an upcoming ad through
 * ProgressGetCB.onMidAdWillPlay. Monitoring starts only after a successful load; close cancels the
 * load and stops it.
 */
package com.library.starcor.ad.view;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.library.starcor.ad.AdContext;
import com.library.starcor.ad.External.STCAd;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdType;
import com.library.starcor.ad.listener.AdListener;
import com.library.starcor.ad.listener.ProgressGetCB;
import com.library.starcor.ad.listener.STCAdAction;
import com.library.starcor.ad.listener.SimpleAdListener;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.provider.FailReason;
import com.library.starcor.ad.provider.loader.AdRequest;
import com.library.starcor.ad.utils.Action2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 播放视频浮窗广告
 * <p>
 * 调用loadAdAndStartMonitor()监听并播放视频浮窗广告
 *
 */
public class VideoFloatAdPresenter implements Presenter {
    public static final String TAG = VideoFloatAdPresenter.class.getSimpleName();

    /**
     * Delay in milliseconds between two runs of progressMonitor.
     */
    private static final int MONITOR_INTERVAL = 1000;

    private SimpleAdListPlayer simpleAdListPlayer;
    private ViewGroup container;
    /**
     * Look-ahead window for the early warning, read once when the presenter is built and compared
     * against adBeginTime minus the host progress.
     */
    private int forwardMonitorTime = STCAd.getInitData().getMidRollForwardCallbackTime();

    /**
     * A no-op listener, so callbacks never need a null check; setAdListener restores one when
     * given null.
     */
    private AdListener adListener = new SimpleAdListener() {};
    private STCAdAction adAction = new STCAdAction();
    private AdContext adContext;
    private InfoViewFactory infoViewFactory;
    private ProgressGetCB progressGetCB;

    public VideoFloatAdPresenter(ViewGroup container, InfoViewFactory infoViewFactory, ProgressGetCB progressGetCB) {
        // Rejected up front because every monitor tick reads progress from this callback.
        if (progressGetCB == null) {
            throw new IllegalArgumentException("progressGetCB must not null");
        }

        this.container = container;
        this.progressGetCB = progressGetCB;
        this.infoViewFactory = infoViewFactory;
        this.adContext = new AdContext(STCAdType.VIDEO_FLOATING_AD, container);
        // The cast relies on the factory returning a SimpleAdListPlayer for Type.SIMPLE_LIST.
        this.simpleAdListPlayer = (SimpleAdListPlayer) AdPlayerFactory.create(container.getContext(), AdPlayerFactory.Type.SIMPLE_LIST, progressGetCB);

        // Must run after simpleAdListPlayer is assigned, since init closes it and registers the
        // event listener on it.
        init();
    }

    /**
     * 广告加载和监控
     * 1.异步加载广告
     * 2.监控、播放广告
     */
    public void loadAdAndStartMonitor(AdRequest request, String... adGroupIds) {
        STCAdLog.d(TAG + " loadAdAndStartMonitor() called with adGroupIds = [" + Arrays.toString(adGroupIds) + "]");

        // On failure the listener gets onAdError with code 1 and no monitoring starts; on success
        // the loaded list replaces any earlier one and monitoring restarts.
        Action2<List<STCAdInfoBean>, FailReason> onADLoaded = new Action2<List<STCAdInfoBean>, FailReason>() {
            @Override
            public void call(List<STCAdInfoBean> stcAdInfoBeans, FailReason failReason) {
                if (failReason != null) {
                    adListener.onAdError(adAction, 1);
                } else {
                    adListener.onAdLoad(adAction);
                    monitorAds(stcAdInfoBeans);
                }
            }
        };

        adContext.getDataManager().loadAds(request, onADLoaded, adGroupIds);
    }

    public void setAdListener(AdListener adListener) {
        if (adListener == null) {
            this.adListener = new SimpleAdListener() {};
        } else {
            this.adListener = adListener;
        }
    }

    @Override
    public void play() {
        simpleAdListPlayer.play();
    }

    @Override
    public void pause() {
        simpleAdListPlayer.pause();
    }

    @Override
    public void skip() {
        // Closes the current ad list with code 1 but keeps the monitor running, so ads later in
        // the video can still play.
        _close(1, false);

        simpleAdListPlayer.setShowAndHandleKeyClickEvent(false);
    }

    @Override
    public void close() {
        // Cancels a load that is still in flight before the monitor is stopped.
        adContext.cancelLoadAd();
        _close(1, true);
    }

    @Override
    public void onResume() {
        simpleAdListPlayer.onResume();
    }

    @Override
    public void onPause() {
        simpleAdListPlayer.onPause();
    }

    @Override
    public SimpleAdPlayer getSimpleAdPlayer() {
        return simpleAdListPlayer;
    }

    private void monitorAds(List<STCAdInfoBean> stcAdInfoBeans) {
        // Stops any earlier monitor chain and closes the player (reporting code 1 if an ad list
        // was active) before the new list is adopted.
        _close(1, true);

        simpleAdListPlayer.setShowAndHandleKeyClickEvent(false);
        adInfoBeans = stcAdInfoBeans;
        playedAds.clear();

        startMonitor();
    }

    //保存获取到的广告，在这些广告中选择播放时间和当前时间匹配的广告进行播放
    private List<STCAdInfoBean> adInfoBeans;

    //已经播放过的广告
    private List<STCAdInfoBean> playedAds = new ArrayList<>();

    private void init() {
        // The player is reset before the listener is set, so that reset sends no events here.
        simpleAdListPlayer.close();

        simpleAdListPlayer.setEventListener(new SimpleAdListPlayer.EventListener() {

            @Override
            public void onAdListStart() {
                STCAdLog.d(TAG + " onAdListStart() called");
                adListener.onAdShow(adAction);
            }

            @Override
            public void onAdListComplete() {
                STCAdLog.d(TAG + " onAdListComplete() called");
                // Code 2 marks a list that played to its end; the following _close passes false,
                // so monitoring continues for the next ads.
                adListener.onAdClose(adAction, 2);

                //清理
                _close(2, false);
                simpleAdListPlayer.setShowAndHandleKeyClickEvent(false);
            }

            @Override
            public void onAdListLeftBtnClick() {
            }

            @Override
            public void onAdListRightBtnClick() {
            }

            @Override
            public void onAdStartLoad() {
                STCAdLog.d(TAG + " onAdStartLoad");
            }

            @Override
            public void onAdStart() {
                STCAdLog.d(TAG + " onAdStart");
            }

            @Override
            public void onMediaFileStartLoad() {
                STCAdLog.d(TAG + " onMediaFileStartLoad");
            }

            @Override
            public void onMediaFileStart() {
                STCAdLog.d(TAG + " onMediaFileStart");
                adListener.onAdStart(adAction);
            }

            @Override
            public void updateTimer(long curTime, long duration) {
            }

            @Override
            public void onMediaFileStop() {
                STCAdLog.d(TAG + " onMediaFileStop");
                adListener.onAdStop();
            }

            @Override
            public void onPause() {
                STCAdLog.d(TAG + " onPause");
                adListener.onAdPause();
            }

            @Override
            public void onResume() {
                STCAdLog.d(TAG + " onResume");
                adListener.onAdResume();
            }

            @Override
            public void onAdComplete() {
                STCAdLog.d(TAG + " onAdComplete");
            }

            @Override
            public void onAdError() {
                // Player errors are reported with code 2, while load failures in
                // loadAdAndStartMonitor use code 1.
                int error = 2;
                STCAdLog.d(TAG + " onAdError errorCode:" + error);
                adListener.onAdError(adAction, error);
            }

            @Override
            public boolean onAdClick(String Url) {
                return adListener.onAdClick(adAction, Url);
            }
        });
    }

    /**
     * Bound to the main looper, so progressMonitor runs on the UI thread, where it adds and shows
     * views in the container.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private void startMonitor() {
        // Removing first keeps a single queued chain; two chains would double the check rate.
        stopMonitor();

        handler.post(progressMonitor);
    }

    private void stopMonitor() {
        handler.removeCallbacks(progressMonitor);
    }

    /*
    监听播放进度，当播放进度大于广告的开始时间时，播放相应广告
     */
    private Runnable progressMonitor = new Runnable() {
        // Zero means no earlier sample, so the first tick only records progress and time.
        long lastTimeMillis;
        long lastProgress;

        private boolean playerAttached = false;

        private long midAdTime;//即将播放的中插广告开始位置（毫秒），回调允许继续时为0

        @Override
        public void run() {
            long curProgress = progressGetCB.getCurrentProgress();
            long duration = progressGetCB.getDuration();
            long curTimeMillis = System.currentTimeMillis();

            // Nothing is checked while an ad list is active, but the samples at the end are still
            // updated, so the next speed is measured from this tick.
            if (simpleAdListPlayer.isAdListLoadingOrPlaying()) {//广告播放中
                //不处理
            } else if (adInfoBeans == null || adInfoBeans.size() <= 0) {//没有获取到广告，或者获取失败

            } else {
                if (lastTimeMillis != 0) {
                    // Progress gained per wall-clock millisecond. Example: 10000 to 11000 in 1000
                    // ms gives 1, so ads are checked. A seek from 10000 to 60000 in 1000 ms gives
                    // 50, and a pause gives 0, so ads jumped over or sat on are not started.
                    double v = (double) (curProgress - lastProgress) / (curTimeMillis - lastTimeMillis);
                    boolean notPlaying = (v > 0.2 && v < 4);//正常播放下的进度增速，大于0.2且小于4
                    if (notPlaying) {
                        //检测广告
                        List<STCAdInfoBean> adInfoList = findAdsInRange(lastProgress, curProgress, adInfoBeans);
                        if (!adInfoList.isEmpty()) {
                            STCAdLog.d(TAG + "progressMonitor: playAd");

                            attachPlayer();

                            playedAds.addAll(adInfoList);
                            simpleAdListPlayer.playAds(adInfoList);
                        }
                    }
                }

                //提前通知即将播放中插广告
                STCAdInfoBean adInfo = findNextAd(curProgress, forwardMonitorTime, adInfoBeans, playedAds);
                if (adInfo != null) {
                    int remainderTime = (int) (adInfo.adBeginTime - curProgress);

                    //配合回调onMidAdWillPlay，回调允许继续则广告时间为0
                    if (progressGetCB.onMidAdWillPlay(remainderTime)) {
                        midAdTime = 0;
                    } else {
                        midAdTime = adInfo.adBeginTime;
                    }

                    // Remembers that a warning went out, so that once no ad is ahead a single
                    // onMidAdWillPlay(0) can clear it.
                    callingWillPlay = true;
                } else {
                    //回调允许继续
                    if (callingWillPlay) {
                        // Sent only once when the window empties, for example after the warned ad
                        // starts or the user seeks away.
                        progressGetCB.onMidAdWillPlay(0);
                    }
                    callingWillPlay = false;
                }
            }

            // Updated on every tick, including ticks where an ad was playing or no ads were
            // loaded.
            lastProgress = curProgress;
            lastTimeMillis = curTimeMillis;

            // Re-posts itself; the chain ends only when stopMonitor removes it from the handler.
            handler.postDelayed(this, MONITOR_INTERVAL);
        }

        private boolean callingWillPlay;

        /**
         * 找到开始时间在 (currentTimePoint, currentTimePoint + advanceTime) 范围内最早的广告
         * @param currentTimePoint 当前播放时间
         * @param advanceTime 提前回调的时间
         * @param adInfos 从服务器请求到的广告信息
         * @param playedAds 已经播放过的信息
         * @return 找到指定时间范围内包含的广告，没有就返回null
         */
        private STCAdInfoBean findNextAd(long currentTimePoint, int advanceTime, List<STCAdInfoBean> adInfos, List<STCAdInfoBean> playedAds) {
            STCAdInfoBean target = null;
            for (STCAdInfoBean adInfo : adInfos) {
                // Both bounds are exclusive; when several ads qualify, the one with the earliest
                // begin time wins.
                if (adInfo.adBeginTime - advanceTime < currentTimePoint && adInfo.adBeginTime > currentTimePoint) {
                    if (target == null || adInfo.adBeginTime < target.adBeginTime) {
                        target = adInfo;
                    }
                }
            }
            return target;
        }

        private List<STCAdInfoBean> findAdsInRange(long startRangeP, long endRangeP, List<STCAdInfoBean> adInfos) {
            List<STCAdInfoBean> results = new ArrayList<>();

            for (STCAdInfoBean adInfo : adInfos) {
                // Inclusive start and exclusive end, so the spans of consecutive ticks do not
                // overlap and an ad on a boundary is matched in only one tick.
                if (adInfo.adBeginTime >= startRangeP && adInfo.adBeginTime < endRangeP) {
                    results.add(adInfo);
                }
            }

            return results;
        }

        private void attachPlayer() {
            // The view is added and set up only the first time; later calls only make it visible
            // again.
            if (!playerAttached) {
                container.addView(simpleAdListPlayer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);//添加广告播放View，宽高自适应

                simpleAdListPlayer.setup(infoViewFactory, adContext);

                playerAttached = true;
            }

            simpleAdListPlayer.setVisibility(View.VISIBLE);
        }
    };

    /**
     * 关闭广告播放并清理，可选停止监控
     *
     * @param closeCode close code
     */
    private void _close(int closeCode, boolean stopMonitor) {
        // Skip and list completion pass false, so the monitor keeps polling for later ads.
        if(stopMonitor){
            stopMonitor();
        }

        // onAdClose is reported only if an ad list was loading or playing, so closing an idle
        // player sends no callback.
        if (simpleAdListPlayer.isAdListLoadingOrPlaying()) {
            STCAdLog.d(TAG + " adListener callback: onAdClose " + closeCode);
            adListener.onAdClose(adAction, closeCode);
        }

        // The player is closed whether or not a close was reported.
        simpleAdListPlayer.close();
    }
}
