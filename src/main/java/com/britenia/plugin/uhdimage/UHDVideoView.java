/*
 * Plays a playlist of cached video items as full-screen images through a surface-backed frame
 * player, and falls back to drawing a bitmap with Glide in an ImageView. start() builds the child
 * views inside a task posted to Worker.M and attaches this view to the host container. Then init
 * creates the frame player and innerStart downloads every playlist URL. When the download finishes
 * or fails, playback starts from index 0. From there, playImage shows the current item and
 * schedules playNext after the item's duration; playNext reports item-end and advances. Events
 * reach the callback as JSON tagged with the player id, and the closed flag makes the asynchronous
 * steps return early after close().
 */
package com.britenia.plugin.uhdimage;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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

public class UHDVideoView extends FrameLayout implements ImagePlayer {
    private static final String TAG = "UHDVideoView";

    private final String id;
    private final Playlist playlist;
    /**
     * Set once by close() through getAndSet; the timer, download, surface and render-error
     * callbacks read it so that nothing touches the playlist or views after close.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);
    private IPluginCallback callback;
    private TextView loadingText;
    private ImageView imageView;
    /**
     * Timer task that playImage posts after each item's duration. It reports item-end only when a
     * frame player exists and is not paused, so no end event is sent in bitmap-only mode or while
     * the surface is gone.
     */
    private Runnable playNext = new Runnable() {
        @Override
        public void run() {
            if (closed.get()) return;
            if (framePlayer != null && !framePlayer.isPaused()) {
                doCallback(playlist.getCurrentId(), "item-end");
            }
            // Advancing and then calling playImage reposts this same task, which forms a
            // self-rescheduling loop that runs until close() removes it.
            playlist.next();
            playImage();
        }
    };

    /**
     * Created in init after the view is attached; while it is null, playImage renders the current
     * URL in the ImageView instead.
     */
    private UHDVideoFramePlayer framePlayer;

    public UHDVideoView(Playlist playlist, String id) {
        super(MyPlugin.i().getHostContext());

        this.setBackgroundColor(Color.BLACK);
        this.playlist = playlist;
        this.id = id;
    }
    @Override
    public void setCallback(IPluginCallback listener) {
        this.callback = listener;
    }

    @Override
    public void start() {
        Worker.M.post(
                () -> {
                    SurfaceView surfaceView = new SurfaceView(getContext());
                    // A media-overlay surface is drawn above other media surfaces but still behind
                    // the window, so the loading text and image view added later can cover it.
                    surfaceView.setZOrderOnTop(false);
                    surfaceView.setZOrderMediaOverlay(true);
                    final SurfaceHolder surfaceHolder = surfaceView.getHolder();
                    surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            Surface surface = holder.getSurface();
                            // When the surface is recreated after surfaceDestroyed, this hands the
                            // new Surface to the already existing player; init may already have
                            // run by the first creation, too.
                            if (framePlayer != null) {
                                framePlayer.updateSurface(surface);
                            }

                            Log.i(TAG, "surfaceCreated: " + surfaceView.getMeasuredWidth() + " x " + surfaceView.getMeasuredHeight());
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                            Log.i(TAG, "surfaceChanged: " + width + " x " + height);
                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            // After close, teardown of the surface is expected, so the player is
                            // not paused.
                            if (closed.get()) return;
                            if (framePlayer != null) {
                                // While paused, playNext and playImage skip the item-end and
                                // item-start events, although the timer keeps advancing the
                                // playlist.
                                framePlayer.pause();
                            }
                        }
                    });

                    // The child order is surface, loading text, then image view, so a visible
                    // bitmap fallback covers the video surface.
                    addView(surfaceView);

                    loadingText = new TextView(getContext());
                    loadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27);
                    loadingText.setTextColor(Color.WHITE);
                    loadingText.setText("正在加载图片资源");
                    loadingText.setGravity(Gravity.CENTER);
                    addView(loadingText, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                    imageView = new ImageView(getContext());
                    addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    imageView.setVisibility(INVISIBLE);
                    Rect bounds = DeviceInfo.getPlayerContainerRect(getContext());
                    int zIndex = ZIndexCalc.getZIndexByType("uhdimage");
                    // getContainer throws AssertionError if the host app is not an IViewContainer,
                    // so this fails before any playback starts.
                    getContainer().addView(this, bounds, zIndex);
                    Log.i(TAG, "add surface " + bounds);

                    // The holder's Surface is passed before surfaceCreated has necessarily fired;
                    // surfaceCreated later hands the player its current surface through
                    // updateSurface.
                    init(surfaceHolder.getSurface());
                }
        );
    }

    private void init(Surface surface) {
        framePlayer = new UHDVideoFramePlayer(surface);
        // On a render failure the current item switches to bitmap mode using its fallback URL; the
        // playNext timer already set still fires, so the playlist keeps advancing.
        framePlayer.setListener((item, err) -> {
            if (closed.get()) return;
            Log.w(TAG, "render 4k video image error, use bitmap mode.");
            renderInImageView(item.getFallbackUrl());
        });
        innerStart();
    }

    /**
     * Sends a JSON object with event, id and error fields; with no callback or an empty id,
     * nothing is sent. For example, ("-", "error", "dowload-error") passes the guard because "-"
     * is not empty.
     */
    private void doCallbackError(String id, String event, String error) {
        if (callback == null || TextUtils.isEmpty(id)) return;
        JSONObject j = new JSONObject();
        try {
            j.put("event", event);
            j.put("id", id);
            j.put("error", error);
        } catch (JSONException e) {
        }
        callback.call(getPlayerId(), j.toString());
    }

    /**
     * Same as doCallbackError without the error field; used for the item-start and item-end
     * events.
     */
    private void doCallback(String id, String event) {
        if (callback == null || TextUtils.isEmpty(id)) return;
        JSONObject j = new JSONObject();
        try {
            j.put("event", event);
            j.put("id", id);
        } catch (JSONException e) {
        }
        callback.call(getPlayerId(), j.toString());
    }

    private void innerStart() {
        if (closed.get()) return;
        List<String> urls = playlist.getAllUrl(true);
        // The whole playlist is downloaded before anything plays. Both outcomes post back to this
        // view and restart at index 0, so after a partial download, items that are still missing
        // are skipped by playImage.
        DownloadHelper.I.downloadAll(urls, new DownloadHelper.DownloadCallback() {
            @Override
            public void onStart() {
                Log.i(TAG, "Downloader.onStart()");
            }

            @Override
            public void onProgress(int index, int size, float progress) {
                Log.i(TAG, String.format("Downloader.onProgress(%s/%s, progress: %.02f%%)", index, size, progress));
            }

            @Override
            public void onError(String desc, int code) {
                if (closed.get()) return;
                Log.e(TAG, String.format("Downloader.onError(%s) \n %s", code, desc));
                post(
                        new Runnable() {
                            @Override
                            public void run() {
                                doCallbackError("-","error", "dowload-error");
                                // 下载中断, 从第一项开始播放
                                playlist.setCurrentIndex(0);
                                playImage();
                            }
                        }
                );
            }

            @Override
            public void onFinished() {
                if (closed.get()) return;
                post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // 下载的资源, 全部在本地之后, 直接播放
                                playlist.setCurrentIndex(0);
                                playImage();
                            }
                        }
                );
            }
        });
    }

    private void playImage() {
        if (closed.get()) return;
        // Hides the loading message the first time any item is shown.
        loadingText.setVisibility(GONE);
        String id = playlist.getCurrentId();
        String url = playlist.getCurrentVideoUrl();
        // Plays only from the local cache. A missing file skips ahead after 3000 ms without
        // setting the item timer; for example, with items A (missing) then B, B starts 3 s later.
        final CacheFile cacheFile = MediaCacheHelper.cachePath(url);
        if (!cacheFile.exists()) {
            // 文件不存在, 3秒后播放下一项
            Log.e(TAG, "文件不存在"+cacheFile);
            // This lambda does not check closed itself; the playImage it calls does.
            Worker.M.postDelayed(() -> {
                playlist.next();
                playImage();
            }, 3000);
            return;
        }
        String p = cacheFile.toPlayUrl();
        if (p != null && p.startsWith("file://")) {
            p = p.substring("file://".length());
        }
        if (framePlayer != null) {
            if (imageView != null) {
                imageView.setVisibility(INVISIBLE);
            }
            framePlayer.play(new UHDVideoFramePlayer.Item(id, p, playlist.getCurrentUrl()));
            if (!framePlayer.isPaused()) {
                doCallback(playlist.getCurrentId(), "item-start");
            }
        } else {
            Log.w(TAG, "framePlayer is null, render in bitmap.");
            // Bitmap mode loads the item's current URL, not the cached path p.
            p = playlist.getCurrentUrl();
            renderInImageView(p);
        }
        Log.i(TAG, "view image "+p);
        // postDelayed takes milliseconds, so the item's duration is used as a millisecond delay.
        long interval = playlist.getCurrentDuration();
        Handler handler = Worker.M;
        // Removing before posting keeps at most one pending playNext, even when playImage is also
        // reached from the download callbacks or the missing-file retry.
        handler.removeCallbacks(playNext);
        handler.postDelayed(playNext, interval);
        Log.i(TAG, "set timer "+interval);
    }

    @Override
    public void close() {
        // getAndSet returns the previous value, so only the first close() does the cleanup.
        if (closed.getAndSet(true)) return;
        // The timer is cancelled at once; removal from the container and stopping the player run
        // later on Worker.M.
        Worker.M.removeCallbacks(playNext);
        Worker.M.post(() -> {
            getContainer().removeView(this);
            if (framePlayer != null) {
                framePlayer.stop();
            }
        });
    }

    @Override
    public String getPlayerId() {
        return id;
    }

    /**
     * Requires the plugin host app to implement IViewContainer; otherwise throws AssertionError.
     */
    public static IViewContainer getContainer() {
        IPluginEnv env = MyPlugin.i().getPluginEnv();
        IPlugin host = env.getPluginHostApp();
        if (host instanceof IViewContainer) {
            return (IViewContainer) host;
        }
        throw new AssertionError();
    }

    private void renderInImageView(String path) {
        // imageView is null until start's task has built it, and in that case the call does
        // nothing.
        if (imageView != null) {
            Log.i(TAG, "render bitmap: " + path);
            if (imageView.getVisibility() != VISIBLE) {
                imageView.setVisibility(VISIBLE);
            }
            // DiskCacheStrategy.RESOURCE stores the decoded, transformed image in Glide's disk
            // cache rather than the source data.
            Glide.with(imageView)
                    .load(path)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.RESOURCE))
                    .into(imageView);
        }
    }

}
