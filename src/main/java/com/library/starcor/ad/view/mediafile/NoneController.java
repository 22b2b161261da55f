/*
 * Plays an ad with no media: registered for the NONE type, it runs a SecondTimer for the media
 * file's duration, reporting load, start and resume at once and completion when the timer
 * finishes. Events pass through a StrictEventFilter made per loadAd.
 */
package com.library.starcor.ad.view.mediafile;

import com.library.starcor.ad.AdContext;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdMediaType;
import com.library.starcor.ad.listener.VideoLifeCallBack;
import com.library.starcor.ad.view.time.SecondTimer;
import com.library.starcor.ad.view.time.TimeListener;

public class NoneController implements IController {
    private SecondTimer timer;
    private IController.EventListener eventListener;

    public static void register() {
        IController.Factory.register(STCAdMediaType.NONE, new IController.Iface() {
            @Override
            public IController create() {
                return new NoneController();
            }
        });
    }

    @Override
    public void initView(MediaFilePlayer rootView, AdContext adContext) {
        timer = new SecondTimer();
        timer.setTimeListener(new TimeListener() {
            @Override
            public void time(long currentTime, long total) {
            }

            @Override
            public void finish(long currentTime, long total) {
                // Completion goes through the filter, which passes only one stop per start.
                eventListener.onStop(EventListener.STOP_CODE_COMPLETE, null);
            }
        });
    }

    @Override
    public void loadAd(STCAdInfoBean adInfo, STCAdInfoBean.Creative creative, int mediaFileIndex, DisplayConfig config, EventListener listener, VideoLifeCallBack videoLifeCallBack) {
        // A new filter per ad resets the start state, so this ad's onStartLoad is forwarded even
        // if the previous one never stopped.
        eventListener = new StrictEventFilter(listener);
        // playMediaFile has already checked that this duration is positive.
        timer.start(creative.mediaFiles.get(mediaFileIndex).duration);
        eventListener.onStartLoad();
        eventListener.onStart();
        eventListener.onResume();
    }

    @Override
    public void display(boolean isDisplay) {

    }

    @Override
    public void release() {
        timer.stop();
        // Release is reported as an error stop, but after completion the filter drops it, so a
        // finished ad yields one stop.
        eventListener.onStop(EventListener.STOP_CODE_ERROR, null);
    }

    @Override
    public void pause() {
        timer.pause();
        eventListener.onPause();
    }

    @Override
    public void play() {
        timer.resume();
        eventListener.onResume();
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
        return 0;
    }
}
