/*
 * Plays a list of advertisement creatives, video or image, in the root view one after another
 * until the list runs out. play starts from the list fetched during the previous play, which is
 * held in a static field shared by all instances, and fetches a fresh list for the next call. The
 * very first play therefore has nothing to show and finishes at once. playNext resets the views
 * and hands each item to innerPlay, whose video listener, image callbacks and image timer call
 * playNext again to advance. Impressions and errors go to the ad's tracking URLs, and the stopped
 * flag turns late callbacks into no-ops.
 */
package com.britenia.plugin.playlist;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.library.starcor.ad.External.STCAd;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdMediaType;
import com.library.starcor.ad.External.bean.UserInfo;
import com.library.starcor.ad.External.bean.VideoInfo;
import com.library.starcor.ad.provider.FailReason;
import com.library.starcor.ad.report.ReportErrorCode;
import com.library.starcor.ad.utils.Action;
import com.library.starcor.ad.utils.Action2;
import com.britenia.plugin.image.player.view.ViewSwitcher;
import com.britenia.plugin.mp2.ExoVideoView;
import com.britenia.plugin.mp2.IMediaPlayer;
import com.britenia.plugin.mp2.PlayerListener;
import com.britenia.plugin.mp2.SysVideoView;
import com.britenia.plugin.mp2.VodView;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.playlist.model.AdSourceItem;
import com.britenia.plugin.playlist.model.SourceItem;
import com.britenia.plugin.playlist.model.TypeSourceItems;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.Formatter;
import com.britenia.sunday.plugin.base.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class AdPlayer extends BasePlayer {
    private static final String TAG = "AdPlayer";
    /**
     * Replaced by loadAd's callback when a fetch answers and set to null when a fetch begins. play
     * reads it before starting that fetch.
     */
    private static TypeSourceItems lastAdSource = null;

    public AdPlayer(FrameLayout rootView) {
        super(rootView);
    }

    /**
     * Set by stop and cleared by play. Callbacks check it so that a video, image or timer event
     * arriving after stop does not advance playback.
     */
    private AtomicBoolean stopped = new AtomicBoolean();
    private VodView vodView;
    private TimedTask timedTask;
    private ViewSwitcher imageView;

    /**
     * The list currently being played; playNext takes its items in order.
     */
    private TypeSourceItems sources;

    @Override
    public void play(TypeSourceItems sources) {
        stopped.set(false);
        initVodPlayer();
        initImagePlayer();

        // 先播放上次获取到的广告，同时拉取新的广告供下次播放
        this.sources = lastAdSource;
        // Playback uses the list copied just above. loadAd clears lastAdSource as it starts, so
        // reading it afterwards would give null.
        playNext();

        // The argument's own items are not played; loadAd only reads the first item's
        // configuration. The fetched ads are converted and stored for the next play.
        loadAd(sources, new ValueCallback<List<STCAdInfoBean>>() {
            @Override
            public void onReceiveValue(List<STCAdInfoBean> value) {
                TypeSourceItems adSources = new TypeSourceItems("adpos");
                List<SourceItem> arr = convert(value);
                for (SourceItem item : arr) {
                    adSources.addItem(item);
                }
                lastAdSource = adSources;
            }
        });
    }

    /**
     * Clears the previous item before taking the next one: it hides the image view, cancels the
     * timer and stops the video, so only one item is active at a time. With no list at all the
     * player finishes immediately.
     */
    private void playNext() {
        if (sources == null) {
            Log.i(TAG, "no ad content.");
            onFinished();
            return;
        }
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        if (timedTask != null) {
            timedTask.cancel();
        }
        if (vodView != null) {
            vodView.stop();
        }
        final SourceItem item = sources.next();
        innerPlay(item);
    }

    @Override
    protected void stop() {
        // getAndSet makes the teardown run once, so a second call returns at once. The views are
        // removed and set to null so that a later play builds new ones through the init methods.
        if (stopped.getAndSet(true)) {
            return;
        }
        if (vodView != null) {
            vodView.stop();
            vodView.setPlayerListener(null);
            removePlayView(vodView);
            vodView = null;
        }
        if (timedTask != null) {
            timedTask.cancel();
        }
        if (imageView != null) {
            removePlayView(imageView);
            imageView = null;
        }
    }

    /**
     * Chooses by media type. A video plays until its listener reports completion or error, and an
     * image is shown for the item's duration by a TimedTask. A null item ends the sequence. An
     * item that is not an AdSourceItem, or has another media type, is reported with -1 and
     * skipped.
     */
    protected void innerPlay(final SourceItem item) {
        if (item == null) {
            onFinished();
        } else if (item instanceof AdSourceItem) {
            STCAdInfoBean.MediaFile mediaFile = ((AdSourceItem) item).getMediaFile();
            if (mediaFile.mediaType == STCAdMediaType.Video) {
                vodView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                vodView.setPlayerListener(getListener(item));
                vodView.setFillMode(item.getFillMode());
                vodView.setVideoPath(item.getUrl());
                vodView.start();
                // For videos the duration is only logged; the player's own completion ends the
                // item.
                long d = (long) (item.getDuration() * 1000);
                Log.i(TAG, "duration " + d);
                onItemStart(item);
                doImpressionReport(item);
            } else if (mediaFile.mediaType == STCAdMediaType.Image) {
                vodView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                String url = item.getUrl();
                Uri uri = Uri.parse(url);

                // The load times out after 5000 ms. A failure counts as an item error and skips
                // ahead, while success draws the image and calls onShow. Both callbacks do nothing
                // once stopped.
                Glide
                        .with(getContext().getApplicationContext())
                        .load(uri)
                        .timeout(5000)
                        .into(new CustomViewTarget<ViewSwitcher, Drawable>(imageView) {
                            @Override
                            protected void onResourceCleared(Drawable placeholder) {
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                if (stopped.get()) return;

                                onItemError(item.getId(), "load failed.");
                                // -2 matches neither 2001 nor 2005 in doErrorReport, so it is
                                // reported as error code 400.
                                doErrorReport(item, -2, -1);
                                if (timedTask != null) {
                                    timedTask.cancel();
                                }
                                playNext();
                            }

                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                if (stopped.get()) return;

                                Log.i(TAG, "onResourceReady");
                                imageView.setImageDrawable(resource, item.getFillMode());
                                onShow(item.getId());
                            }
                        });
                // The timer starts when the load is requested, not when the image arrives, so a
                // slow load shortens the time the image is visible.
                if (timedTask != null) {
                    timedTask.cancel();
                }
                timedTask = new TimedTask() {
                    @Override
                    public void run() {
                        onItemEnd(item);
                        playNext();
                    }
                };
                // getDuration is in seconds. For example, 15.5 gives 15500 ms before the timer
                // calls onItemEnd and playNext.
                long d = (long) (item.getDuration() * 1000);
                timedTask.delay(d);
                Log.i(TAG, "duration " + d);
                onItemStart(item);
                doImpressionReport(item);
            } else {
                doErrorReport(item, -1, -1);
                playNext();
            }
        } else {
            doErrorReport(item, -1, -1);
            playNext();
        }
    }

    /**
     * An existing ViewSwitcher is reused, and each child it switches between is a plain ImageView.
     */
    private void initImagePlayer() {
        if (imageView != null) return;
        imageView = new ViewSwitcher(getContext());
        imageView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return new ImageView(getContext());
            }
        });
        addPlayView(imageView);
    }

    /**
     * A nonzero cached rotatedegree selects useSurface 1. The cached app.feature.exoplayer flag,
     * which defaults to Utils.forceExoPlayer(), chooses ExoVideoView over SysVideoView.
     */
    private void initVodPlayer() {
        if (vodView != null) return;
        int useSurface = 0;
        if (Utils.getCacheInt("rotatedegree", 0) != 0) {
            useSurface = 1;
        }
        boolean enableExoPlayer = Utils.getCacheBoolean("app.feature.exoplayer", Utils.forceExoPlayer());
        if (enableExoPlayer) {
            vodView = new ExoVideoView(getContext(), useSurface);
        } else {
            vodView = new SysVideoView(getContext(), useSurface);
        }
        addPlayView(vodView);
    }

    /**
     * Each video item gets its own listener, so completion and error are handled against that
     * item.
     */
    private PlayerListener getListener(final SourceItem item) {
        return new PlayerListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (stopped.get()) return;

                onItemEnd(item);
                playNext();
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                if (stopped.get()) return true;

                // The error goes both to the player's callback and to the ad's error URLs, and
                // then playback moves on.
                onItemError(item.getId(), String.format("(%s, %s)", what, extra));
                doErrorReport(item, what, extra);
                playNext();
                return true;
            }

            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    // onShow fires 20 ms after the first video frame is rendered, not when
                    // playback starts.
                    postDelay(new Runnable() {
                        @Override
                        public void run() {
                            onShow(item.getId());
                        }
                    }, 20);
                }
                return super.onInfo(mp, what, extra);
            }
        };
    }

    /**
     * Sends the bean's impression URLs each time an item starts. Items that are not ads, or have
     * no impression URLs, are skipped, and the result map is only logged.
     */
    private void doImpressionReport(SourceItem item) {
        if (item == null || !(item instanceof AdSourceItem)) {
            return;
        }
        STCAdInfoBean bean = ((AdSourceItem) item).getBean();
        if (bean.impressionUrls == null || bean.impressionUrls.isEmpty()) {
            return;
        }

        STCAd.report(bean.impressionUrls, new Action<HashMap<String, FailReason>>() {
            @Override
            public void call(HashMap<String, FailReason> stringFailReasonHashMap) {
                Log.i(TAG, String.format("impressionReport %s", stringFailReasonHashMap));
            }
        });
    }

    private void doErrorReport(SourceItem item, int what, int ex) {
        if (item == null || !(item instanceof AdSourceItem)) {
            return;
        }

        // Player error 2005 becomes 405 and 2001 becomes 401. Every other value, including the -1
        // and -2 used by this class, becomes 400.
        String errorCode = "400";
        switch (what) {
            case 2005:
                errorCode = "405";
                break;
            case 2001:
                errorCode = "401";
                break;
        }
        String errorExtMsg = String.format("[%s, %s]", what, ex);

        STCAdInfoBean bean = ((AdSourceItem) item).getBean();
        String playAssetUri = Uri.encode(item.getUrl());
        List<String> errorUrls = bean.errorUrls;
        if (errorUrls == null || errorUrls.isEmpty()) {
            return;
        }

        List<String> urls = new ArrayList<>();

        // Each template URL has its macros filled in both URL-encoded (%5BNAME%5D) and bracket
        // ([NAME]) form. For example, with what 2001 a template containing code=[ERRORCODE]
        // becomes code=401. A new cache buster (the first 8 characters of a random id) and a
        // millisecond timestamp are made per URL, and the content playhead is always 0.
        for (String url : errorUrls) {
            String CACHEBUSTING = Utils.randomId().substring(0, 8);
            String TIMESTAMP = "" + System.currentTimeMillis();
            // The description joins the service's text for the code with the raw values, for
            // example <text>/[2001, -1], and is then URL-encoded.
            String ERRORDESC = Uri.encode(ReportErrorCode.getReportDesc(errorCode) + "/" + errorExtMsg);

            url = url.replace("%5BERRORCODE%5D", errorCode);
            url = url.replace("%5BERRORDESC%5D", ERRORDESC);
            url = url.replace("%5BASSETURI%5D", playAssetUri);
            url = url.replace("%5BCONTENTPLAYHEAD%5D", "0");
            url = url.replace("%5BTIMESTAMP%5D", TIMESTAMP);
            url = url.replace("%5BCACHEBUSTING%5D", CACHEBUSTING);

            url = url.replace("[ERRORCODE]", errorCode);
            url = url.replace("[ERRORDESC]", ERRORDESC);
            url = url.replace("[ASSETURI]", playAssetUri);
            url = url.replace("[CONTENTPLAYHEAD]", "0");
            url = url.replace("[TIMESTAMP]", TIMESTAMP);
            url = url.replace("[CACHEBUSTING]", CACHEBUSTING);
            urls.add(url);
        }

        STCAd.report(urls, new Action<HashMap<String, FailReason>>() {
            @Override
            public void call(HashMap<String, FailReason> stringFailReasonHashMap) {
                Log.i(TAG, String.format("doErrorReport %s", stringFailReasonHashMap));
            }
        });
    }

    /**
     * Protected hook that only logs here.
     */
    protected void onItemStart(SourceItem item) {
        Log.i(TAG, "onItemStart " + item.getUrl());
    }

    protected void onItemEnd(SourceItem item) {
        Log.i(TAG, "onItemEnd " + item.getUrl());
    }

    /**
     * Matches the type name also given to the cached list in play.
     */
    @Override
    public boolean canplay(String type) {
        return "adpos".equals(type);
    }

    /**
     * Clears the cached list, then reads the ad position configuration from the first source
     * item's extra rawData JSON. If rawData is missing or cannot be parsed, or the current time is
     * outside the configured window, it stops here without fetching. The callback then never runs
     * and the next play finds no ads.
     */
    private void loadAd(TypeSourceItems sources, final ValueCallback<List<STCAdInfoBean>> callback) {
        Log.i(TAG, "start load ad info.");
        lastAdSource = null;
        String tag = null;
        if (sources.itemSize() > 0) {
            SourceItem sourceItem = sources.get(0);
            JSONObject json = sourceItem.getExtra();
            if (json != null) {
                String adData = json.optString("rawData");
                JSONObject jData = null;
                try {
                    jData = new JSONObject(adData);
                } catch (JSONException e) {
                }
                if (jData == null) {
                    Log.w(TAG, "error adpos config " + json);
                    return;
                }
                long startTime = jData.optLong("startTime", -1);
                long endTime = jData.optLong("endTime", -1);
                tag = jData.optString("tag");
                long now = System.currentTimeMillis();
                // The window applies only when both bounds are positive. For example, startTime
                // 1000 and endTime 2000 with now 3000 fails because endTime < now, while a
                // startTime of -1 disables the check.
                if (startTime > 0 && endTime > 0 && (endTime < now || startTime > now)) {
                    Log.i(TAG, String.format("ad pos time range not valid, range[%s, %s]", Formatter.formatTime(startTime), Formatter.formatTime(endTime)));
                    return;
                }
            }
        }

        VideoInfo videoInfo = new VideoInfo(false, false, 100);
        String userId = CacheHelper.getCacheString(MyPlugin.i().getHostContext(), "UserId", "");
        UserInfo userInfo = new UserInfo(userId);
        // Without a configured tag, the default zlzp-group-id tag is requested.
        if (TextUtils.isEmpty(tag)) {
            tag = "zlzp-group-id";
        }

        STCAd.fetchAdData(new String[]{tag}, videoInfo, userInfo, new Action2<List<STCAdInfoBean>, FailReason>() {
            @Override
            public void call(List<STCAdInfoBean> stcAdInfoBeans, FailReason failReason) {
                // A fetch failure or a null result is passed on as an empty list, so the callback
                // always receives a non-null list.
                if (failReason != null) {
                    // 获取一些和错误相关的信息。
                    Log.e(TAG, String.format("ad fetch error %s, %s", failReason.getErrorCode(), failReason.getType()), failReason.getCause());
                    callback.onReceiveValue(new ArrayList<STCAdInfoBean>());
                    return;
                }
                if (stcAdInfoBeans == null) {
                    Log.i(TAG, "get ad info success. stcAdInfoBeans is null ");
                    callback.onReceiveValue(new ArrayList<STCAdInfoBean>());
                } else {
                    Log.i(TAG, "get ad info success. AdInfoBean size is " + stcAdInfoBeans.size());
                    callback.onReceiveValue(stcAdInfoBeans);
                }
            }
        });
    }

    /**
     * Flattens beans, their creatives and each creative's media files into one AdSourceItem per
     * media file, keeping their order. For example, two beans with one creative of three files
     * each give six items. An empty input returns an empty list.
     */
    private List<SourceItem> convert(List<STCAdInfoBean> value) {
        List<SourceItem> items = new ArrayList<>();
        if (value.isEmpty()) {
            return items;
        }
        for (STCAdInfoBean bean : value) {
            List<STCAdInfoBean.Creative> creatives = bean.creatives;
            for (STCAdInfoBean.Creative creative : creatives) {
                List<STCAdInfoBean.MediaFile> mediaFiles = creative.mediaFiles;
                for (STCAdInfoBean.MediaFile file : mediaFiles) {
                    SourceItem sourceItem = new AdSourceItem(file, creative, bean);
                    items.add(sourceItem);
                }
            }
        }
        return items;
    }

}
