/*
 * Drives the leading device of a synchronized wall. start builds a black root view holding video,
 * image, web and placeholder renders, then downloads every playlist file while showing progress
 * text. When the download finishes, a SyncMaster for the playlist group is obtained and playback
 * starts at the first item. For each item a render is chosen by type, SyncMaster is told to open
 * that index, and a short poll waits until the local render and the remote side are both ready.
 * After that, play is sent to the group, the render starts, and the position is sent every two
 * seconds. End or error advances the playlist and repeats.
 */
package com.britenia.plugin.wall;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.britenia.plugin.cache.CacheFile;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.download.DownloadHelper;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.plugin.wall.sync.SyncMaster;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.NetTools;
import com.britenia.sunday.plugin.base.Worker;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MasterPlayer extends SyncPlayerBase {
    private static final String TAG = "MasterPlayer";
    private FrameLayout root;
    private SyncMaster syncMaster;
    private WebRender webRender;
    private VideoRender videoRender;
    private ImageRender imageRender;
    private RenderBase currentRender;
    private EmptyRender emptyRender;
    private String debugTextInfo;
    /**
     * getAndSet on this flag lets only the first start call build the player.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set by close; queued callbacks check it so nothing starts playing after the player is
     * released.
     */
    private AtomicBoolean released = new AtomicBoolean(false);

    public MasterPlayer(Playlist playlist, String playerId) {
        super(playlist, playerId);
    }

    private void initMaster() {
        root = new SyncPlayContainer(mContext);
        root.setBackgroundColor(0xff000000);
        videoRender = new VideoRender(root);
        imageRender = new ImageRender(root);
        webRender = new WebRender(root, callback);
        emptyRender = new EmptyRender(root);
        Rect rect = DeviceInfo.getPlayerContainerRect(mContext);
        // The root is placed in the area reported by DeviceInfo, at the z-index looked up for the
        // "sceenwall" type.
        getContainer().addView(root, rect, ZIndexCalc.getZIndexByType("sceenwall"));
        buildDownloadInfo(root);
        // Playback always begins with the first item once the download finishes.
        playlist.setCurrentIndex(0);
        if (playlist.isDebug()) {
            setDebugInfoView(true);
        } else {
            setDebugInfoView(false);
        }
        DownloadHelper downloader = DownloadHelper.I;
        // Stops any download already running on the shared DownloadHelper before queuing this
        // playlist's URLs.
        downloader.stop();
        downloader.downloadAll(playlist.getAllUrl(), new DownloadHelper.DownloadCallback() {
            @Override
            public void onStart() {
                Log.i(TAG, "Downloader.onStart()");
                downloadInfo.post(() -> downloadInfo.setText("准备素材..."));
            }

            @Override
            public void onProgress(int index, int size, float progress) {
                Log.i(TAG, String.format("Downloader.onProgress(%s/%s, progress: %s)", index + 1, size, progress));
                // Index is shown one-based, e.g. index 0 of 3 at 42.5 gives "下载中[1/3] 进度: 42.50%".
                downloadInfo.post(() -> downloadInfo.setText(String.format("下载中[%s/%s] 进度: %.02f%%", index + 1, size, progress)));
            }

            @Override
            public void onError(String info, int code) {
                Log.e(TAG, String.format("Downloader.onError(%s) \n %s", code, info));
                downloadInfo.post(() -> {
                    String tip = String.format("下载错误(%s)", code);
                    // With no network connection the error code is replaced by a no-network
                    // message.
                    if (!NetTools.isNetworkConnected(mContext)) {
                        tip = "无网络连接，下载错误。";
                    }
                    downloadInfo.setText(tip);
                });
            }

            @Override
            public void onFinished() {
                downloadInfo.post(() -> {
                    // A close that happened during the download stops the sync set-up and playback
                    // here.
                    if (released.get()) return;
                    // 素材播放准备就绪后进入同步链接。
                    downloadInfo.setVisibility(View.GONE);
                    // syncMaster is first assigned here, so startPlay and the sync runnables can
                    // only run after the download has finished.
                    syncMaster = SyncMaster.obtain(mContext, playlist.getGroup());
                    syncMaster.setClientListUpdateListener(new SyncMaster.SyncPlayListener() {
                        @Override
                        public void onClientListUpdated(List<String> clientList) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < clientList.size(); i++) {
                                sb.append(clientList.get(i)).append("\n");
                            }
                            // Client names are joined one per line and shown through onDebugInfo
                            // on Worker.M.
                            Worker.M.post(() -> onDebugInfo(sb.toString().trim()));
                        }

                        @Override
                        public void onGroupDebug(boolean enable) {
                            Worker.M.post(() -> setDebugInfoView(enable));
                        }
                    });
                    startPlay();
                });
            }
        });
    }

    public void onDebugInfo(String info) {
        debugTextInfo = info;
        if (debugText != null) {
            debugText.setText(info);
        }
    }

    private void startPlay() {
        if (released.get()) return;
        // The previous render is stopped before a new one is chosen, even when the same render is
        // reused.
        if (currentRender != null) {
            currentRender.stop();
        }
        String data = playlist.getCurrentUrl();
        RenderBase render;
        // With no URL, the item id is used as the key for the cache lookup.
        if (TextUtils.isEmpty(data)) {
            data = playlist.getCurrentId();
        }
        // If a cached file exists for the key, its play URL replaces the remote one.
        CacheFile cache = MediaCacheHelper.cachePath(data);
        if (cache.exists()) {
            data = cache.toPlayUrl();
        }
        String type = playlist.getCurrentType();
        // Types map to renders: "video" to video, "image" to image, "miniapp" to web, and anything
        // else to the placeholder.
        if ("video".equals(type)) {
            render = videoRender;
        } else if ("image".equals(type)) {
            render = imageRender;
        } else if ("miniapp".equals(type)) {
            render = webRender;
        } else {
            render = emptyRender;
        }
        currentRender = render;
        // The video render is released whenever another render takes over.
        if (currentRender != videoRender) {
            videoRender.release();
        }
        Log.i(TAG, "start play " + data);
        // Both flags are cleared before play so readyRun waits for the new item rather than the
        // old one.
        masterReady.set(false);
        remoteReady.set(false);
        if (currentRender != null) {
            currentRender.setRenderCallback(getCallback());
            currentRender.play(data, playlist.getCurrentDuration());
            int openIndex = playlist.getCurrentIndex();
            // getCurrentIndex gives -1 when there is no current item; in that case no open is sent
            // to the group.
            if (openIndex >= 0) {
                syncMaster.open(openIndex);
                Log.i(TAG, "sync open " + openIndex);
            }
            // Starts polling for readiness; the render itself is not started until both sides are
            // ready.
            checkReadyAndPlay();
        } else {
            Log.e(TAG, "不支持的数据类型。");
            onError(null, 400);
        }
    }

    private RenderBase.RenderCallback getCallback() {
        return new RenderBase.RenderCallback() {
            @Override
            public void onReady() {
                Log.i(TAG, "ready");
                // Marks the local side ready for readyRun and reports the current item id to the
                // owner.
                masterReady.set(true);
                MasterPlayer.this.onReady(playlist.getCurrentId());
            }

            @Override
            public void onEnd() {
                Log.i(TAG, "play end");
                MasterPlayer.this.onEnd(playlist.getCurrentId());
                // End and error follow the same order: stop the position updates, stop the group,
                // advance the playlist, which wraps at the end, and start the next item.
                stopSync();
                syncMaster.stop();
                playlist.next();
                startPlay();
            }

            @Override
            public void onError(int errorCode) {
                Log.e(TAG, "play error " + errorCode);
                Log.e(TAG, "error item" + playlist.getCurrentId());
                MasterPlayer.this.onError(playlist.getCurrentId(), errorCode);
                stopSync();
                syncMaster.stop();
                playlist.next();
                startPlay();
            }
        };
    }

    @Override
    public void close() {
        Log.i(TAG, "close player.");
        released.set(true);
        DownloadHelper.I.stop();
        // Pending ready polls and sync posts on Worker.M are removed so neither starts or syncs
        // after close.
        Worker.M.removeCallbacks(readyRun);
        stopSync();
        try {
            if (syncMaster != null) {
                syncMaster.close();
            }
        } catch (RuntimeException e) {
        }
        // View removal and render stops are posted to Worker.M, where the views were built.
        Worker.M.post(() -> {
            // 关闭播放则直接释放画面, 尝试释放画面解码。
            if (root != null && root.getParent() != null) {
                getContainer().removeView(root);
            }
            if (imageRender != null) {
                imageRender.stop();
            }
            if (videoRender != null) {
                videoRender.stop();
            }
        });
    }

    @Override
    public void start() {
        if (running.getAndSet(true)) {
            return;
        }
        Log.i(TAG, "start player.");
        Worker.M.post(() -> initMaster());
    }

    private void startSync() {
        Worker.M.removeCallbacks(syncRun);
        // The first position update is sent 300 ms after playback starts.
        Worker.M.postDelayed(syncRun, 300);
    }

    Runnable syncRun = new Runnable() {
        @Override
        public void run() {
            // Sends the render position to the group only while the render is ready, then
            // reschedules itself two seconds later on the render.
            if (currentRender.isReady()) {
                syncMaster.sync(currentRender.currentPos());
            }
            currentRender.postDelay(this, 2000);
        }
    };

    private void stopSync() {
        Worker.M.removeCallbacks(syncRun);
    }

    //------------------------------ 同步------------------------------//
    private AtomicBoolean remoteReady = new AtomicBoolean(false);
    private AtomicBoolean masterReady = new AtomicBoolean(false);


    private void checkReadyAndPlay() {
        Worker.M.removeCallbacks(readyRun);
        Worker.M.postDelayed(readyRun, 50);
    }

    Runnable readyRun = new Runnable() {
        @Override
        public void run() {
            if (!remoteReady.get()) {
                // Once the remote side reports ready, the flag stays set until the next startPlay
                // clears it.
                remoteReady.set(syncMaster.isReady());
            }
            if (masterReady.get() && remoteReady.get()) {
                Log.i(TAG, "all ready, start play");
                // When both sides are ready, the group is told to play from 0 at the same moment
                // the local render starts.
                syncMaster.play(0);
                currentRender.start();
                startSync();
                Worker.M.removeCallbacks(readyRun);
                return;
            }
            // Not ready yet, so the check runs again in 20 ms.
            currentRender.postDelay(this, 20);
        }
    };

    //------------------------------ Debug ------------------------------//
    private void setDebugInfoView(boolean visible) {
        if (debugText == null) {
            // The debug view is created on first use.
            buildDebugInfoView(root);
        }
        // Reapplies the last client list, which may have arrived before the view existed.
        onDebugInfo(debugTextInfo);
        if (!visible) {
            debugText.setVisibility(View.GONE);
        } else {
            debugText.setVisibility(View.VISIBLE);
        }
    }

    public void seekIndex(int index) {
        Worker.M.post(() -> {
            // Until sync has been set up, only the playlist position is moved and no playback is
            // started.
            if (syncMaster == null) {
                playlist.setCurrentIndex(index);
                return;
            }
            // Once sync is running, the same order as end of item is used, jumping to the chosen
            // index instead of the next one.
            stopSync();
            syncMaster.stop();
            playlist.setCurrentIndex(index);
            startPlay();
        });
    }
}
