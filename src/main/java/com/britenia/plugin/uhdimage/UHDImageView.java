/*
 * Shows a playlist of images through the GalleryCore hardware layer, inside a FrameLayout placed
 * in the host's view container. start attaches a SurfaceView and this layout, then sets up the
 * gallery core. Its callback reports init success (cmd 0), which starts a download of every
 * playlist URL, and decode results (cmd 1), which become "item-start" or "error" events. Once the
 * downloads finish, playImage shows the current cached file and schedules playNext after the
 * item's duration. playNext emits "item-end", advances the playlist and repeats.
 */
package com.britenia.plugin.uhdimage;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.hisilicon.higallery.core.GalleryCore;
import com.britenia.plugin.cache.CacheFile;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.download.DownloadHelper;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.plugin.wall.Playlist;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class UHDImageView extends FrameLayout implements ImagePlayer {

    private static final String TAG = "UHDImageView";
    /**
     * Shared cursor: playImage, playNext and the decode callback all read or move its current
     * index.
     */
    private final Playlist playlist;
    private final String id;

    private IPluginCallback callback;
    private GalleryCore mGalleryCore;
    /**
     * Reset on every init and set true only after the gallery core reports a successful init (cmd
     * 0 with result 1).
     */
    private boolean mIsInitDone = false;

    /**
     * Static, so the layer size chosen by one instance carries over to the next. initGalleryCore
     * overwrites it for formats 0, 1, 2 and 4, e.g. format 2 gives 3840x2160. Any other format
     * keeps the current values, which start at 4096x2160.
     */
    private static int VIDEO_LAYER_WIDTH = 4096;
    private static int VIDEO_LAYER_HEIGHT = 2160;

    /**
     * Set once by close. playImage, playNext and the download error and finish callbacks check it,
     * so nothing new is shown after close.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);


    public UHDImageView(Playlist playlist, String id) {
        super(MyPlugin.i().getHostContext());
        setBackgroundColor(Color.BLACK);
        this.playlist = playlist;
        this.id = id;
    }

    @Override
    public void setCallback(IPluginCallback callback) {
        this.callback = callback;
    }

    /**
     * All view work is posted to the Worker.M handler. The SurfaceView uses a transparent format
     * and media-overlay ordering, and this layout is added to the host container at the player
     * rect with the "uhdimage" z-index. Any Throwable from initGalleryCore is passed to
     * doCallbackError.
     */
    @Override
    public void start() {
        Worker.M.post(() -> {
            SurfaceView surfaceView = new SurfaceView(getContext());
            surfaceView.setZOrderOnTop(false);
            surfaceView.setZOrderMediaOverlay(true); // 高于 MediaPlayer 的图层
            SurfaceHolder holder = surfaceView.getHolder();
            holder.setFormat(PixelFormat.TRANSPARENT);
            addView(surfaceView);
            Rect playerContainerRect = DeviceInfo.getPlayerContainerRect(getContext());
            int typeIndex = ZIndexCalc.getZIndexByType("uhdimage");
            getContainer().addView(this, playerContainerRect, typeIndex);

            try {
                initGalleryCore();
            } catch (Throwable e) {
                doCallbackError("", "error", "init gallery core error");
            }
        });
    }

    /**
     * Deinits any earlier gallery core first, so repeated calls do not leave two initialized. If
     * getGallery returns null, no callback is registered, so no cmd 0 arrives and playback never
     * starts.
     */
    private void initGalleryCore() {
        if (mGalleryCore != null) {
            mGalleryCore.deinit();
        }
        mIsInitDone = false;
        Looper mainLooper = Looper.getMainLooper();
        mGalleryCore = GalleryCore.getGallery(mainLooper, getContext());
        if (mGalleryCore != null) {
            // 开启PQ
            mGalleryCore.enablePQ(true);

            //初始化时获取视频图层宽高
            int type = mGalleryCore.getFormat();
            if (type == 0) {
                VIDEO_LAYER_WIDTH = 1280;
                VIDEO_LAYER_HEIGHT = 720;
            } else if (1 == type) {
                VIDEO_LAYER_WIDTH = 1920;
                VIDEO_LAYER_HEIGHT = 1080;
            } else if (2 == type) {
                VIDEO_LAYER_WIDTH = 3840;
                VIDEO_LAYER_HEIGHT = 2160;
            } else if (4 == type) {
                VIDEO_LAYER_WIDTH = 7680;
                VIDEO_LAYER_HEIGHT = 4320;
            }
            mGalleryCore.init(VIDEO_LAYER_WIDTH, VIDEO_LAYER_HEIGHT);
            // 图片切换动画参数。
            mGalleryCore.setAnimationType(GalleryCore.AnimType.ANIM_NONE, 1000);

            mGalleryCore.setCallbackWithUrl(new GalleryCore.CallbackWithUrl() {
                @Override
                public void onReceiveCMDWithUrl(int cmd, Parcel replyParcel) {
                    // Rewinds the reply so the first int read is the status word; 1 counts as
                    // success, and only the init branch consults it.
                    replyParcel.setDataPosition(0);
                    boolean result = replyParcel.readInt() == 1;
                    if (cmd == 0) { // 初始化完成
                        if (result) {
                            // 后续展示图片操作请在result为true的情况下进行，否则可能无法显示。
                            mIsInitDone = true;
                            // 修改状态，可以View图片。
                            innerStart();
                        }
                    } else if (cmd == 1) { // 解码结果
                        // Decode status 2 (logged as out of memory), 1 and 3 are sent as "error"
                        // with the code as the message; any other value sends "item-start" for the
                        // current item.
                        int decode = mGalleryCore.getDecode();
                        switch (decode) {
                            case 2:
                                Log.e(TAG, "内存不足");
                                doCallbackError(UHDImageView.this.playlist.getCurrentId(), "error", String.valueOf(decode));
                                break;
                            case 1:
                            case 3:
                                Log.e(TAG, "解码失败" + 1);
                                doCallbackError(UHDImageView.this.playlist.getCurrentId(), "error", String.valueOf(decode));
                                break;
                            default:
                                doCallback(UHDImageView.this.playlist.getCurrentId(), "item-start");
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds {"event","id","error"} and sends it under this player's id; nothing is sent without a
     * callback or with a null or empty item id.
     */
    private void doCallbackError(String id, String event, String message) {
        if (callback != null && !TextUtils.isEmpty(id)) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("event", event);
                jo.put("id", id);
                jo.put("error", message);
            } catch (JSONException e) {
                // ignore
            }
            callback.call(getPlayerId(), jo.toString());
        }
    }

    /**
     * Same as doCallbackError, without the error field.
     */
    private void doCallback(String id, String event) {
        if (callback != null && !TextUtils.isEmpty(id)) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("event", event);
                jo.put("id", id);
            } catch (JSONException e) {
                // ignore
            }
            callback.call(getPlayerId(), jo.toString());
        }
    }

    /**
     * Downloads every playlist URL before showing anything, so the first image appears only after
     * onFinished. A download failure is reported with item id "-".
     */
    private void innerStart() {
        if (closed.get()) {
            return;
        }
        List<String> allUrl = playlist.getAllUrl();
        DownloadHelper.I.downloadAll(allUrl, new DownloadHelper.DownloadCallback() {
            @Override
            public void onStart() {
                Log.i(TAG, "Downloader.onStart()");
            }

            @Override
            public void onProgress(int ok, int size, float totalProgress) {
                Log.i(TAG, String.format("Downloader.onProgress(%s/%s, progress: %.02f%%)", ok, size, totalProgress));
            }

            @Override
            public void onError(String message, int errorCode) {
                if (closed.get()) {
                    return;
                }
                Log.e(TAG, String.format("Downloader.onError(%s) \n %s", errorCode, message));
                doCallbackError("-", "error", "dowload-error");
            }

            @Override
            public void onFinished() {
                if (closed.get()) {
                    return;
                }
                // View.post runs the index reset and the first image on the UI thread, starting at
                // item 0.
                post(new Runnable() {
                    @Override
                    public void run() {
                        playlist.setCurrentIndex(0);
                        playImage();
                    }
                });
            }
        });
    }

    /**
     * Shows only files already in the media cache; a missing file skips to the next item after
     * 3000 ms.
     */
    private void playImage() {
        if (closed.get()) {
            return;
        }
        String currentUrl = playlist.getCurrentUrl();
        CacheFile cachePath = MediaCacheHelper.cachePath(currentUrl);
        if (cachePath.exists()) {
            String urlStr = cachePath.toPlayUrl();
            if (urlStr != null && urlStr.startsWith("file://")) {
                urlStr = urlStr.substring(7);
            }
            mGalleryCore.viewImage(urlStr);
            Log.i(TAG, "view image " + urlStr);
            // The playlist duration is already in milliseconds.
            long delay = playlist.getCurrentDuration();
            Handler m = Worker.M;
            // Removing the callback first keeps a single pending playNext, even when playImage is
            // entered again.
            m.removeCallbacks(playNext);
            m.postDelayed(playNext, delay);
            Log.i(TAG, "set timer " + delay);
        } else {
            Log.e(TAG, "文件不存在" + cachePath);
            // This retry is not cancelled by close, but playImage returns at once when closed is
            // set.
            Worker.M.postDelayed(() -> {
                playlist.next();
                playImage();
            }, 3000L);
        }
    }

    /**
     * Fires after the current item's duration: it reports "item-end" for that item, then advances
     * the playlist and shows the next item.
     */
    private Runnable playNext = new Runnable() {
        @Override
        public void run() {
            if (closed.get()) {
                return;
            }
            doCallback(playlist.getCurrentId(), "item-end");
            playlist.next();
            playImage();
        }
    };

    /**
     * getAndSet turns repeat calls into no-ops. The timer is cancelled at once, while the view
     * removal and gallery deinit are posted to Worker.M, behind any start work already queued
     * there.
     */
    @Override
    public void close() {
        if (closed.getAndSet(true)) {
            return;
        }
        Handler m = Worker.M;
        m.removeCallbacks(playNext);
        m.post(() -> {
            getContainer().removeView(this);
            if (mGalleryCore != null) {
                mGalleryCore.deinit();
            }
        });
    }


    @Override
    public String getPlayerId() {
        return id;
    }

    /**
     * The host app must implement IViewContainer; otherwise an AssertionError is thrown inside the
     * posted work of start or close.
     */
    public static IViewContainer getContainer() {
        IPluginEnv pluginEnv = MyPlugin.i().getPluginEnv();
        IPlugin pluginHostApp = pluginEnv.getPluginHostApp();
        if (pluginHostApp instanceof IViewContainer) {
            return (IViewContainer) pluginHostApp;
        }
        throw new AssertionError();
    }


    /**
     * Names for getFormat codes. initGalleryCore has no branch for 3 (TYPE_NORMAL_4k), so that
     * code keeps the previous layer size.
     */
    final static int TYPE_NORMAL_k = 0;
    final static int TYPE_NORMAL_2k = 1;
    final static int TYPE_NORMAL_S4k = 2;
    final static int TYPE_NORMAL_4k = 3;
    final static int TYPE_NORMAL_8k = 4;
}
