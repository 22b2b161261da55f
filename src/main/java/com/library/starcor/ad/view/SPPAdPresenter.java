/*
 * Loads an ad list and plays it at once, full-screen in the container, through a
 * SimpleAdListPlayer, optionally from a start position. Player events are passed on to the current
 * AdListener. Whenever a busy list is closed, a list finishes, or playback cannot start, a delayed
 * XulMessageCenter message is posted carrying the splash-ad type value. isPlaying is set when the
 * player starts loading and cleared on every _close. _close, isPlaying and adStartPlay are
 * protected so that subclasses can build on them.
 */
package com.library.starcor.ad.view;

import android.view.ViewGroup;

import com.library.starcor.ad.AdContext;
import com.library.starcor.ad.External.STCAdConfig;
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
import com.library.starcor.xul.message.XulMessageCenter;

import java.util.Arrays;
import java.util.List;

public class SPPAdPresenter implements Presenter {
    private final static String TAG = SPPAdPresenter.class.getSimpleName();

    private SimpleAdListPlayer simpleAdListPlayer;
    protected ViewGroup container;
    private ProgressGetCB progressGetCB;

    protected STCAdAction adAction = new STCAdAction();
    protected AdContext adContext;
    private InfoViewFactory infoViewFactory;

    protected AdListener adListener = new SimpleAdListener() {
    };
    /**
     * True from the player's onAdStartLoad until the next _close.
     */
    private boolean isPlaying;

    /**
     * Unlike the mid-roll presenter, progressGetCB is not checked here; container must be
     * non-null, since its Context is read.
     */
    public SPPAdPresenter(ViewGroup container, InfoViewFactory infoViewFactory, ProgressGetCB progressGetCB) {
        this.progressGetCB = progressGetCB;
        this.container = container;
        this.infoViewFactory = infoViewFactory;
        adContext = new AdContext(container);
        simpleAdListPlayer = (SimpleAdListPlayer) AdPlayerFactory.create(
                container.getContext(), AdPlayerFactory.Type.SIMPLE_LIST, progressGetCB);
        init();
    }

    public void loadAdAndPlay(AdRequest request, String... adGroupIds) {
        loadAdAndPlay(request, 0, adGroupIds);
    }

    /**
     * startPosition is handed unchanged to the player. A failed load reports error code 1 and
     * plays nothing.
     */
    public void loadAdAndPlay(AdRequest request, final long startPosition, String... adGroupIds) {
        STCAdLog.d(TAG + " loadAdAndPlay() called with: adGroupIds = [" + Arrays.toString(adGroupIds) + "]");

        adContext.getDataManager().a(request, new Action2<List<STCAdInfoBean>, FailReason>() {
            @Override
            public void call(List<STCAdInfoBean> stcAdInfoBeen, FailReason failReason) {
                onAdsLoaded(stcAdInfoBeen, failReason);
            }

            public void onAdsLoaded(List<STCAdInfoBean> stcAdInfoBeen, FailReason failReason) {
                if (failReason != null) {
                    adListener.onAdError(adAction, 1);
                    return;
                }
                adListener.onAdLoad(adAction);
                playAds(stcAdInfoBeen, startPosition);
            }
        }, adGroupIds);
    }

    public void playAds(List<STCAdInfoBean> adInfoBeans) {
        playAds(adInfoBeans, 0);
    }

    public void playAds(List<STCAdInfoBean> adInfoBeans, long startPosition) {
        // Ends any earlier list first, reporting close code 4 if the player was busy.
        _close(4);

        try {
            // An empty or null list goes through the same catch path as a playback failure: the
            // cache message is posted and error code 2 is reported.
            if (adInfoBeans == null || adInfoBeans.isEmpty()) {
                throw new IllegalArgumentException("adInfoBeans must not empty or null");
            }

            container.addView(simpleAdListPlayer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            simpleAdListPlayer.setup(infoViewFactory, adContext);
            simpleAdListPlayer.setShowAndHandleKeyClickEvent(true);
            simpleAdListPlayer.playAds(adInfoBeans, startPosition);
        } catch (Exception e) {
            // 发送缓存命令
            startCacheSplashAd();
            adListener.onAdError(adAction, 2);
            // With the debug config on, the exception is rethrown to the caller after the listener
            // has been told.
            if (STCAdConfig.isDeBug()) {
                throw e;
            }
            STCAdLog.e(TAG, "playAds e:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setAdListener(AdListener adListener) {
        if (adListener == null) {
            adListener = new SimpleAdListener() {
            };
        }
        this.adListener = adListener;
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

    }

    @Override
    public void close() {
        // Drops any pending load, then closes with code 1.
        adContext.cancelLoadAd();
        _close(1);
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

    /**
     * onAdClose and the cache message are sent only when the player is busy; isPlaying is cleared
     * either way.
     */
    protected void _close(int errCode) {

        if (simpleAdListPlayer.isAdListLoadingOrPlaying()) {
            adListener.onAdClose(adAction, errCode);
            STCAdLog.d(TAG + " adListener callback: onAdClose " + errCode);

            startCacheSplashAd();
        }
        isPlaying = false;
        simpleAdListPlayer.close();
    }

    protected boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Called on each media file start, after onAdStart; empty here so that subclasses can react.
     */
    protected void adStartPlay() {

    }

    private void startCacheSplashAd() {
        STCAdLog.d(TAG + " startCacheSplashAd: delay 10s to post cache splash ads");
        // Posted 10000 ms later, with the splash-ad type value as its data and tag 4097.
        XulMessageCenter.buildMessage().setDelay(10000L).setData(new String[]{STCAdType.SPLASH_AD.getValue()}).setTag(4097).post();
    }

    private void init() {
        // Puts the player in its closed state before events are wired, so no event is sent during
        // setup.
        _close(4);
        simpleAdListPlayer.setEventListener(new SimpleAdListPlayer.EventListener() {
            @Override
            public void onAdListStart() {
                STCAdLog.d(TAG + " onAdListStart");
                adListener.onAdShow(adAction);
            }

            @Override
            public void onAdListComplete() {
                STCAdLog.d(TAG + " onAdListComplete");
                // Sends close code 2 itself. _close(2) repeats the close and the cache message
                // only if the player still reports busy, and then the cache message is posted once
                // more.
                adListener.onAdClose(adAction, 2);
                _close(2);
                simpleAdListPlayer.setShowAndHandleKeyClickEvent(false);
                startCacheSplashAd();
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
                // The only place isPlaying becomes true.
                isPlaying = true;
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
                adStartPlay();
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
            public void updateTimer(long time, long duration) {

            }

            @Override
            public void onAdError() {
                STCAdLog.d(TAG + " onAdError errorCode:" + 2);
                // Player errors are reported with code 2, load failures with 1.
                adListener.onAdError(adAction, 2);
            }

            @Override
            public boolean onAdClick(String url) {
                return adListener.onAdClick(adAction, url);
            }
        });
    }
}
