/*
 * Shows a volume overlay on top of the app window that pairs a volume indicator with an
 * advertisement for the volume banner slot. A lazily created singleton builds the ad container,
 * list player, ad context and overlay window parameters once. loadAdAndPlay attaches the overlay,
 * puts up a fallback image, requests ad data and passes any result to playAds. volumeBarOperator
 * changes the music stream on each key press and restarts a five-second timer that detaches the
 * overlay and closes the player. Player events go to the current AdListener along with the shared
 * adAction, and close cancels loading, stops playback and drops the handler.
 */
package com.library.starcor.ad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.library.starcor.ad.AdContext;
import com.library.starcor.ad.External.STCAdConfig;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdType;
import com.library.starcor.ad.cache.ImageCacheHelper;
import com.library.starcor.ad.cache.ImageCacheMode;
import com.library.starcor.ad.listener.AdListener;
import com.library.starcor.ad.listener.STCAdAction;
import com.library.starcor.ad.listener.SimpleAdListener;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.provider.FailReason;
import com.library.starcor.ad.provider.loader.AdRequest;
import com.library.starcor.ad.utils.Action2;
import com.library.starcor.ad.utils.AdUIConfig;
import com.library.starcor.ad.utils.ContextUtil;
import com.library.starcor.ad.utils.Tools;
import com.library.starcor.xul.utils.XulUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * 通过loadAdAndPlay 将广告数据拿到，然后执行展示和播放
 * <p>
 * 只允许处理一个代码位广告: volume
 */

public class VolumeAdPresenter implements Presenter {
    private static final String TAG = VolumeAdPresenter.class.getSimpleName();
    /**
     * Created on the first getInstance call with no locking, so every caller must use the same
     * thread.
     */
    private static VolumeAdPresenter instance;

    private AdContext adContext;

    /**
     * A no-op listener, so callbacks can be fired without null checks; setAdListener puts back the
     * same kind of listener when it is given null.
     */
    private AdListener adListener = new SimpleAdListener() {
    };

    /**
     * Replaced in initAdContainer by the "volume_position" config value; it picks the container
     * gravity here and the bar style in VolumeView.
     */
    private String volumePos = "center"; // 音量条位置

    private Context mContext;

    private FrameLayout adFrameLayout; // 广告播放器容器

    private BPAdListPlayer adListPlayer; // 广告播放器
    private WindowManager mWindowManager;    //窗口管理者
    private WindowManager.LayoutParams mParams;

    /**
     * Holds the level saved when the mute key silences the stream; the next mute press restores
     * it.
     */
    private int lastVolumeValue = 0; // 上一个音量值

    /**
     * Set to true by loadAdAndPlay and cleared by removieVolumeView; isDisplay reports it.
     */
    private boolean volumeDisplay; // 音量条是否正在显示
    private boolean showVolumeUI = true; // 是否显示音量UI

    /**
     * Design-unit offsets read from config; -1 means unset, and the container then falls back to
     * placement by volumePos.
     */
    private int x = -1;
    private int y = -1;

    private VolumeView volumeView; // 自定义音量条view

    /**
     * close sets this to null and volumeBarOperator recreates it, so the hide timer can be armed
     * again after a close.
     */
    private Handler mHandler = new Handler();
    /**
     * Fires 5 s after the last volume key; closes with reason 2, while playAds, init and close use
     * reason 1.
     */
    private Runnable hideViewRunnable = new Runnable() {
        @Override
        public void run() {
            removieVolumeView();
            _close(2);
        }
    };

    private ImageView mDefaultImageView;
    /**
     * Tracks whether mDefaultImageView is currently inside adFrameLayout, so it is removed only
     * once, either when media starts or when the overlay goes away.
     */
    private boolean mAddDefaultIv;
    private Bitmap mVolumeDefaultBitmap;

    private STCAdAction adAction = new STCAdAction();
    private AudioManager am;

    /**
     * Order matters: initAdContainer creates adFrameLayout, which the AdContext needs; init
     * attaches listeners to adListPlayer, so the player must exist first; initWindow prepares
     * mParams and mWindowManager for loadAdAndPlay.
     */
    private VolumeAdPresenter() {
        mContext = ContextUtil.getContext();
        decodeDefaultBitmap();
        initAdContainer();
        adContext = new AdContext(STCAdType.BANNER_VOLUME, adFrameLayout);
        // The player is given the Activity that Tools.scanForActivity resolves from mContext.
        adListPlayer = (BPAdListPlayer) AdPlayerFactory.create(Tools.scanForActivity(mContext), AdPlayerFactory.Type.BP_LIST, null);
        init();
        initWindow();
    }

    public static VolumeAdPresenter getInstance() {
        if (instance == null) {
            instance = new VolumeAdPresenter();
        }
        return instance;
    }

    /**
     * 加载广告并且播放
     *
     * @param adGroupIds 广告组id
     */
    public void loadAdAndPlay(AdRequest request, final String... adGroupIds) {
        // The placeholder is added to the frame before the frame is shown, so it is visible while
        // data loads.
        initDefaultImg();
        volumeDisplay = true;
        // The frame and the overlay window are attached on every call and are only detached by
        // removieVolumeView, so calls must alternate with a removal; Android throws when a view
        // that already has a parent is added again.
        volumeView.addView(adFrameLayout);
        volumeView.setShowVolumeUI(showVolumeUI);
        volumeView.initImageView();
        mWindowManager.addView(volumeView, mParams);
        STCAdLog.d(TAG + " loadAdAndPlay() called with: adGroupIds = [" + Arrays.toString(adGroupIds) + "]");
        // On failure it reports onAdError code 1 and nothing plays; on success it reports onAdLoad
        // and then passes the list to playAds.
        adContext.getDataManager().loadAd(request, new Action2<List<STCAdInfoBean>, FailReason>() {
            @Override
            public void call(List<STCAdInfoBean> stcAdInfoBeans, FailReason failReason) {
                onDataLoaded(stcAdInfoBeans, failReason);
            }

            public void onDataLoaded(List<STCAdInfoBean> stcAdInfoBeans, FailReason failReason) {
                if (failReason != null) {
                    adListener.onAdError(adAction, 1);
                    return;
                }
                adListener.onAdLoad(adAction);
                playAds(stcAdInfoBeans);
            }
        }, adGroupIds);
    }

    /**
     * 播放广告
     * 关闭现有的流程
     *
     * @param adInfoBeans 广告数据
     */
    public void playAds(List<STCAdInfoBean> adInfoBeans) {
        // Stops any earlier list first; this fires onAdClose(1) only if that list was still
        // loading or playing.
        _close(1);
        try {
            // A null or empty list lands in the catch, which reports onAdError code 2; in debug
            // builds the exception is rethrown, otherwise it is only logged.
            if (adInfoBeans == null || adInfoBeans.isEmpty()) {
                throw new IllegalArgumentException("adInfoBeans must not empty or null");
            }
            // removieVolumeView removes the player from the frame again, so this addView does not
            // find it already attached.
            adFrameLayout.addView(adListPlayer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            adListPlayer.setup(null, adContext);
            adListPlayer.playAds(adInfoBeans);
        } catch (Exception e) {
            adListener.onAdError(adAction, 2);
            if (STCAdConfig.isDeBug()) {
                throw e;
            } else {
                STCAdLog.e(TAG, "playAds e:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置广告回调监听器
     *
     * @param listener 广告监听器
     */
    public void setAdListener(AdListener listener) {
        adListener = listener == null ? new SimpleAdListener() {
        } : listener;
    }

    /*获取音量展示状态*/
    public boolean isDisplay() {
        return volumeDisplay;
    }

    public void setShowVolumeUI(boolean showVolumeUI) {
        this.showVolumeUI = showVolumeUI;
    }

    /*音量条操作*/
    public void volumeBarOperator(KeyEvent keyEvent) {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // Clears every pending callback, so repeated presses keep pushing the hide back to 5000 ms
        // after the last press. The timer is armed even when showVolumeUI is false, so the overlay
        // still hides in that case.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(hideViewRunnable, 5000);
        if (!showVolumeUI) {
            return;
        }

        int value = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The step is one tenth of the maximum with a floor of 1: max 15 gives 1, max 100 gives
        // 10, and max 7 gives 0, which is raised to 1.
        int dlt = calculationVolumeDlt(max);
        Log.i(TAG, "volumeBarOperator start:" + value + " max " + max);
        int code = keyEvent.getKeyCode();
        if (code == KeyEvent.KEYCODE_VOLUME_DOWN) {
            value -= dlt;
        }
        if (code == KeyEvent.KEYCODE_VOLUME_UP) {
            am.setStreamMute(AudioManager.STREAM_MUSIC, false);
            value += dlt;
        }
        // A toggle: a level above 0 is saved and set to 0; at 0 the saved level is restored, and
        // that stays 0 if the stream was never muted here.
        if (code == KeyEvent.KEYCODE_VOLUME_MUTE) {
            //静音
            if (value > 0) {
                lastVolumeValue = value;
                value = 0;
            } else {
                value = lastVolumeValue;
                am.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }

        // Flags 0 means the system volume UI is not shown, since this overlay replaces it.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        // Percentage with integer division, e.g. value 7 of max 15 gives 700/15 = 46; results
        // outside 0..100 are clamped by setProgress.
        volumeView.setProgress(value * 100 / max);
        Log.i(TAG, "volumeBarOperator: end " + value + " max " + max);

    }

    /*根据最大音量计算音量变化值*/
    private int calculationVolumeDlt(int max) {
        int v = max / 10;
        return v < 1 ? 1 : v;
    }

    @Override
    public void play() {
        adListPlayer.play();
    }

    @Override
    public void pause() {
        adListPlayer.pause();
    }

    @Override
    public void skip() {
        //do nothing
    }

    @Override
    public void close() {
        adContext.cancelLoadAd();
        _close(1);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        removieVolumeView();
    }

    @Override
    public void onResume() {
        adListPlayer.onResume();
    }

    @Override
    public void onPause() {
        adListPlayer.onPause();
    }

    @Override
    public SimpleAdPlayer getSimpleAdPlayer() {
        return adListPlayer;
    }

    /**
     * On IOException the default bitmap stays null, and initDefaultImg then leaves the image view
     * empty when no cache mode exists.
     */
    private void decodeDefaultBitmap() {
        InputStream is = null;
        try {
            is = mContext.getAssets().open("images/ad/volume_ad_default.png");
            setDefaultImg(BitmapFactory.decodeStream(is));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing the same reference returns early; any other value, including null, replaces the
     * stored default bitmap.
     */
    public void setDefaultImg(Bitmap defaultImg) {
        if (defaultImg == mVolumeDefaultBitmap) {
            return;
        }
        if (mVolumeDefaultBitmap != null && !mVolumeDefaultBitmap.isRecycled()) {
            mVolumeDefaultBitmap.isRecycled();
        }
        mVolumeDefaultBitmap = defaultImg;
    }

    /**
     * 设置默认图片
     */
    private void initDefaultImg() {
        // Runs only when VOLUME_AD_USE_CACHE is set. A cache mode for the volume slot gives the
        // size and either a GIF drawable or a bitmap. Without one, the asset bitmap is used, sized
        // from the "volume_default_width"/"volume_default_height" config when both are present.
        if (STCAdConfig.VOLUME_AD_USE_CACHE) {
            ImageCacheMode cacheMode = ImageCacheHelper.getInstance().getCacheMode(STCAdType.BANNER_VOLUME.getValue());
            mDefaultImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (cacheMode != null) {
                String type = cacheMode.getType();
                int w = cacheMode.getWidth();
                int h = cacheMode.getHeight();
                mDefaultImageView.setLayoutParams(new FrameLayout.LayoutParams(w, h));
                if (TextUtils.equals("gif", type)) {
                    Drawable drawable = cacheMode.getGif();
                    if (drawable != null) {
                        mDefaultImageView.setImageDrawable(drawable);
                    }
                } else {
                    Bitmap bitmap = cacheMode.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        mDefaultImageView.setImageBitmap(bitmap);
                        STCAdLog.i(TAG + " cache bitmap is not null");
                    }
                }
            } else {
                if (mVolumeDefaultBitmap != null) {
                    String w = AdUIConfig.getConfigValue("volume_default_width");
                    String h = AdUIConfig.getConfigValue("volume_default_height");
                    if (!TextUtils.isEmpty(w) && !TextUtils.isEmpty(h)) {
                        int wPx = XulUtils.parseInt(w);
                        int hPx = XulUtils.parseInt(h);
                        // The config values are in design units and are converted to pixels for
                        // the current screen.
                        wPx = Tools.getPercentWidthSize(wPx, ContextUtil.getContext());
                        hPx = Tools.getPercentHeightSize(hPx, ContextUtil.getContext());
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wPx, hPx);
                        mDefaultImageView.setLayoutParams(lp);
                    }
                    mDefaultImageView.setImageBitmap(mVolumeDefaultBitmap);
                    STCAdLog.i(TAG + " cache bitmap is null");
                }
            }
            adFrameLayout.addView(mDefaultImageView);
            // If no params were set earlier, addView has already assigned FrameLayout's default
            // ones, so there is always an object here to centre.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mDefaultImageView.getLayoutParams();
            params.gravity = Gravity.CENTER;
            mAddDefaultIv = true;
        }
    }

    /**
     * 关闭流程
     *
     * @param reason 关闭原因
     */
    private void _close(int reason) {
        if (adListPlayer.isAdListLoadingOrPlaying()) {
            adListener.onAdClose(adAction, reason);
            STCAdLog.d(TAG + " adListener callback: onAdClose " + reason);
        }
        adListPlayer.close();
    }

    private void init() {
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Runs while adListener is still the default no-op, so this first close reports nothing to
        // a caller.
        _close(1);
        // Maps player events to listener calls: list start becomes onAdShow, media start removes
        // the placeholder and then calls onAdStart, errors are reported as code 2, and the click
        // result is returned to the player.
        adListPlayer.setEventListener(new SimpleAdListPlayer.EventListener() {
            @Override
            public void onAdListStart() {
                adListener.onAdShow(adAction);
            }

            @Override
            public void onAdListComplete() {
                // do nothing
            }

            @Override
            public void onAdListLeftBtnClick() {
                // do nothing
            }

            @Override
            public void onAdListRightBtnClick() {
                // do nothing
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
                if (STCAdConfig.VOLUME_AD_USE_CACHE && mAddDefaultIv) {
                    adFrameLayout.removeView(mDefaultImageView);
                    mAddDefaultIv = false;
                }
                adListener.onAdStart(adAction);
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
                STCAdLog.d(TAG + " onAdError errorCode:2");
                adListener.onAdError(adAction, 2);
            }

            @Override
            public boolean onAdClick(String adBar) {
                return adListener.onAdClick(adAction, adBar);
            }

            @Override
            public void updateTimer(long current, long total) {

            }

        });
    }

    /*设置播放窗口*/
    private void initWindow() {
        mParams = new WindowManager.LayoutParams();
        // NOT_FOCUSABLE keeps key events in the app window, which must forward them to
        // volumeBarOperator. NOT_TOUCH_MODAL lets touches outside the overlay pass through.
        mParams.flags = mParams.flags | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams.format = PixelFormat.RGBA_8888;
        // The default WindowManager.LayoutParams size is MATCH_PARENT, so the overlay covers the
        // screen, and the container is placed inside it by its own gravity and margins.
        mParams.type = WindowManager.LayoutParams.TYPE_TOAST;  //优先权，高于APP的优先权
        mParams.alpha = 1.0f;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 初始化广告容器view
     */
    private void initAdContainer() {
        // Builds a 390x210 design-unit container. When both x and y are at least 0 they become
        // top-left margins; otherwise the position keyword picks a gravity with a 50-unit border,
        // and "bottom" and "right" share the bottom-right corner.
        volumePos = AdUIConfig.getConfigValue("volume_position");
        String _x = AdUIConfig.getConfigValue("volume_position_x");
        x = XulUtils.parseIntOrDefault(_x, -1);
        _x = AdUIConfig.getConfigValue("volume_position_y");
        y = XulUtils.parseIntOrDefault(_x, -1);

        volumeView = new VolumeView(mContext, volumePos);
        adFrameLayout = new FrameLayout(mContext);
        mDefaultImageView = new ImageView(mContext);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Tools.getPercentWidthSize(390, mContext), Tools.getPercentHeightSize(210, mContext));
        // x y 大于等于0 时 自定义定位
        if (x >= 0 && y >= 0) {
            int xt = Tools.getPercentWidthSize(x, mContext);
            int yt = Tools.getPercentHeightSize(y, mContext);
            layoutParams.setMargins(xt, yt, 0, 0);
        } else {
            int border = Tools.getPercentHeightSize(50, mContext);

            switch (volumePos) {
                case "center":
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                    layoutParams.topMargin = border;
                    break;
                case "top":
                    layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                    layoutParams.rightMargin = border;
                    layoutParams.topMargin = border;
                    break;
                case "bottom":
                case "right":
                    layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    layoutParams.rightMargin = border;
                    layoutParams.bottomMargin = border;
                    break;
                default:
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                    layoutParams.topMargin = border;
            }
        }
        adFrameLayout.setLayoutParams(layoutParams);
    }

    /**
     * 移除VolumeView
     */
    private void removieVolumeView() {
        // 异常终结
        try {
            if (STCAdConfig.VOLUME_AD_USE_CACHE && mAddDefaultIv) {
                adFrameLayout.removeView(mDefaultImageView);
                mAddDefaultIv = false;
            }
            adFrameLayout.removeView(adListPlayer);
            volumeView.removeView(adFrameLayout);
            mWindowManager.removeView(volumeView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        volumeDisplay = false;
    }
}
