/*
 * Runs channel-change ads on top of the SPP presenter, working with the previous channel's
 * presenter given in the constructor. While a request is pending it can show a placeholder image,
 * either the cached channel-change image or the bitmap from setDefaultImg. The placeholder is
 * removed when an ad starts, when the request fails, or when the result is dropped because the
 * previous ad still plays. A close with any reason other than 4 cancels this presenter, so a later
 * loadAdAndPlay returns at once. Callers set the default image before showDefaultImg, then call
 * loadAdAndPlay.
 */
package com.library.starcor.ad.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.library.starcor.ad.External.STCAdConfig;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdType;
import com.library.starcor.ad.cache.ImageCacheHelper;
import com.library.starcor.ad.cache.ImageCacheMode;
import com.library.starcor.ad.listener.ProgressGetCB;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.provider.FailReason;
import com.library.starcor.ad.provider.loader.AdRequest;
import com.library.starcor.ad.utils.Action2;

import java.util.Arrays;
import java.util.List;

public class ChannelChangeAdPresenter extends SPPAdPresenter {

    public static final String TAG = ChannelChangeAdPresenter.class.getSimpleName();

    /**
     * Presenter of the prior channel whose ad may still be on screen; null when the center found
     * nothing playing.
     */
    private ChannelChangeAdPresenter lastPresenter;
    /**
     * Set by _close for reasons other than 4 and never cleared, so once set this presenter cannot
     * request ads again.
     */
    private boolean isCancle;

    private Bitmap mChannelDefaultBitmap;

    private ImageView mDefaultImageView;

    /**
     * True while mDefaultImageView is in the container, so removeDefaultImg removes it only once.
     */
    private boolean mAddDefaultIv;

    public ChannelChangeAdPresenter(ViewGroup parentView, InfoViewFactory factory, ProgressGetCB progressGetCB, ChannelChangeAdPresenter lastPresenter) {
        super(parentView, factory, progressGetCB);
        this.lastPresenter = lastPresenter;
    }

    @Override
    public void loadAdAndPlay(AdRequest request, String... adGroupIds) {
        STCAdLog.d(TAG + " loadAdAndPlay() called with adGroupIds = [" + Arrays.toString(adGroupIds) + "]");

        if (isCancle) {
            STCAdLog.d(TAG + " loadAdAndPlay() is cancle");
            return;
        }
        adContext.getDataManager().requestAds(request, new Action2<List<STCAdInfoBean>, FailReason>() {
            @Override
            public void call(List<STCAdInfoBean> stcAdInfoBean, FailReason failReason) {
                onAdResult(stcAdInfoBean, failReason);
            }

            /**
             * 加载广告
             */
            public void onAdResult(List<STCAdInfoBean> stcAdInfoBeanList, FailReason failReason) {
                // On failure the error is reported with code 1. If the previous channel's ad is
                // still playing, it is closed at once with reason 1 instead of being left over the
                // new channel.
                if (failReason != null) {
                    STCAdLog.d(TAG + " loadAdAndPlay failed");
                    adListener.onAdError(adAction, 1);
                    if (lastPresenter != null && lastPresenter.isPlaying()) { // 换台广告请求失败，立刻释放上一次的广告
                        STCAdLog.d(TAG + " ad is playing, so release cur play ad");
                        lastPresenter._close(1);
                        removeDefaultImg();
                    }
                } else {
                    // On success while the previous ad plays, the new ads are dropped and onAdLoad
                    // is not fired; the previous ad keeps playing and only the placeholder goes.
                    if (lastPresenter != null && lastPresenter.isPlaying()) {
                        STCAdLog.d(TAG + " ad is playing, so ignore cur request ad");
                        removeDefaultImg();
                        return;
                    }
                    adListener.onAdLoad(adAction);
                    playAds(stcAdInfoBeanList);
                }
            }
        }, adGroupIds);
    }

    public void showDefaultImg() {
        // The placeholder appears only when cache use is enabled and no previous ad is playing,
        // since a playing ad already covers the screen.
        if (STCAdConfig.CHANNEL_AD_USE_CACHE && (lastPresenter == null || !lastPresenter.isPlaying())) {
            STCAdLog.d(TAG + " show default ad ");
            mDefaultImageView = new ImageView(container.getContext());

            container.addView(mDefaultImageView);
            // 修改 parms
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mDefaultImageView.getLayoutParams();
            params.gravity = Gravity.CENTER;
            ImageCacheMode cacheMode = ImageCacheHelper.getInstance().getCacheMode(STCAdType.CHANNEL_CHANGE_AD.getValue());
            mDefaultImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // A cached channel-change entry wins and is sized to its cached width and height. A
            // "gif" type shows its drawable, and any other type shows its bitmap if that is not
            // recycled. Without a cache entry the setDefaultImg bitmap is stretched by FIT_XY to
            // the default size from addView.
            if (cacheMode != null) {
                String cacheType = cacheMode.getType();
                mDefaultImageView.getLayoutParams().width = cacheMode.getWidth();
                mDefaultImageView.getLayoutParams().height = cacheMode.getHeight();
                if (TextUtils.equals("gif", cacheType)) {
                    Drawable gifDrawable = cacheMode.getGif();
                    if (gifDrawable != null) {
                        mDefaultImageView.setImageDrawable(gifDrawable);
                    }
                } else {
                    Bitmap cacheBit = cacheMode.getBitmap();
                    if (cacheBit != null && ! cacheBit.isRecycled()) {
                        mDefaultImageView.setImageBitmap(cacheBit);
                        STCAdLog.i(TAG + " cache bitmap is not null");
                    }
                }
            } else {
                if (mChannelDefaultBitmap != null && ! mChannelDefaultBitmap.isRecycled()) {
                    mDefaultImageView.setImageBitmap(mChannelDefaultBitmap);
                    STCAdLog.i(TAG + " cache bitmap is null");
                }
            }
            // Set even when no image was assigned, so removeDefaultImg still takes the empty view
            // out.
            mAddDefaultIv = true;
        }
    }

    public void setDefaultImg(Bitmap tmpChannelDefaultBitmap) {
        // Passing the same reference does nothing; otherwise the bitmap would be recycled and then
        // stored.
        if (tmpChannelDefaultBitmap == mChannelDefaultBitmap) {
            return;
        }
        if (mChannelDefaultBitmap != null && ! mChannelDefaultBitmap.isRecycled()) {
            mChannelDefaultBitmap.recycle();
        }
        mChannelDefaultBitmap = tmpChannelDefaultBitmap;
    }

    @Override
    protected void adStartPlay() {
        super.adStartPlay();
        // Removing the placeholder when playback starts keeps it from covering the ad.
        removeDefaultImg();
    }

    @Override
    protected void _close(int reason) {
        super._close(reason);
        // Reason 4 leaves the placeholder and the cancel flag alone. Any other reason, such as 1
        // from a newer presenter's failed request, also blocks further requests from this
        // presenter.
        if (reason != 4) {
            removeDefaultImg();
            // 取消本次广告
            isCancle = true;
        }
    }

    private void removeDefaultImg() {
        // Checks the config flag as well as mAddDefaultIv, matching the guard in showDefaultImg.
        if (STCAdConfig.CHANNEL_AD_USE_CACHE && mAddDefaultIv) {
            container.removeView(mDefaultImageView);
            mAddDefaultIv = false;
        }

    }


}
