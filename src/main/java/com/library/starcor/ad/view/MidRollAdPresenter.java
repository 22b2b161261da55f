/*
 * Plays mid-roll ads at set points of the host's own playback. loadAdAndStartMonitor asks the
 * AdContext data manager for ads, and on success monitorAds resets state and posts progressMonitor
 * on a main-thread Handler. Once a second, progressMonitor reads the host's progress through
 * progressGetCB. When progress has moved forward at a plausible speed past an ad's begin time, it
 * hands that ad to a SimpleAdListPlayer. Before that point it warns the host through
 * onMidAdWillPlay and a tip TextView. playedAds is shared between the monitor and monitorAds so
 * that each ad plays at most once per load, and player events are passed on to the current
 * AdListener.
 */
package com.library.starcor.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.starcor.ad.AdContext;
import com.library.starcor.ad.External.STCAd;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.listener.AdListener;
import com.library.starcor.ad.listener.ProgressGetCB;
import com.library.starcor.ad.listener.STCAdAction;
import com.library.starcor.ad.listener.SimpleAdListener;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.provider.FailReason;
import com.library.starcor.ad.provider.loader.AdRequest;
import com.library.starcor.ad.utils.Action2;
import com.library.starcor.ad.utils.LanguageHelper;
import com.library.starcor.ad.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MidRollAdPresenter implements Presenter {
    private final static String TAG = MidRollAdPresenter.class.getSimpleName();
    /**
     * Delay in milliseconds between progress polls; it is also the usual wall-clock gap used to
     * measure how fast progress moves.
     */
    private static final int MONITOR_INTERVAL = 1000;
    private SimpleAdListPlayer simpleAdListPlayer;
    private ViewGroup container;
    private STCAdAction adAction = new STCAdAction();
    private AdContext adContext;

    /**
     * Ads from the last successful load; while this is null or empty the monitor only records
     * samples and never plays or announces anything.
     */
    private List<STCAdInfoBean> adInfoBeans;
    /**
     * Ads already handed to the player; it is cleared on each new load, so an ad can play again
     * only after a reload.
     */
    private List<STCAdInfoBean> playedAds;
    private InfoViewFactory infoViewFactory;
    private Handler handler;
    /**
     * True while the previous poll reported an upcoming ad, so that onMidAdWillPlay(0) and tip
     * removal happen once, when that ad stops being upcoming.
     */
    private boolean callingWillPlay;
    private ProgressGetCB progressGetCB;
    /**
     * How far ahead of an ad's begin time, in progress units, the host is warned; read once when
     * the presenter is built.
     */
    private int forwardMonitorTime = STCAd.getInitData().getMidRollForwardCallbackTime();

    private TextView tipView;
    /**
     * No-op default so callbacks can be sent before setAdListener without null checks.
     */
    private AdListener adListener = new SimpleAdListener() {
    };

    /**
     * progressGetCB is required because the monitor polls it on every tick. The Handler uses the
     * main looper, so the monitor and all its view changes run on the UI thread. container must be
     * non-null, since its Context is read here.
     */
    public MidRollAdPresenter(ViewGroup container, InfoViewFactory infoViewFactory, ProgressGetCB progressGetCB) {
        if (progressGetCB == null) {
            throw new IllegalArgumentException("progressGetCB must not null");
        }
        playedAds = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
        this.container = container;
        this.progressGetCB = progressGetCB;
        this.infoViewFactory = infoViewFactory;
        adContext = new AdContext(container);
        simpleAdListPlayer = (SimpleAdListPlayer) AdPlayerFactory.create(
                container.getContext(), AdPlayerFactory.Type.SIMPLE_LIST, progressGetCB);
        tipView = new TextView(container.getContext());
        init();
    }

    /**
     * load midRoll ads and monitor the playback progress, each ad plays when the progress reaches its begin time;
     */
    public void loadAdAndStartMonitor(AdRequest request, String... adGroupIds) {
        STCAdLog.d("MidRollAdPresenter loadAdAndStartMonitor() called with adGroupIds = [" + Arrays.toString(adGroupIds) + "]");
        // A failed load reports error code 1 and leaves any running monitor as it is; a successful
        // one reports onAdLoad and then restarts monitoring with the new list.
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
                monitorAds(stcAdInfoBeen);
            }
        }, adGroupIds);
    }

    public void setAdListener(AdListener adListener) {
        // A null argument becomes a no-op listener, so adListener is never null.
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
        // Only the current ad list is closed; the monitor keeps running (false), so later mid-roll
        // points still play.
        _close(1, false);
        simpleAdListPlayer.setShowAndHandleKeyClickEvent(false);
    }

    /**
     * Removes the tip, drops any pending load and stops the monitor; monitoring resumes only after
     * another loadAdAndStartMonitor succeeds.
     */
    @Override
    public void close() {
        if (tipView != null && container != null) {
            container.removeView(tipView);
        }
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

    private void monitorAds(List<STCAdInfoBean> adInfoBeans) {
        // Stops the old monitor and any ad still playing before the list and playedAds are
        // replaced, so the old loop never sees a half-updated state.
        _close(1, true);
        simpleAdListPlayer.setShowAndHandleKeyClickEvent(false);
        this.adInfoBeans = adInfoBeans;
        playedAds.clear();
        startMonitor();
    }

    /**
     * One Runnable instance serves every load, so its fields survive reloads. lastProgress and
     * lastTimeMillis hold the previous sample. playerAttached records whether the player is
     * already in the container. pendingAdBeginTime holds the begin time of the upcoming ad the
     * host last declined.
     */
    private Runnable progressMonitor = new Runnable() {

        long lastProgress;
        long lastTimeMillis;
        private boolean playerAttached = false;
        private long pendingAdBeginTime;

        @Override
        public void run() {
            long current = progressGetCB.getCurrentProgress();
            progressGetCB.getDuration();
            long time = System.currentTimeMillis();

            // Ads are checked only while the player is idle; the sample below is still stored, so
            // the next rate is always measured from the previous tick.
            if (!simpleAdListPlayer.isAdListLoadingOrPlaying() && adInfoBeans != null && adInfoBeans.size() > 0) {
                // 用时间校验, 广告校验
                if (lastTimeMillis != 0) {
                    long last = lastProgress;
                    // Progress gained per wall-clock millisecond. Example: from 10000 to 11000 in
                    // 1000 ms gives 1.0, so ads are checked. A jump from 10000 to 60000 in 1000 ms
                    // gives 50, and a stall gives 0, so neither plays anything.
                    double rate = (double) (current - last) / (double) (time - lastTimeMillis);
                    if (rate > 0.2 && rate < 4) {
                        // do check
                        List<STCAdInfoBean> adList = findAdsInRange(last, current, adInfoBeans);
                        Iterator<STCAdInfoBean> iterator = adList.iterator();
                        while (iterator.hasNext()) {
                            STCAdInfoBean next = iterator.next();
                            if (playedAds.contains(next)) {
                                iterator.remove();
                                continue;
                            }
                            // Drops an ad the host declined through onMidAdWillPlay. It is not
                            // added to playedAds, but once progress has passed it, findNextAdBean
                            // no longer returns it.
                            if (next.adBeginTime == pendingAdBeginTime) {
                                iterator.remove();
                            }
                        }
                        if (!adList.isEmpty()) {
                            STCAdLog.d("MidRollAdPresenterprogressMonitor: playAd");
                            showAdListPlayer();
                            // Marked as played before playback starts, so the next tick cannot
                            // queue the same ads again.
                            playedAds.addAll(adList);
                            simpleAdListPlayer.playAds(adList);
                        }
                    }
                }
                // findWillPlay
                STCAdInfoBean adBean = findNextAdBean(current, forwardMonitorTime, adInfoBeans, playedAds);
                if (adBean != null) {
                    int offset = (int) (adBean.adBeginTime - current);
                    // The host is asked on every tick while the ad is upcoming. If it returns
                    // true, the tip is shown and nothing is pending. If it returns false, that
                    // begin time is remembered, so the crossing check above skips the ad.
                    if (progressGetCB.onMidAdWillPlay(offset)) {
                        showWillPlayTip(offset);
                        pendingAdBeginTime = 0;
                    } else {
                        pendingAdBeginTime = adBean.adBeginTime;
                    }
                    callingWillPlay = true;
                } else {
                    // When no ad is upcoming any more, the host gets one onMidAdWillPlay(0) and
                    // the tip is removed.
                    if (callingWillPlay) {
                        progressGetCB.onMidAdWillPlay(0);
                        container.removeView(tipView);
                    }
                    callingWillPlay = false;
                }
            }
            lastProgress = current;
            lastTimeMillis = time;
            // The Runnable reschedules itself; stopMonitor breaks the chain by removing this
            // pending post.
            handler.postDelayed(this, MONITOR_INTERVAL);
        }

        // Sizes come from Tools percentage helpers, so the tip scales with the screen. It is
        // pinned to the top right of the container with RelativeLayout rules.
        private void showWillPlayTip(int offset) {
            if (offset <= forwardMonitorTime) {
                Context context = container.getContext();

                String str = LanguageHelper.getText("ad_tip_mid_roll");
                // Uses the localized text when it exists, and a built-in fallback when the lookup
                // returns empty.
                tipView.setText(TextUtils.isEmpty(str) ? "不要走开，马上回来" : str);

                int x = Tools.getPercentWidthSize(28, context);
                int y = Tools.getPercentHeightSize(18, context);

                tipView.setPadding(x, y, x, y);
                tipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tools.getPercentWidthSize(30, context));

                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Color.argb(160, 0, 0, 0));
                drawable.setCornerRadius(Tools.getPercentHeightSize(47, context));
                tipView.setBackgroundDrawable(drawable);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.height = Tools.getPercentHeightSize(80, context);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.rightMargin = Tools.getPercentWidthSize(86, context);
                layoutParams.topMargin = Tools.getPercentHeightSize(53, context);
                // Called on every tick while an ad is upcoming, so the view is removed first;
                // Android does not allow adding a view that already has a parent.
                container.removeView(tipView);
                container.addView(tipView, layoutParams);
            }
        }

        // Picks the unplayed ad with the smallest begin time strictly inside (now, now + forward).
        // With now 55000 and forward 10000, a begin of 60000 qualifies, while 65000 and 55000 do
        // not.
        private STCAdInfoBean findNextAdBean(long now, int forward, List<STCAdInfoBean> adBeans, List<STCAdInfoBean> played) {
            STCAdInfoBean willPlay = null;
            for (STCAdInfoBean adBean : adBeans) {
                if (played.contains(adBean)) {
                    continue;
                }
                if (adBean.adBeginTime - forward < now && adBean.adBeginTime > now) {
                    if (willPlay == null || adBean.adBeginTime < willPlay.adBeginTime) {
                        willPlay = adBean;
                    }
                }
            }
            return willPlay;
        }

        // Half-open test: from is included and end is not, so consecutive ranges never count a
        // begin time twice.
        private List<STCAdInfoBean> findAdsInRange(long from, long end, List<STCAdInfoBean> adBeans) {
            List<STCAdInfoBean> inRangeList = new ArrayList<>();
            for (STCAdInfoBean adBean : adBeans) {
                if (adBean.adBeginTime >= from && adBean.adBeginTime < end) {
                    inRangeList.add(adBean);
                }
            }
            return inRangeList;
        }

        // The player is added to the container and set up only once; playerAttached is never
        // reset, so later ads just show it again.
        private void showAdListPlayer() {
            if (!playerAttached) {
                container.addView(simpleAdListPlayer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                simpleAdListPlayer.setup(infoViewFactory, adContext);
                playerAttached = true;
            }
            simpleAdListPlayer.setShowAndHandleKeyClickEvent(true);
        }
    };

    private void init() {
        // Starts the player in its closed state before the listener is attached, so no events are
        // sent during setup.
        simpleAdListPlayer.close();
        simpleAdListPlayer.setEventListener(new SimpleAdListPlayer.EventListener() {
            @Override
            public void onAdListStart() {
                STCAdLog.d("MidRollAdPresenter onAdListStart() called");
                if (tipView != null && container != null) {
                    container.removeView(tipView);
                }
                adListener.onAdShow(adAction);
            }

            @Override
            public void onAdListComplete() {
                STCAdLog.d("MidRollAdPresenter onAdListComplete() called");
                if (tipView != null && container != null) {
                    container.removeView(tipView);
                }
                // onAdClose with code 2 is sent here. _close(2, false) then sends it again only if
                // the player still reports loading or playing, and leaves the monitor running for
                // later ads.
                adListener.onAdClose(adAction, 2);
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
                STCAdLog.d("MidRollAdPresenter onAdStartLoad");
            }

            @Override
            public void onAdStart() {
                STCAdLog.d("MidRollAdPresenter onAdStart");
            }

            @Override
            public void onMediaFileStartLoad() {
                STCAdLog.d("MidRollAdPresenter onMediaFileStartLoad");
            }

            @Override
            public void onMediaFileStart() {
                STCAdLog.d("MidRollAdPresenter onMediaFileStart");
                adListener.onAdStart(adAction);
            }

            @Override
            public void onMediaFileStop() {
                STCAdLog.d("MidRollAdPresenter onMediaFileStop");
                adListener.onAdStop();
            }

            @Override
            public void onPause() {
                STCAdLog.d("MidRollAdPresenter onPause");
                adListener.onAdPause();
            }

            @Override
            public void onResume() {
                STCAdLog.d("MidRollAdPresenter onResume");
                adListener.onAdResume();
            }

            @Override
            public void onAdComplete() {
                STCAdLog.d("MidRollAdPresenter onAdComplete");
            }

            @Override
            public void updateTimer(long time, long duration) {

            }

            @Override
            public void onAdError() {
                STCAdLog.d("MidRollAdPresenter onAdError errorCode:" + 2);
                // Every player error is reported with code 2, unlike load failures, which use 1.
                adListener.onAdError(adAction, 2);
            }

            @Override
            public boolean onAdClick(String url) {
                return adListener.onAdClick(adAction, url);
            }
        });
    }

    private void startMonitor() {
        // Removing the pending post first keeps a single chain of ticks; two chains would halve
        // the sample gap and run each check twice.
        stopMonitor();
        handler.post(progressMonitor);
    }

    private void stopMonitor() {
        handler.removeCallbacks(progressMonitor);
    }

    /**
     * onAdClose is sent only when the player is loading or playing, so closing an idle player
     * reports nothing, but the player is closed either way.
     */
    private void _close(int errorCode, boolean stopProgressMonitor) {
        if (stopProgressMonitor) {
            stopMonitor();
        }
        if (simpleAdListPlayer.isAdListLoadingOrPlaying()) {
            STCAdLog.d("MidRollAdPresenter adListener callback: onAdClose " + errorCode);
            adListener.onAdClose(adAction, errorCode);
        }
        simpleAdListPlayer.close();
    }
}
