/*
 * Implements every IController method as a no-op, so MediaFilePlayer can keep it as the current
 * controller before any ad plays, after close, and when no controller exists for a media type;
 * hasAdShow tells it apart by its class.
 */
package com.library.starcor.ad.view.mediafile;

import com.library.starcor.ad.AdContext;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.listener.VideoLifeCallBack;

public class EmptyController implements IController {

    @Override
    public void initView(MediaFilePlayer rootView, AdContext adContext) {

    }

    @Override
    public void loadAd(STCAdInfoBean adInfo, STCAdInfoBean.Creative creative, int mediaFileIndex, DisplayConfig config, EventListener listener, VideoLifeCallBack videoLifeCallBack) {

    }

    @Override
    public void display(boolean isDisplay) {

    }

    @Override
    public void release() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void play() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void setVideoLifeCallBack(VideoLifeCallBack videoLifeCallBack) {

    }

    @Override
    public long getVideoProgress() {
        // Zero is what MediaFilePlayer.getVideoProgress reports while this controller is current.
        return 0;
    }
}
