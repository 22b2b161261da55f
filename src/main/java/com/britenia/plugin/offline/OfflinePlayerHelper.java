package com.britenia.plugin.offline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.playlist.PlaylistPlayerView;
import com.britenia.plugin.playlist.model.GroupPlaylist;
import com.britenia.plugin.playlist.model.SourceItem;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;
import com.britenia.sunday.plugin.base.plugin.PluginInvokerBuilder;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enum singleton holding one offline player per process; every create() returns the same id, so a
 * second "offline" instance shares the player, the heartbeat and the empty view with the first.
 */
public enum OfflinePlayerHelper {
    I;

    private static final String TAG = "OfflinePlayerHelper";

    private static final String playerId = "offline-player-1";
    private static OfflineEmptyView emptyView;
    private static AtomicReference<PlaylistPlayerView> player = new AtomicReference<>();
    // Sends a heartbeat to the device info plugin every 30 seconds while playing
    private Runnable alive = new Runnable() {
        public void run() {
            IManager manager = MyPlugin.i().getPluginEnv().getPluginManager();
            IPlugin plugin = manager.findPluginById("zlzp-DeviceInfo");
            String args = PluginInvokerBuilder.buildInvokeArgs("heartbeat");
            plugin.invoke("", "", args);
            // Reschedules itself, so once started the heartbeat repeats until handleRelease
            // removes the callback; handlePlay posts it after the old player's release.
            Worker.M.postDelayed(alive, 30000L);
        }
    };

    private static final String ERROR = "INVOKE_ERROR";
    private static final String SUCCESS = "INVOKE_SUCCESS";

    public String create() {
        return playerId;
    }

    /**
     * Returns SUCCESS or ERROR as a string; malformed JSON leaves func null and ends in ERROR
     * instead of throwing.
     */
    public String invokePlayer(String instanceId, String args) {
        JSONObject jsonObject = null;
        String func = null;
        JSONObject arg = null;
        try {
            jsonObject = new JSONObject(args);
            func = jsonObject.optString("func");
            arg = jsonObject.optJSONObject("args");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "invokePlayer: " + args);

        if (TextUtils.isEmpty(func)) {
            Log.e(TAG, "args format error");
            return ERROR;
        }

        switch (func) {
            case "play":
                // play and release touch views, so they hop to the main thread when called
                // elsewhere; the two list setters only store configuration.
                return handlePlay();

            case "setOfflineList":
                // arg may be null when the payload has no "args" object, and the call then
                // ends in ERROR.
                return arg == null ? ERROR : setOfflineList(arg);

            case "setFallbackList":
                return arg == null ? ERROR : setFallbackList(arg);

            case "release":
                handleRelease();
                return SUCCESS;

            default:
                return ERROR;
        }
    }

    private void handleRelease() {
        Worker.M.removeCallbacks(alive);
        PlaylistPlayerView player = OfflinePlayerHelper.player.get();

        // View teardown must run on the main looper; off it, the same steps are posted to
        // Worker.M, so the release finishes later than this method returns. The empty view goes
        // even when there is no player.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (emptyView != null) {
                emptyView.stop();
            }
            if (player != null) player.release();
            OfflinePlayerHelper.player.compareAndSet(player, null);

        } else {
            Worker.M.post(() -> {
                if (emptyView != null) {
                    emptyView.stop();
                }
                if (player != null) player.release();
                // Clears the slot only if it still holds the released player, so a player created
                // before this posted task runs stays.
                OfflinePlayerHelper.player.compareAndSet(player, null);
            });
        }
    }

    private String handlePlay() {
        GroupPlaylist playlist = fetchPlaylist();
        // With neither an offline nor a fallback list, an empty view is shown and no heartbeat is
        // started.
        if (playlist == null) {
            showEmpty();
            return ERROR;
        }
        // createPlayer releases any previous player first, so repeated play calls keep at most one
        // player attached; that release also drops the heartbeat, so it is posted after it.
        PlaylistPlayerView player = createPlayer();
        Worker.M.postDelayed(alive, 30000L);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (emptyView != null) {
                emptyView.stop();
            }
            player.setPlayList(playlist);
            player.play();

        } else {
            Worker.M.post(() -> {
                if (emptyView != null) {
                    emptyView.stop();
                }
                player.setPlayList(playlist);
                player.play();
            });
        }

        return SUCCESS;
    }

    private String setFallbackList(JSONObject args) {
        // A missing "fallback" key passes null on to the handler.
        JSONObject cfgList = args.optJSONObject("fallback");
        FallbackDataHandler.updateFallbackConfig(cfgList);
        Log.i(TAG, "setFallbackList success");
        return SUCCESS;
    }

    private String setOfflineList(JSONObject args) {
        JSONObject cfgList = args.optJSONObject("offline");
        OfflineDataHandler.updateOfflineConfig(cfgList);
        Log.i(TAG, "setOfflineList success");
        return SUCCESS;
    }

    private static void showEmpty() {
        Log.e(TAG, "showEmpty");
        // Always posted, even on the main thread, so the old empty view is stopped and replaced in
        // one main-thread task.
        Worker.M.post(() -> {
            if (emptyView != null) {
                emptyView.stop();
            }

            Context hostContext = MyPlugin.i().getHostContext();
            IViewContainer container = MyPlugin.i().findContainerByPluginId("zlzp-hostApp");
            emptyView = new OfflineEmptyView(hostContext, container);
            emptyView.show();
        });
    }

    private PlaylistPlayerView createPlayer() {
        Rect position = DeviceInfo.getPlayerContainerRect(MyPlugin.i().getHostContext());
        IViewContainer container = MyPlugin.i().findContainerByPluginId("zlzp-hostApp");
        PlaylistPlayerView playerView = new PlaylistPlayerView(MyPlugin.i().getHostContext());
        playerView.setBackgroundColor(Color.BLACK);

        // The attach may be posted; setPlayList and play in handlePlay are posted after it on the
        // same queue, so they run after the view is attached.
        attachOnMainThread(playerView, container, position);

        // Releasing the old player may also be posted; its task captures the old view and clears
        // the slot only while it still holds that view, so the new view set below stays.
        if (player.get() != null) {
            handleRelease();
        }
        player.set(playerView);
        return playerView;
    }

    private void attachOnMainThread(PlaylistPlayerView playerView, IViewContainer container, Rect position) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            playerView.attachTo(container, position, false);
        } else {
            Worker.M.post(() -> {
                playerView.attachTo(container, position, false);
            });
        }
    }

    /**
     * Offline items take priority; the fallback list is used only when the offline list is null or
     * empty.
     */
    private GroupPlaylist fetchPlaylist() {
        List<SourceItem> offlineList = OfflineDataHandler.getOfflineList();

        if (offlineList != null && !offlineList.isEmpty()) {
            GroupPlaylist playlist = GroupPlaylist.buildFromOfflineList(offlineList);
            return playlist;
        }

        List<SourceItem> fallbackList = FallbackDataHandler.getFallbackList();

        if (fallbackList != null && !fallbackList.isEmpty()) {
            GroupPlaylist playlist = GroupPlaylist.buildFromFallback(fallbackList);
            return playlist;
        }

        Log.i(TAG, "fallback list not found or not valid.");
        return null;
    }

    public void close() {
        handleRelease();
    }
}
