package com.library.starcor.ad.view.mediafile;

import com.library.starcor.ad.AdContext;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdMediaType;
import com.library.starcor.ad.listener.VideoLifeCallBack;

import java.util.HashMap;
import java.util.Map;

public interface IController {

    interface Iface {
        IController create();
    }

    /**
     * Callbacks a controller reports playback through; onStop carries one of the STOP_CODE values.
     */
    interface EventListener {
        int STOP_CODE_RELEASE = 0;
        int STOP_CODE_ERROR = 1;
        int STOP_CODE_COMPLETE = 2;

        /**
         * start load media file
         */
        void onStartLoad();

        /**
         * start play
         */
        void onStart();

        /**
         * pause
         */
        void onPause();

        /**
         * resume play
         */
        void onResume();

        /**
         * @param play  play time
         * @param total total time
         */
        void onTimerUpdate(long play, long total);

        /**
         * @param code one of {@link #STOP_CODE_COMPLETE}, {@link #STOP_CODE_ERROR}, {@link #STOP_CODE_RELEASE}
         */
        void onStop(int code, Exception error);
    }

    /**
     * creates controllers by media type
     */
    class Factory {
        /**
         * One factory per media type; a later register for the same type replaces the earlier one.
         */
        private static final Map<STCAdMediaType, Iface> controllerIfaceMap = new HashMap<STCAdMediaType, Iface>();

        static {
            MediaControllerRegistrarOne.register();
            NoneController.register();
            MediaControllerRegistrarTwo.register();
            MediaControllerRegistrarThree.register();
        }

        public static void register(STCAdMediaType type, Iface iface) {
            controllerIfaceMap.put(type, iface);
        }

        /**
         * Returns null for a type nobody registered; callers must handle that.
         */
        public static IController create(STCAdMediaType type) {
            Iface iface = controllerIfaceMap.get(type);
            return iface == null ? null : iface.create();
        }
    }

    /**
     * root view init
     */
    void initView(MediaFilePlayer rootView, AdContext adContext);

    /**
     * load media file
     */
    void loadAd(STCAdInfoBean adInfo, STCAdInfoBean.Creative creative, int mediaFileIndex, DisplayConfig config, EventListener listener, VideoLifeCallBack videoLifeCallBack);

    /**
     * display view or not
     */
    void display(boolean isDisplay);

    /**
     * release player
     */
    void release();

    /**
     * pause player
     */
    void pause();

    /**
     * start player
     */
    void play();

    /**
     * host resumed
     */
    void onResume();

    /**
     * host paused
     */
    void onPause();

    /**
     * set callback
     *
     * @param videoLifeCallBack callback
     */
    void setVideoLifeCallBack(VideoLifeCallBack videoLifeCallBack);

    /**
     * media file load exception
     */
    class Img404Exception extends Exception {
    }

    /**
     * video 400 error exception
     */
    class VideoReport400Exception extends Exception {
    }

    /**
     * @return video progress
     */
    long getVideoProgress();
}
