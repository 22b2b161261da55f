/*
 * Keeps one shared coordinator for channel-change ads. It decides whether a new presenter should
 * sit in front of an ad that is still playing or replace it, supplies a fallback bitmap read from
 * the app assets, and delays ad requests through a Handler. creatChannelChageAdPresent must run
 * before loadAdAndPlay, because the delayed task calls curPresenter, which is only assigned there.
 * The bitmap, both presenter references and the pending task are shared by every caller of
 * getInstance.
 */
package com.library.starcor.ad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.ViewGroup;

import com.library.starcor.ad.External.bean.STCAdType;
import com.library.starcor.ad.listener.ProgressGetCB;
import com.library.starcor.ad.provider.loader.AdRequest;
import com.library.starcor.ad.utils.AdUIConfig;
import com.library.starcor.xul.utils.ParseUtils;

import java.io.IOException;

public class ChannelChangeAdCenter {

    private static ChannelChangeAdCenter instance;

    /**
     * Created in the constructor with no Looper argument, so it is bound to the thread that first
     * calls getInstance, and posted runs happen on that thread.
     */
    private Handler mHandler;

    /**
     * Fallback image passed to each presenter that does not overlap a playing ad;
     * setChannelDefaultImg recycles the old bitmap when it is replaced.
     */
    private Bitmap mChannelDefaultBitmap;

    /**
     * playPresenter is the presenter whose ad may still be on screen; curPresenter is the one most
     * recently returned, and it receives the next delayed request.
     */
    private ChannelChangeAdPresenter playPresenter;
    private ChannelChangeAdPresenter curPresenter;


    private ChannelChangeAdCenter() {
        mHandler = new Handler();
    }

    public static ChannelChangeAdCenter getInstance() {
        if (instance == null) {
            instance = new ChannelChangeAdCenter();
        }
        return instance;
    }

    /**
     * 创建 换台广告presenter
     */
    public ChannelChangeAdPresenter creatChannelChageAdPresent(ViewGroup container, InfoViewFactory factory, ProgressGetCB progressGetCB) {
        addLocalChannelDefaultImg(container.getContext());
        // If the presenter handed out last time has started playing, it becomes the one to
        // protect, so the next presenter is linked to it.
        if (curPresenter != null && curPresenter.isPlaying()) {
            playPresenter = curPresenter;
        }
        // Example: channel A's ad is playing and the user switches to B; B's presenter gets A's as
        // lastPresenter and the container is left as is, so A's ad stays visible until B's request
        // resolves. Otherwise the container is cleared and a fresh presenter shows the default
        // image.
        if (playPresenter != null && playPresenter.isPlaying()) {
            curPresenter = new ChannelChangeAdPresenter(container, factory, progressGetCB, playPresenter);
        } else {
            container.removeAllViews();
            playPresenter = new ChannelChangeAdPresenter(container, factory, progressGetCB, null);
            curPresenter = playPresenter;
            playPresenter.setDefaultImg(mChannelDefaultBitmap);
            curPresenter.showDefaultImg();
        }
        return curPresenter;
    }

    /**
     * 如果广告下发没有动图，默认读本地的
     */
    private void addLocalChannelDefaultImg(Context context) {
        // Decodes the asset only when no bitmap is held or the held one was recycled, so repeated
        // calls reuse one bitmap. On IOException the old reference stays and only a stack trace is
        // printed.
        if (this.mChannelDefaultBitmap == null || this.mChannelDefaultBitmap.isRecycled()) {
            try {
                setChannelDefaultImg(BitmapFactory.decodeStream(context.getAssets().open("images/ad/channel_ad_default.png")));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setChannelDefaultImg(Bitmap mChannelDefaultBitmap) {
        // Passing the bitmap already held does nothing; without this check it would be recycled
        // just before being stored.
        if (this.mChannelDefaultBitmap == mChannelDefaultBitmap) {
            return;
        }
        if (this.mChannelDefaultBitmap != null && ! this.mChannelDefaultBitmap.isRecycled()) {
            this.mChannelDefaultBitmap.recycle();
        }
        this.mChannelDefaultBitmap = mChannelDefaultBitmap;
    }

    public void loadAdAndPlay(final AdRequest request) {
        // The delay comes from the config key, with 500 ms given as the default to tryParseLong.
        long timeDelay = ParseUtils.tryParseLong(AdUIConfig.getConfigValue("channel_ad_delay_time"), 500);
        // Dropping every pending callback means only the last switch in a burst sends a request.
        // For example, three switches 200 ms apart with a 500 ms delay give one request, 500 ms
        // after the third.
        mHandler.removeCallbacksAndMessages(null);
        // 快速秒换台，不最求及时效，超过一定的时间再发送广告请求
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // curPresenter is read when the task runs, not when it is posted, so the request
                // goes to the presenter created last.
                curPresenter.loadAdAndPlay(request, STCAdType.CHANNEL_CHANGE_AD.getValue());
            }
        }, timeDelay);
    }
}
