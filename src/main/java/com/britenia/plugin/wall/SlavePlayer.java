/*
 * Plays a playlist on a follower screen. Once started, it builds its own view layer and renderers,
 * downloads every item, then plays the list on its own while it keeps obtaining a SyncSlave for
 * the playlist's group until onSlaved fires. While standalone it advances items itself and reports
 * no ready events. Once slaved, the ClientPlayer handler opens items, seeks, plays, pauses and
 * stops the current render, and render events go upward through SyncPlayerBase. The released flag,
 * set by close, keeps work queued earlier from resuming playback.
 */
package com.britenia.plugin.wall;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britenia.plugin.cache.CacheFile;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.download.DownloadHelper;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.plugin.wall.sync.ClientPlayer;
import com.britenia.plugin.wall.sync.SyncSlave;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.NetTools;
import com.britenia.sunday.plugin.base.Worker;

import java.util.concurrent.atomic.AtomicBoolean;

public class SlavePlayer extends SyncPlayerBase {

    private static final String TAG = "SlavePlayer";
    /**
     * Makes start queue initSlave only once, however often it is called.
     */
    private AtomicBoolean running=new AtomicBoolean(false);
    // 当前播放渲染器
    private RenderBase currentRender;

    // 视频渲染器
    private VideoRender videoRender;

    // 图片渲染器
    private ImageRender imageRender;

    // 网页渲染器
    private WebRender webRender;

    // 空渲染器
    private EmptyRender emptyRender;

    // 当前播放的索引
    private int playIndex = 0;

    private FrameLayout root;

    private TextView syncState;

    private SyncSlave syncSlave;

    /**
     * Set when the download finishes and by onReconnect, cleared by onSlaved. It decides whether
     * render events advance the list locally or are reported upward.
     */
    private AtomicBoolean isStandalone=new AtomicBoolean(false);
    /**
     * Set by close and checked by the download finish, startPlay and open, so that work queued
     * before close does nothing afterwards.
     */
    private AtomicBoolean released=new AtomicBoolean(false);

    public SlavePlayer(Playlist playlist, String id) {
        super(playlist, id);
    }

    /**
     * Runs once, posted by start. currentRender starts as videoRender so startPlay never stops a
     * null render. The debug view is set up here because setDebugInfoView builds into root, which
     * must already exist.
     */
    private void initSlave() {

        root = new SyncPlayContainer(mContext);

        root.setBackgroundColor(Color.BLACK);

        videoRender = new VideoRender(root);
        imageRender = new ImageRender(root);
        webRender = new WebRender(root, callback);
        emptyRender = new EmptyRender(root);

        Rect rect = DeviceInfo.getPlayerContainerRect(mContext);
        getContainer().addView(root, rect, ZIndexCalc.getZIndexByType("sceenwall"));

        buildDownloadInfo(root);
        buildSyncStateInfo(root);

        currentRender = videoRender;
        DownloadHelper.I.stop();
        downloadInfo.setVisibility(View.VISIBLE);
        if(playlist.isDebug()){
            setDebugInfoView(true);
        }else{
            setDebugInfoView(false);
        }

        DownloadHelper.I.downloadAll(playlist.getAllUrl(), new DownloadHelper.DownloadCallback() {

            @Override
            public void onStart() {
                Log.i(TAG, "Downloader.onStart()");
                downloadInfo.post(() -> downloadInfo.setText("准备素材..."));
            }

            @Override
            public void onProgress(int pos, int count, float progress) {
                Log.i(TAG, String.format("Downloader.onProgress(%s/%s, progress: %.02f%%)", pos, count, progress));
                // pos is shown one-based, so pos 0 of count 4 displays 1/4, and progress shows two
                // decimals.
                downloadInfo.post(() -> downloadInfo.setText(String.format("下载中[%s/%s] 进度: %.02f%%", pos + 1, count, progress)));

            }

            @Override
            public void onError(String message, int code) {
                Log.e(TAG, String.format("Downloader.onError(%s) \n %s", code, message));
                // When the device is offline, the coded error text is replaced by a no-network
                // message.
                downloadInfo.post(() -> {
                    String msg = String.format("下载错误(%s)", code);
                    if (!NetTools.isNetworkConnected(mContext)) {
                        msg = "无网络连接，下载错误。";
                    }
                    downloadInfo.setText(msg);

                });
            }

            @Override
            public void onFinished() {
                // If close has already run, nothing starts. Otherwise the progress text is hidden
                // and a first SyncSlave is obtained with the playlist's debug flag. connectMaster
                // is then scheduled 5000 ms out, and local playback begins at playIndex in
                // standalone mode.
                downloadInfo.post(() -> {
                    if(released.get()){
                        return;
                    }
                    downloadInfo.setVisibility(View.GONE);
                    syncSlave = SyncSlave.obtain(mContext, makeSyncHandler(), playlist.getGroup());
                    syncSlave.setDebugMode(playlist.isDebug());
                    syncState.setText("正在连接主屏幕");
                    syncState.setVisibility(View.VISIBLE);
                    Worker.M.postDelayed(connectMaster, 5 * 1000);
                    isStandalone.set(true);
                    startPlay(playIndex, true);
                });

            }
        });

    }

    /**
     * Switches to item index, picking the render by item type; unknown types go to emptyRender.
     */
    private void startPlay(int index, boolean isStart) {
        if(released.get()){
            return;
        }
        // Only a real change of item stops the old render and detaches its callback, so replaying
        // the same index keeps the render running.
        if (index != playlist.getCurrentIndex()) {
            currentRender.stop();
            currentRender.setRenderCallback(null);
        }
        playlist.setCurrentIndex(index);
        String type = playlist.getCurrentType();
        if ("image".equals(type)) {
            currentRender = imageRender;
        } else if ("video".equals(type)) {
            currentRender = videoRender;
        } else if ("miniapp".equals(type)) {
            currentRender = webRender;
        } else {
            currentRender = emptyRender;
        }

        // The video render is released whenever the chosen render is not the video one.
        if (currentRender != videoRender) {
            videoRender.release();
        }
        currentRender.setRenderCallback(getCallback());

        String url = playlist.getCurrentUrl();
        // An empty url falls back to the item id, and a cached copy is played instead when
        // MediaCacheHelper reports one exists.
        if (TextUtils.isEmpty(url)) {
            url = playlist.getCurrentId();
        }

        CacheFile cacheFile = MediaCacheHelper.cachePath(url);

        if (cacheFile.exists()) {
            url = cacheFile.toPlayUrl();
        }

        currentRender.play(url, playlist.getCurrentDuration());

        // open passes false, so the item is loaded but starts only on the sync handler's play.
        if (isStart) {
            currentRender.start();
        }
    }

    /**
     * Null-guarded because the debug view is built lazily.
     */
    public void onDebugInfo(String info) {
        if (debugText != null) {
            debugText.setText(info);
        }
    }

    /**
     * A new callback per startPlay. Standalone: ready is swallowed, end moves on at once and error
     * moves on after 2000 ms. Slaved: ready first goes to syncSlave, then all three events are
     * reported with the current item id.
     */
    private RenderBase.RenderCallback getCallback() {
        return new RenderBase.RenderCallback() {

            @Override
            public void onReady() {
                Log.i(TAG, "ready");
                if(isStandalone.get()){
                    return;
                }
                syncSlave.onPlayerReady();
                SlavePlayer.this.onReady(playlist.getCurrentId());
            }

            @Override
            public void onEnd() {
                Log.i(TAG, "play end");
                if (isStandalone.get()) {
                    playNextDelay(0);
                } else {
                    SlavePlayer.this.onEnd(playlist.getCurrentId());
                }
            }

            @Override
            public void onError(int code) {
                Log.e(TAG, "play error " + code);
                Log.e(TAG, "error item" + playlist.getCurrentId());
                if (isStandalone.get()) {
                    playNextDelay(2000);
                } else {
                    SlavePlayer.this.onError(playlist.getCurrentId(), code);
                }
            }
        };
    }

    /**
     * Advances with wrap-around after delay ms on root's queue; with 3 items, index 2 becomes 3
     * and wraps to 0.
     */
    private void playNextDelay(long delay) {
        root.postDelayed(() -> {
            playIndex++;
            if (playIndex >= playlist.length()) {
                playIndex = 0;
            }
            startPlay(playIndex, true);

        }, delay);

    }


    /**
     * Retry loop. Each run closes the current SyncSlave, obtains a new one with debug off, shows
     * the connecting text and reschedules itself 5000 ms later. onSlaved and close cancel it.
     */
    private Runnable connectMaster = new Runnable() {
        @Override
        public void run() {
            if (syncSlave != null) {
                syncSlave.close();
                Log.i(TAG, "close slave player.");
            }

            Log.i(TAG, "find master start");

            syncSlave = SyncSlave.obtain(mContext, makeSyncHandler(), playlist.getGroup());
            syncSlave.setDebugMode(false);
            syncState.setText("正在连接主屏幕");
            syncState.setVisibility(View.VISIBLE);
            // Removing first leaves at most one pending copy even if the loop was also scheduled
            // elsewhere.
            Worker.M.removeCallbacks(this);
            Worker.M.postDelayed(this, 5 * 1000);

        }
    };


    private ClientPlayer makeSyncHandler() {
        return new ClientPlayer() {

            // Leaves standalone mode and stops the retry loop.
            @Override
            public void onSlaved(String groupId) {
                super.onSlaved(groupId);
                isStandalone.set(false);
                Worker.M.removeCallbacks(connectMaster);
                syncState.post(() -> {
                    syncState.setVisibility(View.GONE);
                });

            }

            // Back to standalone, so render events advance the list locally again.
            @Override
            public void onReconnect() {
                super.onReconnect();
                isStandalone.set(true);
                syncState.post(() -> {
                    String msg="连接断开，正在重新连接";
                    if (!NetTools.isNetworkConnected(mContext)) {
                        msg = "无网络连接，等待重试";
                    }
                    syncState.setText(msg);
                    syncState.setVisibility(View.VISIBLE);
                });

            }

            @Override
            public void debugInfo(String info) {
                onDebugInfo(info);
            }

            @Override
            public void debugEnabled(boolean enabled) {
                setDebugInfoView(enabled);
            }

            // Position and readiness come from whichever render is current; readiness is sent as 1
            // or 0.
            @Override
            public int currentPos() {
                return currentRender.currentPos();
            }

            // Ignored while standalone.
            @Override
            public void seekTo(int pos) {
                if(isStandalone.get()){
                    return;
                }
                currentRender.seekTo(pos);
            }

            // playIndex follows the opened item, so local advancing after a disconnect continues
            // from here.
            @Override
            public void open(int index) {
                if(released.get()){
                    return;
                }
                playIndex = index;
                startPlay(playIndex, false);
            }

            @Override
            public int isReady() {
                return currentRender.isReady() ? 1 : 0;
            }

            @Override
            public void play() {
                currentRender.start();
            }

            @Override
            public void pause() {
                currentRender.pause();
            }

            // End is always reported for the current item, whichever branch runs.
            @Override
            public void stop() {
                if (playlist.length() <= 1 || currentRender == imageRender) {
                    // a single item or an image keeps being shown
                } else {
                    currentRender.stop();
                }

                SlavePlayer.this.onEnd(playlist.getCurrentId());
            }
        };
    }

    /**
     * Downloads, the retry loop and the sync session are stopped at once; view removal and render
     * teardown are posted through Worker.M. Each field is null-checked because close may run
     * before initSlave has built them.
     */
    @Override
    public void close() {
        Log.i(TAG, "close player." );
        released.set(true);
        DownloadHelper.I.stop();
        Worker.M.removeCallbacks(connectMaster);
        if(syncSlave!=null){
            syncSlave.close();
        }
        Worker.M.post(() -> {
            if (root != null) {
                getContainer().removeView(root);
            }
            if (emptyRender != null) {
                emptyRender.stop();
                emptyRender.release();
            }

            if (webRender != null) {
                webRender.stop();
                webRender.release();
            }

            if (imageRender != null) {
                imageRender.stop();
                imageRender.release();
            }

            if (videoRender != null) {
                videoRender.stop();
                videoRender.release();
            }
        });


    }

    /**
     * Later calls return at once; initSlave runs through Worker.M.
     */
    @Override
    public void start() {
        if(running.getAndSet(true)){
            return;
        }
        Log.i(TAG, "start player.");
        Worker.M.post(() -> {
            initSlave();
        });

    }

    /**
     * Builds the debug view on first use, then shows or hides it and passes the same mode to
     * syncSlave when one exists.
     */
    private void setDebugInfoView(boolean isDebug) {
        if (debugText == null) {
            buildDebugInfoView(root);
        }
        if (!isDebug) {
            if(syncSlave!=null){
                syncSlave.setDebugMode(false);
            }
            debugText.setVisibility(View.GONE);
        } else {
            if(syncSlave!=null){
                syncSlave.setDebugMode(true);
            }
            debugText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bottom-left status text, 300 dp wide and empty at first. The download finish, connectMaster
     * and onReconnect fill and show it; onSlaved hides it.
     */
    public void buildSyncStateInfo(FrameLayout root) {
        syncState = new TextView(mContext);

        syncState.setBackgroundColor(Color.parseColor("#222222"));

        syncState.setTextColor(Color.parseColor("#CCFFFFFF"));

        syncState.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dp2px(18));

        int padding = Utils.dp2px(10);
        syncState.setPadding(padding, padding, padding, padding);

        syncState.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utils.dp2px(300), FrameLayout.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.leftMargin = Utils.dp2px(10);
        params.bottomMargin = Utils.dp2px(20);

        root.addView(syncState, params);


    }
}
