/*
 * Shows a playlist of 4k image items by handing the whole Playlist to UHDVideoFramePlayerV2, which
 * does its own sequencing and reports prepare, completion and error through a PlayerListener.
 * start() posts a task to Worker.M that creates the player bound to this view, adds a loading
 * message and a hidden ImageView, and attaches the view to the host container. init then registers
 * the listener and downloads every URL, and either download outcome starts playback from item 0.
 * Listener events go to the callback as JSON tagged with the player id, and close() removes the
 * view and stops the player once.
 */
package com.britenia.plugin.uhdimage;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenia.libs.player.PlayerListener;
import com.britenia.libs.player.decoder.IMediaPlayer;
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
import com.britenia.sunday.plugin.base.Toast;
import com.britenia.sunday.plugin.base.Worker;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class UHDVideoViewV2 extends FrameLayout implements ImagePlayer {
    private static final String TAG = "UHDVideoViewV2";

    private final String id;
    private final Playlist playlist;
    /**
     * Set once by close() through getAndSet; the download callbacks, playImage and the error
     * handler read it.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);
    private IPluginCallback callback;
    private TextView loadingText;
    private ImageView imageView;

    /**
     * Built inside start's posted task with this view as its argument; until then it is null, and
     * playImage only shows a failure toast.
     */
    private UHDVideoFramePlayerV2 framePlayer;

    public UHDVideoViewV2(Playlist playlist, String id) {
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
                    // The player is created before the child views and before the container
                    // attach, so init can register the listener on it at once.
                    framePlayer = new UHDVideoFramePlayerV2(this);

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
                    // getContainer throws AssertionError when the host app is not an
                    // IViewContainer.
                    getContainer().addView(this, bounds, zIndex);
                    Log.i(TAG, "add surface " + bounds);

                    init();
                }
        );
    }

    private void init() {
        // Item ids come from the player's current item rather than the playlist index, so the
        // events follow what the player is actually showing; a null item sends nothing.
        framePlayer.setPlayerListener(new PlayerListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                Playlist.PlayItem item = framePlayer.getCurrentItem();
                if (item != null) {
                    doCallback(item.getId(), "item-start");
                }
            }

            @Override
            public void onCompletion(IMediaPlayer mp) {
                Playlist.PlayItem item = framePlayer.getCurrentItem();
                if (item != null) {
                    doCallback(item.getId(), "item-end");
                }
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // The handler returns true in both branches, so a render error is always reported
                // back to the media player as handled.
                if (closed.get()) return true;
                Log.w(TAG, "render 4k image error, use bitmap mode.");
                Playlist.PlayItem item = framePlayer.getCurrentItem();
                if (item != null) {
                    // what and extra are formatted into the message; for example, what=1 and
                    // extra=-1004 give "error(1, -1004)".
                    doCallbackError(item.getId(), "error", String.format("error(%s, %s)", what, extra));
                }
                return true;
            }
        });
        innerStart();
    }

    /**
     * Sends a JSON object with event, id and error fields; with no callback or an empty id,
     * nothing is sent.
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
     * Same as doCallbackError without the error field; used for item-start and item-end.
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
        // Playback waits for the whole download. Success or failure both post back to this view,
        // reset the playlist to index 0 and start playing.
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
                                // "-" is non-empty, so this error passes the empty-id guard with
                                // no item id attached.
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
        // Hides the loading message once playback is first requested.
        loadingText.setVisibility(GONE);
        UHDVideoFramePlayerV2 player = framePlayer;
        if (player != null) {
            // The whole playlist is passed, with its index already reset to 0 by the download
            // callback; sequencing from here belongs to the player.
            player.play(playlist);
        } else {
            // With no player, a failure toast is shown after 100 ms and playback is not retried.
            Worker.M.postDelayed(
                    () -> {
                        Toast.makeText(MyPlugin.i().getHostContext(), "播放资源失败", 0).show();
                    },
                    100
            );
        }
    }

    @Override
    public void close() {
        // Only the first close() proceeds; removing the view and stopping the player run later on
        // Worker.M.
        if (closed.getAndSet(true)) return;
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

}
