/*
 * Plays an ad's creatives one after another inside one full-size MediaFilePlayer child view.
 * playAd stores the ad and the map from each creative to its chosen media-file index, then walks
 * an iterator over the creatives: each completion, or each error other than a missing file,
 * advances to the next playable creative until onAdComplete fires. Callbacks from the child are
 * passed on to the EventListener, and flags reset by playAd make the ad-level load and start
 * events fire once per ad. Start, quartile, offset-based progress, completion and error events go
 * to the AdContext's data manager, so setup must be called before playAd.
 */
package com.library.starcor.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.library.starcor.ad.AdContext;
import com.library.starcor.ad.External.STCAdConfig;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdType;
import com.library.starcor.ad.listener.ProgressGetCB;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.report.tracking.TrackingEventType;
import com.library.starcor.ad.view.mediafile.IController;
import com.library.starcor.ad.view.mediafile.MediaFilePlayer;
import com.library.starcor.xul.util.ParseUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 封装视频广告播放器
 * 将创意媒体文件播放的管理封装起来，对外只提供简单的接口
 *
 * 根据选择的媒体文件开始播放
 * 当前创意播放结束后，触发下一个创意的播放
 * 直到所有创意播放结束
 *
 * 维护当前播放的信息用于其他模块调用
 */

public class AdPlayer extends FrameLayout {
    private static final String TAG = "AdPlayer";

    //已选的媒体文件，选择映射关系
    private Map<STCAdInfoBean.Creative,Integer> selectedCreativeMediaFileMap;

    //广告信息bean
    private STCAdInfoBean adInfoBean;
    //要播放的创意视频队列的迭代
    private Iterator<STCAdInfoBean.Creative> creativeIter;
    //当前迭代到的创意
    private STCAdInfoBean.Creative curIterCreative;
    //媒体文件播放器，用于播放视频文件
    private MediaFilePlayer mediaFilePlayer;
    //是否正在播放广告
    private boolean isAdLoadingOrPlaying;
    //第一次开始加载标识
    private boolean isFirstStartLoad;
    //第一次开始播放标识
    private boolean isFirstStart;
    //事件监听者
    private EventListener eventListener = new SimpleEventListener();
    //尚未上报的广告监控事件
    private List<String> trackEvents;
    //进度监听：时间偏移对应的上报地址
    private HashMap<String, List<String>> progressTrackEvents;
    //广告上下文
    private AdContext adContext;
    // 计算播放视频的进度时的回调
    private ProgressGetCB progressGetCB;
    //媒体文件时长
    private long mediaFileDuration;

    /**
     * Every constructor calls init, so the child player and its callback exist before setup or
     * playAd can be called.
     */
    public AdPlayer(Context context) {
        super(context);
        init();
    }

    public AdPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AdPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Must run before playAd, because the child callbacks and the report methods dereference
     * adContext without a null check.
     */
    public void setup(AdContext adContext){
        this.adContext = adContext;
        mediaFilePlayer.setup(adContext);
    }

    public void play(){
        mediaFilePlayer.play();
    }
    public void pause(){
        mediaFilePlayer.pause();
    }
    public void onResume(){
        mediaFilePlayer.onResume();
    }
    public void onPause() {
        mediaFilePlayer.onPause();
    }

    /**
     * Clearing the iterator and current creative makes getPlaying return null afterwards; the
     * child player is closed last.
     */
    public void close(){
        isAdLoadingOrPlaying = false;
        creativeIter = null;
        curIterCreative = null;
        mediaFilePlayer.close();
    }

    public boolean isAdLoadingOrPlaying() {
        return isAdLoadingOrPlaying;
    }

    public MediaFilePath getPlaying() {
        // Null before the first playAd and after close; otherwise pairs the current creative with
        // the index selected for it.
        if (creativeIter == null){
            return null;
        }
        return new MediaFilePath(adInfoBean, curIterCreative, selectedCreativeMediaFileMap.get(curIterCreative));
    }

    /**
     * 开始播放一个广告
     */
    public void playAd(STCAdInfoBean adInfoBean, Map<STCAdInfoBean.Creative, Integer> selectedCreativeMediaFileMap) {
        // Creatives absent from the map are skipped, so the map decides both which creatives play
        // and which of their media files is used.
        if (adInfoBean == null || selectedCreativeMediaFileMap == null) {
            throw new IllegalArgumentException("adInfoBean or selectedCreativeMediaMap must not null");
        }
        STCAdLog.d("AdPlayer playAd() called with: adInfoBean = [" + adInfoBean.posId + "]");

        // Resetting both flags per ad means onAdStartLoad and onAdStart fire once, on the first
        // creative that loads and starts, not once for each creative.
        isFirstStartLoad = true;
        isFirstStart = true;

        this.adInfoBean = adInfoBean;
        this.selectedCreativeMediaFileMap = selectedCreativeMediaFileMap;
        // Play order is the iteration order of adInfoBean.creatives.
        creativeIter = adInfoBean.creatives.iterator();
        playNextCreativeOrFinish();
    }

    /**
     * 设置事件监听
     */
    public void setEventListener(EventListener eventListener) {
        // A null listener is replaced by the no-op SimpleEventListener, so callbacks never need
        // null checks.
        this.eventListener = eventListener == null ? new SimpleEventListener() : eventListener;
    }

    /**
     * 初始化
     */
    private void init() {
        // Fills the pending-event list before any creative plays; playNextCreativeOrFinish refills
        // it for each creative.
        initTrackEvent();


        // Width and height of -1 are MATCH_PARENT, so the media player fills this layout.
        addView(mediaFilePlayer = new MediaFilePlayer(getContext()), -1, -1);
        mediaFilePlayer.setEventListener(new IController.EventListener() {
            @Override
            public void onStartLoad() {
                // The media-file load event is forwarded every time; the ad-level load event only
                // for the first load after playAd.
                if (isFirstStartLoad) {
                    isFirstStartLoad = false;
                    eventListener.onAdStartLoad();
                }

                eventListener.onMediaFileStartLoad();
            }

            @Override
            public void onStart() {
                // reportAdStart is sent once per ad and only for ad types that allow repeated
                // reporting, while the START tracking event below goes out for every creative with
                // a media offset of 0.
                if (isFirstStart) {
                    isFirstStart = false;
                    eventListener.onAdStart();

                    if (!STCAdType.isNotRepeatReport(adInfoBean.adType)){
                        adContext.getDataManager().reportAdStart(adInfoBean, getPlayOffsetTime());
                    }
                }

                if (!STCAdType.isNotRepeatReport(adInfoBean.adType)){
                    reportTrackingEvents(TrackingEventType.START.getValue(), 0);
                }

                eventListener.onMediaFileStart();
            }

            @Override
            public void onPause() {
                eventListener.onPause();
            }

            @Override
            public void onResume() {
                eventListener.onResume();
            }

            @Override
            public void onTimerUpdate(long position, long duration) {
                // The last reported duration is cached so the COMPLETE report can pass it as the
                // media offset when the file ends.
                mediaFileDuration = duration;

                eventListener.updateTimer(position, duration);

                if (!STCAdType.isNotRepeatReport(adInfoBean.adType)){
                    calculationTime(position, duration);
                }
            }

            @Override
            public void onStop(int why, Exception error) {
                eventListener.onMediaFileStop();

                // Any other reason value only notifies onMediaFileStop and leaves the creative
                // chain where it is.
                switch (why) {
                    // 播放完成
                    case 2:
                        if (!STCAdType.isNotRepeatReport(adInfoBean.adType)){
                            reportTrackingEvents(TrackingEventType.COMPLETE.getValue(), mediaFileDuration);
                        }
                        playNextCreativeOrFinish();
                        break;
                    // 播放出错
                    case 1:
                        // Error reports are sent for every ad type, with both the host offset and
                        // the child player's current position.
                        adContext.getDataManager().reportError(
                                adInfoBean, curIterCreative, selectedCreativeMediaFileMap.get(curIterCreative),
                                getPlayOffsetTime(), mediaFilePlayer.getVideoProgress(), error
                        );

                        // A missing file ends the chain with onAdError and no further creative;
                        // any other error skips to the next creative, which may end in
                        // onAdComplete.
                        if (error instanceof FileNotFoundException) {
                            eventListener.onAdError();
                        } else {
                            playNextCreativeOrFinish();
                        }
                        break;
                }
            }
        });
    }

    /**
     * 计算当前播放进度，大约在每个进度，上报进度监听。
     *
     * @param position 播放位置
     * @param duration 播放总时长
     */
    public void calculationTime(long position, long duration){
        //当前视频进度
        double progressRatio = (position * 1.0) / (duration * 1.0);
        //进度监听 数据不为空，且size大于0
        if (progressTrackEvents != null && progressTrackEvents.size() > 0){
            // Progress keys are millisecond offsets parsed from strings; an entry is reported when
            // position falls strictly within 500 ms either side. Example: key "5000" with a tick
            // at 4600 is reported, while a tick at exactly 4500 is not. Removing the entry makes
            // each offset fire once per creative, and the break limits each tick to one offset, so
            // offsets closer together than the tick interval go out on later ticks.
            for (Iterator<Map.Entry<String, List<String>>> it = progressTrackEvents.entrySet().iterator(); it.hasNext();){
                Map.Entry<String, List<String>> entry = it.next();
                //当前时间在时间偏移前后500毫秒内就上报监听，每次最多上报一个
                int time = ParseUtils.parseInt(entry.getKey());
                if(position>time-500&&position<time+500) {
                    adContext.getDataManager().reportProgress(
                            adInfoBean, entry.getValue(), getPlayOffsetTime(), time
                    );

                    it.remove();
                    break;
                }
            }
        }

        //进度在1/4左右上报第一次监听
        if (progressRatio >= 0.2 && progressRatio <= 0.3 && trackEvents.contains(TrackingEventType.FIRSTQUARTILE.getValue())){
            // Each quartile is reported only on a tick whose ratio lands in its window, for
            // example position 5000 of duration 20000 gives 0.25 for the first quartile; removing
            // the value from trackEvents stops later ticks in the same window from reporting it
            // again.
            reportTrackingEvents(TrackingEventType.FIRSTQUARTILE.getValue(), position);
            trackEvents.remove(TrackingEventType.FIRSTQUARTILE.getValue());
        }
        //进度在2/4左右上报第二次监听
        if (progressRatio >= 0.45 && progressRatio <= 0.55 && trackEvents.contains(TrackingEventType.MIDPOINT.getValue())){
            reportTrackingEvents(TrackingEventType.MIDPOINT.getValue(), position);
            trackEvents.remove(TrackingEventType.MIDPOINT.getValue());
        }
        //进度在3/4左右上报第三次监听
        if (progressRatio >= 0.7 && progressRatio <= 0.8 && trackEvents.contains(TrackingEventType.THIRDQUARTILE.getValue())){
            reportTrackingEvents(TrackingEventType.THIRDQUARTILE.getValue(), position);
            trackEvents.remove(TrackingEventType.THIRDQUARTILE.getValue());
        }
    }

    /**
     * 上报trackEvents事件监听
     *
     * @param trackEvent 监控事件
     * @param adPlayOffsetTime 媒体文件偏移量
     */
    public void reportTrackingEvents(String trackEvent, long adPlayOffsetTime) {
        // Each report carries two offsets: the host progress from progressGetCB (0 when unset) and
        // the caller's media-file offset, tied to the current creative.
        long playOffsetTime=getPlayOffsetTime();

        STCAdLog.d(TAG, "reportTrackingEvents: " + trackEvent + " playOffsetTime: " + playOffsetTime + " adPlayOffsetTime: " + adPlayOffsetTime);
        adContext.getDataManager().reportTrackingEvent(adInfoBean, trackEvent, curIterCreative, playOffsetTime, adPlayOffsetTime);
    }

    /**
     * 开始播放下个创意
     */
    private void playNextCreativeOrFinish() {
        // Creatives with no selection or a non-positive media duration are skipped by a recursive
        // call, so each skipped creative adds one stack frame until a playable one or the end is
        // reached.
        if (creativeIter.hasNext()) {
            curIterCreative = creativeIter.next();

            // Rebuilt before the selection check so every creative starts with all quartile events
            // pending and its own progress offsets.
            initTrackEvent();
            initProgessTrackEvent();

            //如果没有被选中的媒体文件，播放下个创意
            if (selectedCreativeMediaFileMap.containsKey(curIterCreative)) {

                // The stored index picks the entry in curIterCreative.mediaFiles whose duration
                // decides whether this creative is playable.
                Integer selectedIndex = selectedCreativeMediaFileMap.get(curIterCreative);
                //如果媒体文件没有时长，播放下个创意
                if (curIterCreative.mediaFiles.get(selectedIndex).duration <= 0) {
                    playNextCreativeOrFinish();
                } else {
                    // Set before the play attempt; only close sets it back to false.
                    isAdLoadingOrPlaying = true;
                    //播放当前创意
                    try {
                        mediaFilePlayer.playMediaFile(adInfoBean, curIterCreative, selectedIndex);
                    } catch (Exception e) {
                        // A failure to start ends the chain with onAdError; in debug configuration
                        // the exception then propagates to the caller, which is playAd or the stop
                        // callback.
                        eventListener.onAdError();

                        if (STCAdConfig.isDeBug()) {
                            throw e;
                        }

                        STCAdLog.e("AdPlayer：playNextCreativeOrFinish e" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            else {
                playNextCreativeOrFinish();
            }
        } else { //播放完成
            // Also reached straight from playAd when no creative is selected or playable.
            eventListener.onAdComplete();
        }
    }
    /**
     * 初始化监听集合
     */
    private void initTrackEvent() {
        // Holds the value of every TrackingEventType; only the quartile values are checked and
        // removed by calculationTime, the rest stay in the list.
        trackEvents = new ArrayList<>();
        for (int i = 0; i < TrackingEventType.values().length; i++) {
            trackEvents.add(TrackingEventType.values()[i].getValue());
        }
    }
    /**
     * 初始化进度监听集合
     */
    private void initProgessTrackEvent() {
        // 要上报进度的数据
        if (curIterCreative == null || curIterCreative.adActions == null || curIterCreative.adActions.trackingEvents == null
                || curIterCreative.adActions.trackingEvents.isEmpty()) {
            return;
        }
        // PROGRESS entries are "url~offset" strings. Example: "u~5000" adds "u" to the list under
        // key "5000", while "u~" splits into one part and is skipped, as is anything with more
        // than one '~'.
        List<String> trackEvents = curIterCreative.adActions.trackingEvents.get(TrackingEventType.PROGRESS.getValue());

        // A fresh map per creative replaces the previous creative's offsets, and several URLs
        // sharing an offset are reported together.
        progressTrackEvents = new HashMap<>();
        // 把进度监听中对应的地址和偏移量 放在一个key-val 中
        // 时间偏移对应list<url>  如果一个时间偏移有多个url 将同时上报
        if (trackEvents != null){
            String[] pv;
            for (int i = 0; i < trackEvents.size(); i++) {
                // 按~切割出地址和时间偏移。
                pv = trackEvents.get(i).split("~");
                if (pv.length != 2) {
                    continue;
                }
                // 如果同一个时间偏移多次出现 就把url 放到同一个list中。
                if (progressTrackEvents.containsKey(pv[1])) {
                    progressTrackEvents.get(pv[1]).add(pv[0]);
                } else {
                    List<String> urls = new ArrayList<>();
                    urls.add(pv[0]);
                    progressTrackEvents.put(pv[1], urls);
                }
            }
        }
    }

    /**
     * 获取当前媒体文件高
     */
    public int getCurMediaFileHeight() {
        return mediaFilePlayer.getCurMediaFileHeight();
    }

    /**
     * 获取当前媒体文件宽
     */
    public int getCurMediaFileWidth() {
        return mediaFilePlayer.getCurMediaFileWidth();
    }

    public void setProgressGetCB(ProgressGetCB progressGetCB) {
        this.progressGetCB = progressGetCB;
    }

    /**
     * 获取广告数据播放更新时间
     */
    private long getPlayOffsetTime() {
        // The host-supplied ad offset, separate from the media file's own position; 0 when no
        // callback is set.
        return progressGetCB != null ? progressGetCB.getCurrentProgress() : 0;
    }

    /**
     * 获取当前播放广告的进度
     */
    public long getMediaFileProgress() {
        return mediaFilePlayer != null ? mediaFilePlayer.getVideoProgress() : 0;
    }

    /**
     * 媒体文件路径信息
     */
    public static final class MediaFilePath {
        //广告信息
        public STCAdInfoBean adInfoBean;
        //创意信息
        public STCAdInfoBean.Creative creative;
        //视频文件索引
        public int mediaFileIndex;

        /**
         * Snapshot returned by getPlaying; the fields are public and can be changed by the caller.
         */
        public MediaFilePath(STCAdInfoBean adInfoBean, STCAdInfoBean.Creative creative, int mediaFileIndex) {
            this.adInfoBean = adInfoBean;
            this.creative = creative;
            this.mediaFileIndex = mediaFileIndex;
        }
    }

    /**
     * No-op default listener; subclass it to override only the callbacks needed.
     */
    public static class SimpleEventListener implements EventListener {
        @Override
        public void onAdStartLoad() {

        }

        @Override
        public void onMediaFileStartLoad() {

        }

        @Override
        public void onAdStart() {

        }

        @Override
        public void onMediaFileStart() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void updateTimer(long position, long duration) {

        }

        @Override
        public void onMediaFileStop() {

        }

        @Override
        public void onAdComplete() {

        }

        @Override
        public void onAdError() {

        }
    }

    /**
     * 事件监听
     */
    public interface EventListener {

        /**
         * 广告开始加载
         */
        void onAdStartLoad();

        /**
         * 媒体文件开始加载
         */
        void onMediaFileStartLoad();

        /**
         * 广告视频开始播放
         */
        void onAdStart();

        /**
         * 媒体文件开始播放
         */
        void onMediaFileStart();

        /**
         * 恢复播放
         */
        void onResume();

        /**
         * 暂停
         */
        void onPause();

        /**
         * 时间进度更新
         *
         * @param position 当前时间
         * @param duration 总时间
         */
        void updateTimer(long position, long duration);

        /**
         * 媒体文件停止
         */
        void onMediaFileStop();

        /**
         * 广告播放完成
         */
        void onAdComplete();

        /**
         * 广告错误
         */
        void onAdError();
    }


}
