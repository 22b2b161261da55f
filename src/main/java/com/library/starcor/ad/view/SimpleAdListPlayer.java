/*
 * Plays a list of ads one after another on top of SimpleAdPlayer, with a single countdown for the
 * whole list. playAds picks one media file per creative and sums their durations, capped by an
 * optional total limit, then starts the first ad. The inner listener set in init moves to the next
 * ad when an ad completes or when the countdown reaches zero. It ends the list when the iterator
 * runs out or the limit is used up. The adAdvancedByTimer flag is shared by the completion and
 * timer callbacks so that one ad ending advances the list only once.
 */
package com.library.starcor.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdType;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.utils.Tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 支持多广告循环播放的Player, 提供倒计时等
 */
public class SimpleAdListPlayer extends SimpleAdPlayer {


    /**
     * Default no-op listener, so callbacks can be invoked without null checks; setEventListener
     * keeps this by replacing null with a new no-op instance.
     */
    private EventListener eventListener = new SimpleEventListener();

    /**
     * onAdListStart is raised only on the first onAdStart after a playAds call, and
     * onAdListComplete from endAdPlay just before the player is closed.
     */
    public static interface EventListener extends SimpleAdPlayer.EventListener {

        void onAdListStart();               // 广告开始
        void onAdListComplete();            // 广告都完成

        void onAdListLeftBtnClick();

        void onAdListRightBtnClick();

    }

    public static class SimpleEventListener extends SimpleAdPlayer.SimpleEventListener implements EventListener {
        public void onAdListStart() {
        }

        public void onAdListComplete() {
        }

        public void onAdListLeftBtnClick() {
        }

        public void onAdListRightBtnClick() {
        }
    }

    private List<STCAdInfoBean> adInfoBeans;
    private Iterator<STCAdInfoBean> adInfosIter;
    private STCAdInfoBean curIterAdInfo;
    /**
     * Maps each creative to the index of its chosen media file; a creative with no media file of
     * positive duration has no entry, and calcSelectedDuration skips it.
     */
    private Map<STCAdInfoBean.Creative,Integer> selectedCreativeMediaFileMap;
    /**
     * Remaining total of the chosen media durations, divided by 1000 for the countdown shown in
     * seconds; updateTimer shrinks it as each video ends.
     */
    private long selectedDuration;
    private long maxDuration = 0;
    /**
     * Despite its suffix this holds whole seconds left; playNextAdOrFinish ends the list when it
     * is zero or less and a maxDuration is set.
     */
    private long AdRestTimeMillis = 0;
    private int screenWidth;
    private int screenHeight;
    private boolean isFirstAdStart;
    private boolean isAdListLoadingOrPlaying;
    private boolean adAdvancedByTimer;

    public SimpleAdListPlayer(Context context) {
        super(context);
        init();
    }

    public SimpleAdListPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleAdListPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SimpleAdListPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * 播播列表中所有广告
     * @param adInfoBeans 广告列表
     */
    public void playAds(List<STCAdInfoBean> adInfoBeans) {
        playAds(adInfoBeans, 0);
    }

    /**
     * 播播列表中所有广告，并设置播放的总时长
     * @param adInfoBeans 广告列表
     * @param maxDuration 播放的总时长, 为秒
     */
    public void playAds(List<STCAdInfoBean> adInfoBeans, long maxDuration) {
        close();

        this.adInfoBeans = adInfoBeans;
        // Multiplied by 1000 so it compares with the summed media durations; 0 means no limit.
        this.maxDuration = maxDuration * 1000;
        adInfosIter = adInfoBeans.iterator();

        selectedCreativeMediaFileMap = selectCreativeMediaFile();   // 选择素材

        selectedDuration = calcSelectedDuration();
        STCAdLog.d(TAG, "playAds calcSelectedDuration:" + selectedDuration + " ,maxDuration:" + this.maxDuration);
        // With durations summing to 45000 and maxDuration 30 (30000), the countdown starts at
        // 30000, i.e. 30 seconds; with no limit it stays 45000.
        selectedDuration = this.maxDuration > 0 && (this.maxDuration < selectedDuration) ? this.maxDuration : selectedDuration;
        AdRestTimeMillis = selectedDuration/1000;


        isFirstAdStart = true;
        adAdvancedByTimer = false;
        // An empty list reports an error but still reaches playNextAdOrFinish, which finds no ad
        // and ends the list, so listeners also get onAdListComplete.
        if (!adInfosIter.hasNext()) {
            STCAdLog.d(TAG, "adInfoBean.creatives no material");
            eventListener.onAdError();
        }
        playNextAdOrFinish();
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener == null ? new SimpleEventListener() : eventListener;
    }

    @Override
    public void close() {
        super.close();
        isAdListLoadingOrPlaying = false;
    }

    public boolean isAdListLoadingOrPlaying() {
        return isAdListLoadingOrPlaying;
    }

    /**
     * Needs selectedCreativeMediaFileMap built first, as playAds does; e.g. two creatives whose
     * chosen files last 15000 and 20000 give 35000.
     */
    private long calcSelectedDuration() {
        long duration = 0;
        for (STCAdInfoBean adInfoBean : adInfoBeans) {
            for (STCAdInfoBean.Creative creative : adInfoBean.creatives) {

                Integer index = selectedCreativeMediaFileMap.get(creative);
                if (index != null) {
                    duration += creative.mediaFiles.get(index).duration;
                }

            }
        }
        return duration;
    }

    /**
     * Picks the first media file with a positive duration; durations [0, 10000, 15000] select
     * index 1.
     */
    private Map<STCAdInfoBean.Creative,Integer> selectCreativeMediaFile() {
        Map<STCAdInfoBean.Creative,Integer> selectedCreativeMediaFileMap = new HashMap<>();

        for (STCAdInfoBean adInfoBean : adInfoBeans) {
            for (STCAdInfoBean.Creative creative : adInfoBean.creatives) {

                int index = -1;
                if (creative.mediaFiles != null) {
                    for (int i = 0; i < creative.mediaFiles.size(); i++) {
                        if (creative.mediaFiles.get(i).duration > 0) {
                            index = i;
                            break;
                        }
                    }
                }
                if (index != -1) {
                    selectedCreativeMediaFileMap.put(creative, index);
                }
            }
        }


        return selectedCreativeMediaFileMap;
    }

    private void playNextAdOrFinish() {
        // With a limit set, a countdown that has run out ends the list even if ads remain; without
        // one, only the end of the iterator does.
        if (maxDuration > 0 && AdRestTimeMillis <= 0) {
            endAdPlay();
        } else {
            if (adInfosIter.hasNext()) {
                curIterAdInfo = adInfosIter.next();
                isAdListLoadingOrPlaying = true;
                playAd(curIterAdInfo, selectedCreativeMediaFileMap);
            } else {
                endAdPlay();
            }
        }
    }

    private void endAdPlay() {
        isAdListLoadingOrPlaying = false;
        // Listeners run before close, so during onAdListComplete the player is still open while
        // isAdListLoadingOrPlaying already reads false.
        eventListener.onAdListComplete();
        close();
    }

    private void init() {
        screenWidth = Tools.getScreenWidthByContext(getContext());
        screenHeight = Tools.getScreenHeightByContext(getContext());
        setShowAndHandleKeyClickEvent(true);
        // Wraps the caller's listener: every event is forwarded, while start, media start,
        // completion and timer events also drive the list.
        super.setEventListener(new SimpleAdPlayer.EventListener() {
            public boolean onAdClick(String clickUrl) {
                return eventListener.onAdClick(clickUrl);
            }
            public void onAdStartLoad() {
                eventListener.onAdStartLoad();
            }
            public void onAdStart() {
                // Only the first ad of the list sets the background, raises onAdListStart and
                // starts the countdown from selectedDuration in seconds.
                if (isFirstAdStart) {
                    setBlackGroundColor();
                    isFirstAdStart = false;
                    eventListener.onAdListStart();
                    setShowAndHandleKeyClickEvent(true);
                    setCountDownTime((int) (selectedDuration / 1000));
                    STCAdLog.d(TAG + " Start count down " + selectedDuration / 1000);
                }
                eventListener.onAdStart();
            }
            public void onMediaFileStartLoad() {
                eventListener.onMediaFileStartLoad();
                // While the first ad is still loading, progressView is dismissed as soon as its
                // media file starts loading.
                if (isFirstAdStart && progressView != null) {
                    progressView.dismiss();
                }
            }
            public void onMediaFileStart() {
                eventListener.onMediaFileStart();
                setAdMarkView();
            }
            public void onMediaFileStop() {
                eventListener.onMediaFileStop();
            }
            public void onPause() {
                eventListener.onPause();
            }
            public void onResume() {
                eventListener.onResume();
            }
            public void onAdComplete() {
                eventListener.onAdComplete();
                if (adAdvancedByTimer) {
                    adAdvancedByTimer = false;
                } else {
                    playNextAdOrFinish();
                }
            }
            public void onAdError() {
                eventListener.onAdError();
            }
            public void updateTimer(long curVideoProgress, long curVideoDuration) {
                // A progress of -1 marks a finished video; its duration is subtracted so the
                // countdown covers only the rest of the list, e.g. 30000 left minus a 10000 video
                // leaves 20000.
                if (curVideoProgress == -1) {
                    selectedDuration = selectedDuration - curVideoDuration;
                }
                STCAdLog.d(TAG, "updateTimer: cur video progress: " + curVideoProgress + " cur video duration: " + curVideoDuration + " countdownTime: " + selectedDuration);
                // Example: 20000 left at progress 7500 gives 12.5, shown as 12. t is exactly 0
                // only when the remainder is at most 0, so 0.5 seconds casts AdRestTimeMillis to 0
                // without triggering the advance below.
                float t = selectedDuration - curVideoProgress;
                t = t >= 0 ? t : 0;
                t = t / 1000;

                AdRestTimeMillis = (long) t;
                setCountDownTime((int) t);
                // When the countdown reaches zero the list moves on, or ends if maxDuration is
                // set. This can run before onAdComplete, which then does not move on again.
                if (t == 0 && !adAdvancedByTimer) {
                    adAdvancedByTimer = true;
                    playNextAdOrFinish();
                }
            }
        });
    }

    private void setAdMarkView() {
        if (adMarkView == null) {
            return;
        }

        // For floating ads the left margin is half the space beside the small window plus a side
        // padding, e.g. screenWidth 1920 and width 640 give 640 plus the padding; bottomPaddings
        // is applied as the top margin.
        if (adContext.getAdType() == STCAdType.VIDEO_FLOATING_AD) {
            int leftRightPaddings = Tools.getPercentWidthSize(20, getContext());
            int bottomPaddings = Tools.getPercentWidthSize(928, getContext());
            int width = adPlayer != null ? adPlayer.getCurMediaFileWidth() : 0;   // 小窗口width
            int paddingLeft = (screenWidth - width) / 2 + leftRightPaddings;
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.setMargins(paddingLeft,bottomPaddings, 0, 0);
            adMarkView.setLayoutParams(params2);
        }
        adMarkView.setVisibility(VISIBLE);
    }

    private void setBlackGroundColor() {
        // Uses the ad current when the first ad starts; floating and channel-change ads keep their
        // background, and every other type gets black.
        if (curIterAdInfo.adType != STCAdType.VIDEO_FLOATING_AD && curIterAdInfo.adType != STCAdType.CHANNEL_CHANGE_AD) {
            setBackgroundColor(Color.BLACK);
        }
    }
}
