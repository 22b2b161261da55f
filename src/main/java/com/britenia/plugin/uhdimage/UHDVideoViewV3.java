/*
 * Plays a playlist of images through a surface renderer, falling back to a bitmap view when
 * rendering fails. start builds a SurfaceView, a loading label and a hidden ImageView, adds this
 * view to the host container at the player rectangle and the uhdimage z-index, then creates a
 * UHDExoRenderer and downloads every playlist URL. Whether the download finishes or fails,
 * playback starts at index 0, and each item is rendered from its cache file. The renderer's start,
 * end and error callbacks report JSON events through the IPluginCallback and advance the playlist
 * via delayPlayNext. The closed flag turns every pending async step into a no-op once close has
 * run.
 */
package com.britenia.plugin.uhdimage;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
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

public class UHDVideoViewV3 extends FrameLayout implements ImagePlayer, UHDExoRenderer.RenderCallback {
    private static final String TAG = "UHDVideoViewV3";

    private final String id;
    private final Playlist playlist;

    private SurfaceView surfaceView;

    private UHDExoRenderer myRender;

    /**
     * Set once by close and checked at each asynchronous entry point (download callbacks,
     * playImage, onError), so work queued before close does nothing afterwards.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);

    private TextView loadingText;
    private ImageView imageView;

    private IPluginCallback callback;

    public UHDVideoViewV3(Playlist playlist, String id) {
        super(MyPlugin.i().getHostContext());
        this.setBackgroundColor(Color.BLACK);
        this.playlist = playlist;
        this.id = id;
    }

    @Override
    public void setCallback(IPluginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        // Views are added in order (surface, label, image), so the FrameLayout draws the image
        // above the label and the label above the surface. init runs last because the renderer
        // needs the surface that is created here.
        Worker.M.post(()->{
            surfaceView = new SurfaceView(getContext());
            surfaceView.setZOrderOnTop(false);
            // Keeps the surface under the window's own views, so the loading label and the
            // fallback image can still draw over the rendered frames.
            surfaceView.setZOrderMediaOverlay(true);
            addView(surfaceView, -1, -1);
            loadingText = new TextView(getContext());
            loadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27);
            loadingText.setTextColor(Color.WHITE);
            loadingText.setText("正在加载图片资源");
            loadingText.setGravity(Gravity.CENTER);
            addView(loadingText, -1, -1);
            imageView = new ImageView(getContext());
            addView(imageView, -1, -1);
            imageView.setVisibility(View.INVISIBLE);

            Rect rect = DeviceInfo.getPlayerContainerRect(getContext());
            int zIndex = ZIndexCalc.getZIndexByType(ZIndexCalc.TYPE_UHDIMAGE);
            // getContainer throws AssertionError when the host app is not an IViewContainer, so
            // start fails on such hosts.
            getContainer().addView(this, rect, zIndex);
            Log.i(TAG, "add surface " + rect);
            init();
        });
    }

    private void init() {
        // Registers this view as the RenderCallback, which routes item start, end and error into
        // onStart, onEnd and onError.
        myRender = new UHDExoRenderer(getContext(), surfaceView);
        myRender.addCallback(this);
        innerStart();
    }

    /**
     * Sends a payload such as {"event":"error","id":"-","error":"dowload-error"}. Nothing is sent
     * when no callback is set or the id is empty.
     */
    private void doCallbackError(String itemId, String event, String error) {
        if (callback != null && !TextUtils.isEmpty(itemId)) {
            JSONObject object = new JSONObject();
            try {
                object.put("event", event);
                object.put("id", itemId);
                object.put("error", error);
            } catch (JSONException ignored) {}
            callback.call(getPlayerId(), object.toString());
        }
    }

    private void doCallback(String itemId, String event) {
        if (callback != null && !TextUtils.isEmpty(itemId)) {
            JSONObject object = new JSONObject();
            try {
                object.put("event", event);
                object.put("id", itemId);
            } catch (JSONException ignored) {}
            callback.call(getPlayerId(), object.toString());
        }
    }

    private void innerStart() {
        if (closed.get()) return;

        // Every URL is fetched before the first item plays, so playImage can rely on cache files
        // rather than streaming.
        List<String> urls = playlist.getAllUrl(true);
        DownloadHelper.I.downloadAll(urls, new DownloadHelper.DownloadCallback() {
            @Override
            public void onStart() {
                Log.i(TAG, "Downloader.onStart()");
            }

            @Override
            public void onProgress(int current, int total, float percent) {
                Log.i(TAG, String.format("Downloader.onProgress(%s/%s, progress: %.02f%%)", current, total, percent));
            }

            @Override
            public void onError(String error, int code) {
                // Download callbacks may arrive after close. They also arrive off the view, so the
                // playback step is posted back to it.
                if (closed.get()) return;
                Log.e(TAG, String.format("Downloader.onError(%s) \n %s", code, error));
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The id "-" is a placeholder that gets past the empty-id check. Playback
                        // still starts, and any item whose file is missing is skipped by the
                        // two-second retry in playImage.
                        doCallbackError("-", "error", "dowload-error");
                        playlist.setCurrentIndex(0);
                        playImage();
                    }
                });
            }

            @Override
            public void onFinished() {
                if (closed.get()) return;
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

    private void playImage() {
        if (closed.get()) return;

        // Both are hidden before each item because the renderer draws on the surface below them.
        // The image view is shown again only by the bitmap fallback.
        loadingText.setVisibility(GONE);
        imageView.setVisibility(GONE);

        String url = playlist.getCurrentVideoUrl();

        // The item plays only from its local cache file. For example, a download that failed
        // leaves no file, and that item is skipped.
        CacheFile cacheFile = MediaCacheHelper.cachePath(url);
        if (cacheFile.exists()) {
            String playURL = cacheFile.toPlayUrl();
            // The playlist duration is in milliseconds, as the renderer takes it.
            long duration = playlist.getCurrentDuration();
            myRender.render(playlist.getCurrentType(), playURL, duration);
        } else {
            Log.e(TAG, "文件不存在" + cacheFile);
            // A missing file moves to the next item after 2000 ms rather than at once, which keeps
            // the loop from spinning when no cached file exists.
            Worker.M.postDelayed(delayPlayNext, 2000);
        }
    }

    /**
     * Shared advance step used by onEnd, the missing-file retry and the bitmap timer: it moves the
     * playlist forward and plays the new current item.
     */
    private Runnable delayPlayNext = new Runnable() {
        @Override
        public void run() {
            playlist.next();
            playImage();
        }
    };

    @Override
    public void close() {
        // getAndSet makes teardown run once, even when close is called again or from several
        // threads.
        if (closed.getAndSet(true)) return;
        Worker.M.post(()->{
            getContainer().removeView(this);
            if (myRender != null) {
                myRender.stop();
                myRender.release();
            }
            // Drops an advance still queued on this view so that no further item starts after
            // teardown.
            removeCallbacks(delayPlayNext);
        });
    }

    @Override
    public String getPlayerId() {
        return id;
    }

    public static IViewContainer getContainer() {
        IPluginEnv pluginEnv = MyPlugin.i().getPluginEnv();
        IPlugin pluginHostApp = pluginEnv.getPluginHostApp();
        if (pluginHostApp instanceof IViewContainer) {
            return (IViewContainer) pluginHostApp;
        }
        throw new AssertionError();
    }

    @Override
    public void onStart() {
        doCallback(playlist.getCurrentId(), "item-start");
    }

    @Override
    public void onEnd() {
        doCallback(playlist.getCurrentId(), "item-end");
        // Advances right after the renderer reports the end. The item's duration is expected to be
        // handled inside the renderer, which receives it in playImage.
        post(delayPlayNext);
    }

    @Override
    public void onError(int errorCode, String error) {
        if (closed.get()) return;
        Log.w(TAG, "render 4k image error, use bitmap mode.");
        doCallbackError(playlist.getCurrentId(), "error", String.format("error(%s, %s)", errorCode, error));
        // The fallback loads playlist.getCurrentUrl() rather than the cache path used by the
        // renderer, and it drives the next item with its own timer.
        renderInImageView(playlist.getCurrentUrl(), playlist.getCurrentDuration());
    }

    private void renderInImageView(String resPath, long duration) {
        Log.i(TAG, "render bitmap: " + resPath);
        if (imageView.getVisibility() != View.VISIBLE) {
            imageView.setVisibility(VISIBLE);
        }
        Glide.with(imageView)
                .load(resPath)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.RESOURCE))
                .into(imageView);

        // Any pending advance is cancelled first, so only one timer drives the next item. The
        // duration is in milliseconds.
        removeCallbacks(delayPlayNext);
        postDelayed(delayPlayNext, duration);
    }
}
