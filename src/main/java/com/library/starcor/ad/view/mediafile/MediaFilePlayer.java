/*
 * Hosts an ad's media as a FrameLayout, playing each media file through an IController picked by
 * media type. playMediaFile takes the controller from a per-type cache or creates it through
 * IController.Factory, sizes this view for the ad type, hides the previous controller, shows the
 * new one and calls loadAd. Playback is allowed only while both the caller's play flag and the
 * host's resume flag are true, and any change to either is pushed to the current controller. close
 * releases every cached controller.
 */
package com.library.starcor.ad.view.mediafile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.library.starcor.ad.AdContext;
import com.library.starcor.ad.External.STCAd;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdMediaType;
import com.library.starcor.ad.External.bean.STCAdType;
import com.library.starcor.ad.listener.SimpleVideoLifeCallBack;
import com.library.starcor.ad.listener.VideoLifeCallBack;
import com.library.starcor.ad.utils.ContextUtil;
import com.library.starcor.ad.utils.Tools;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaFilePlayer extends FrameLayout {
    private LayoutParams ownerLayoutPrams;
    /**
     * One controller per media type, reused across playMediaFile calls so initView runs once per
     * type until close empties the map.
     */
    private HashMap<STCAdMediaType, IController> controllerHashMap;
    private boolean isResume;
    private boolean isPlayCalled;
    private int curMediaFileWidth;
    private int curMediaFileHeight;
    /**
     * Never null: starts as the no-op controller so lifecycle and progress calls before the first
     * playMediaFile do nothing.
     */
    private IController curController = new EmptyController();
    /**
     * Empty callback used in place of null, so loadAd always receives a non-null
     * VideoLifeCallBack.
     */
    private VideoLifeCallBack videoLifeCallBack = new SimpleVideoLifeCallBack() {
    };
    private IController.EventListener eventListener;
    private AdContext adContext;

    public MediaFilePlayer(Context context) {
        super(context);
        this.controllerHashMap = new HashMap<STCAdMediaType, IController>();

        // Both flags start true, so isCanPlay holds until pause or onPause is called.
        isResume = true;
        isPlayCalled = true;
    }

    public MediaFilePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.controllerHashMap = new HashMap<STCAdMediaType, IController>();

        isResume = true;
        isPlayCalled = true;
    }

    public MediaFilePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.controllerHashMap = new HashMap<STCAdMediaType, IController>();

        isResume = true;
        isPlayCalled = true;
    }

    public MediaFilePlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.controllerHashMap = new HashMap<STCAdMediaType, IController>();

        isResume = true;
        isPlayCalled = true;
    }

    public void setup(AdContext adContext) {
        this.adContext = adContext;
    }

    public void close() {
        Collection<IController> iterable = null;
        if (controllerHashMap != null) {
            iterable = controllerHashMap.values();
        }
        if (iterable != null) {
            Iterator<IController> iterator = iterable.iterator();
            // Removing through the values iterator drops each entry right after its controller is
            // released, leaving the cache empty.
            while (iterator != null && iterator.hasNext()) {
                iterator.next().release();
                iterator.remove();
            }
        }
        // With the no-op controller back, hasAdShow turns false, and the next playMediaFile
        // creates and initialises fresh controllers.
        this.curController = new EmptyController();
        removeAllViews();
    }

    public boolean isCanPlay() {
        return isPlayCalled && isResume;
    }

    public void pause() {
        setPlayCalled(false);
    }

    public void play() {
        setPlayCalled(true);
    }

    /**
     * The flag changes first, so the controller gets pause() before its own onPause().
     */
    public void onPause() {
        setResume(false);
        curController.onPause();
    }

    /**
     * Likewise play() comes before onResume(), but only if pause() has not been called on this
     * view.
     */
    public void onResume() {
        setResume(true);
        curController.onResume();
    }

    public void setVideoLifeCallBack(VideoLifeCallBack videoLifeCallBack) {
        if (videoLifeCallBack == null) {
            videoLifeCallBack = new SimpleVideoLifeCallBack() {
            };
        }
        this.videoLifeCallBack = videoLifeCallBack;
        // Only the current controller is told; other cached controllers get the field's value on
        // their next loadAd.
        curController.setVideoLifeCallBack(videoLifeCallBack);
    }

    public boolean hasAdShow() {
        return !(curController instanceof EmptyController);
    }

    public void setEventListener(IController.EventListener eventListener) {
        this.eventListener = eventListener;
    }

    private void setPlayCalled(boolean playCalled) {
        isPlayCalled = playCalled;
        syncControllerPlayState();
    }

    private void setResume(boolean resume) {
        isResume = resume;
        syncControllerPlayState();
    }

    /**
     * Runs on every flag change even when isCanPlay is unchanged, so a controller can get repeated
     * play or pause calls.
     */
    private void syncControllerPlayState() {
        if (isCanPlay()) {
            curController.play();
        } else {
            curController.pause();
        }
    }

    public void playMediaFile(STCAdInfoBean adInfo, STCAdInfoBean.Creative creative, final int mediaFileIndex) {
        // The index must be below the media file count and that file's duration above zero; either
        // failure throws before any controller or layout changes.
        if (mediaFileIndex >= creative.mediaFiles.size()) {
            throw new IllegalArgumentException("Out of mediaFiles bounds");
        }
        if (creative.mediaFiles.get(mediaFileIndex).duration <= 0L) {
            throw new AssertionError("assert media file duration > 0");
        }
        // Captured before the lookup so the shown controller can be hidden; when the media type is
        // unchanged it is the same object, getting display(false) then display(true).
        final IController oldController = curController;

        STCAdMediaType targetType = creative.mediaFiles.get(mediaFileIndex).mediaType;
        boolean isNewInstance = false;
        curController = controllerHashMap.get(targetType);
        if (curController == null) {
            // Factory returns null for an unregistered type; the no-op controller then stands in,
            // is not cached, and the caller is told by the exception, which AdPlayer reports as an
            // ad error.
            curController = IController.Factory.create(targetType);
            if (curController == null) {
                curController = new EmptyController();
                throw new IllegalStateException("no controller for media type " + targetType);
            } else {
                controllerHashMap.put(targetType, curController);
                isNewInstance = true;
            }
        }

        setPlayerLayoutParams(adInfo, creative.mediaFiles.get(mediaFileIndex));

        // Only a just-created controller gets initView, always before display and loadAd;
        // NoneController relies on this since its timer is made there.
        if (isNewInstance) {
            curController.initView(this, adContext);
        }
        oldController.display(false);
        curController.display(true);
        curController.loadAd(adInfo, creative, mediaFileIndex, getDisplayConfig(adInfo), eventListener, videoLifeCallBack);
    }

    private DisplayConfig getDisplayConfig(STCAdInfoBean adInfoBean) {
        // A null ad gives loadAd a null config.
        if (adInfoBean == null) {
            return null;
        }
        STCAdType adType = adInfoBean.adType;
        Map<STCAdType, DisplayConfig> configMap = STCAd.getInitData().getDisplayConfigMap();
        DisplayConfig config = new DisplayConfig();
        // Ad types without an entry get a fresh config with -1 dimensions; a mapped config is the
        // map's own object, not copied here, so the scale type below is stored in it.
        if (configMap.containsKey(adType)) {
            config = configMap.get(adType);
        }
        config.setScaleType(ImageView.ScaleType.FIT_XY);
        return config;
    }

    /**
     * Converts a design size via Tools, then lets the media file's size shrink but not exceed it;
     * a null file or non-positive result falls back to the converted size. If 1440 converts to
     * 960, a 640-wide file gets 640, a 1200-wide one 960 and a 0-wide one 960.
     */
    private void constrainedLayout(int designWidth, int designHeight, STCAdInfoBean.MediaFile mediaFile) {
        int standardWidth = Tools.getPercentWidthSize(designWidth, ContextUtil.getContext());
        int standardHeight = Tools.getPercentHeightSize(designHeight, ContextUtil.getContext());
        curMediaFileWidth = mediaFile != null ? Math.min(mediaFile.mediaWidth, standardWidth) : standardWidth;
        curMediaFileHeight = mediaFile != null ? Math.min(mediaFile.mediaHeight, standardHeight) : standardHeight;
        curMediaFileWidth = curMediaFileWidth > 0 ? curMediaFileWidth : standardWidth;
        curMediaFileHeight = curMediaFileHeight > 0 ? curMediaFileHeight : standardHeight;
    }

    private void setPlayerLayoutParams(STCAdInfoBean adInfoBean, STCAdInfoBean.MediaFile currentMediaFile) {
        // Ad types not matched below keep MATCH_PARENT, which getCurMediaFileWidth and
        // getCurMediaFileHeight then report instead of pixels.
        curMediaFileWidth = LayoutParams.MATCH_PARENT;
        curMediaFileHeight = LayoutParams.MATCH_PARENT;
        if (adInfoBean != null) {
            if (adInfoBean.adType == STCAdType.VIDEO_PAUSE_AD ||
                    adInfoBean.adType == STCAdType.BANNER_PLAY_EXIT) {
                constrainedLayout(1440, 780, currentMediaFile);
            }
            if (adInfoBean.adType == STCAdType.CHANNEL_CHANGE_AD) {
                constrainedLayout(450, 254, currentMediaFile);
            }
            if (adInfoBean.adType == STCAdType.BANNER_VOLUME) {
                constrainedLayout(390, 210, currentMediaFile);
            }
        }
        // Created once and reused, so each call overwrites width, height and gravity on the same
        // object.
        if (ownerLayoutPrams == null) {
            ownerLayoutPrams = new LayoutParams(curMediaFileWidth, curMediaFileHeight);
        }
        // Floating ads are limited to a 1920x970 design area and anchored bottom-centre with a
        // margin converted from 110; other types are centred.
        if (adInfoBean != null && adInfoBean.adType == STCAdType.VIDEO_FLOATING_AD) {
            constrainedLayout(1920, 970, currentMediaFile);
            ownerLayoutPrams.bottomMargin = Tools.getPercentHeightSize(110, ContextUtil.getContext());
            ownerLayoutPrams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        } else {
            ownerLayoutPrams.gravity = Gravity.CENTER;
        }
        // Set after any floating-ad constraint, so the sizes used when the params were first built
        // never survive.
        ownerLayoutPrams.width = curMediaFileWidth;
        ownerLayoutPrams.height = curMediaFileHeight;
        setLayoutParams(ownerLayoutPrams);
    }

    /**
     * After close or an unregistered media type the current controller is the no-op one, so this
     * returns 0.
     */
    public long getVideoProgress() {
        return curController.getVideoProgress();
    }

    public int getCurMediaFileHeight() {
        return curMediaFileHeight;
    }

    public int getCurMediaFileWidth() {
        return curMediaFileWidth;
    }
}
