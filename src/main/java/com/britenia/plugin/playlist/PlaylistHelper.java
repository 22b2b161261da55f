/*
 * Keeps a registry of playlist player views keyed by player id and routes JSON commands to them.
 * createPlayer reads a position rectangle and options, finds the target container, then builds,
 * attaches and registers a view and returns its id. invokePlayer parses {"func","args"} and sends
 * play or release to the registered view. The static map is locked on itself, and each change
 * reports the entry count to ResMonitorHelper under "PList". Work on a view runs directly on the
 * main looper's thread and is otherwise posted through Worker.M.
 */
package com.britenia.plugin.playlist;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;

import com.britenia.plugin.ResMonitorHelper;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.playlist.model.GroupPlaylist;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistHelper {
    private static final String ERROR = "INVOKE_ERROR";
    private static final String TAG = "PlaylistHelper";
    private static final String SUCCESS = "INVOKE_SUCCESS";

    /**
     * Shared by all callers; every read and write locks on this map.
     */
    private static Map<String, PlaylistPlayerView> playerMap = new HashMap<>();

    public static void clearAll() {
        Collection<PlaylistPlayerView> copy;
        synchronized (playerMap) {
            // The views are copied under the lock and released outside it, so release work never
            // holds the map lock.
            copy = new ArrayList<>(playerMap.values());
        }
        for (PlaylistPlayerView playerView : copy) {
            handleRelease(playerView);
        }

        ResMonitorHelper.set("PList", 0);
    }

    public static void putPlayer(String playerId, PlaylistPlayerView playerView) {
        int count;
        synchronized (playerMap) {
            // A repeated id replaces the earlier view without releasing it.
            playerMap.put(playerId, playerView);
            count = playerMap.size();
        }
        ResMonitorHelper.set("PList", count);
    }


    public static PlaylistPlayerView get(String playId) {
        synchronized (playerMap) {
            return playerMap.get(playId);
        }
    }

    public static PlaylistPlayerView remove(String playerId) {
        PlaylistPlayerView player;
        int count;
        synchronized (playerMap) {
            player = playerMap.remove(playerId);
            count = playerMap.size();
        }
        ResMonitorHelper.set("PList", count);
        return player;
    }

    private static void handleRelease(PlaylistPlayerView playerView) {
        if (playerView == null) {
            return;
        }
        // Views are released on the main looper's thread: directly when already on it, otherwise
        // posted to run later.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            playerView.release();
        } else {
            Worker.M.post(() -> {
                playerView.release();
            });
        }
    }

    public static String invokePlayer(String playerId, String method) {
        String func = null;
        JSONObject args = null;
        try {
            JSONObject jsonObject = new JSONObject(method);
            // Malformed JSON leaves func null, and optString gives "" when func is missing; both
            // cases return ERROR below.
            func = jsonObject.optString("func");
            args = jsonObject.optJSONObject("args");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "invokePlayer: " + method);

        if (TextUtils.isEmpty(func)) {
            Log.e(TAG, "args format error");
            return ERROR;
        }

        PlaylistPlayerView playerView = PlaylistHelper.get(playerId);
        if (playerView == null) {
            // An unknown id returns this message rather than ERROR.
            return "player view not found.";
        }

        switch (func) {
            case "play": {
                // play fails without an args object, release needs none, and any other func falls
                // through to ERROR.
                return args == null ? ERROR : handlePlay(playerView, args);
            }
            case "release": {
                // This only releases the view; unlike release(String), the id stays registered.
                handleRelease(playerView);
                return SUCCESS;
            }
        }
        return ERROR;
    }

    private static String handlePlay(PlaylistPlayerView playerView, JSONObject playerArgs) {
        GroupPlaylist playlist = GroupPlaylist.parse(playerArgs);
        // When the work is posted, SUCCESS is returned before the list is set or playback starts.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            playerView.setPlayList(playlist);
            playerView.play();
        } else {
            Worker.M.post(() -> {
                playerView.setPlayList(playlist);
                playerView.play();
            });
        }

        return SUCCESS;
    }

    private static Rect parsePlayerPosition(String args) {
        JSONObject playerArgs;
        try {
            playerArgs = new JSONObject(args);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            // getInt throws if a key is missing or not a number, which makes the method return
            // null.
            int x = playerArgs.getInt("x");
            int y = playerArgs.getInt("y");
            int width = playerArgs.getInt("width");
            int height = playerArgs.getInt("height");
            // Width and height become the right and bottom edges, e.g. x=10, y=20, width=300,
            // height=200 gives Rect(10, 20, 310, 220).
            return new Rect(x, y, (x + width), (y + height));
        } catch (Exception e) {
            return null;
        }
    }

    public static String createPlayer(String args, IPluginCallback callback) {
        Log.i(TAG, "createPlayer " + args);

        // 解析数据
        Rect position = PlaylistHelper.parsePlayerPosition(args);
        if (position == null) {
            MyPlugin.i().reportErrorLogic("2023", "播放器位置参数解析错误");
            Log.e(TAG, "position not present");
            return null;
        }

        // Defaults used when a key is absent; the JSON is already known to parse, because
        // parsePlayerPosition succeeded.
        String targetContainerId = "zlzp-hostApp";
        String backgroundColor = "#00000000";
        boolean bottomOfWeb = false;
        try {
            JSONObject playerArgs = new JSONObject(args);
            targetContainerId = playerArgs.optString("targetPluginId", targetContainerId);
            backgroundColor = playerArgs.optString("backgroundColor", backgroundColor);
            bottomOfWeb = playerArgs.optBoolean("bottomOfWeb", bottomOfWeb);
        } catch (JSONException e) {
        }

        // 查找上下文
        IViewContainer container = MyPlugin.i().findContainerByPluginId(targetContainerId);
        if (container == null) {
            MyPlugin.i().reportErrorLogic("2025", "容器加载失败");
            Log.e(TAG, "容器加载失败 " + targetContainerId);
            return null;
        }
        // INFO: 添加播放器控件
        PlaylistPlayerView playerView = new PlaylistPlayerView(MyPlugin.i().getHostContext());
        try {
            // A colour that cannot be parsed is ignored, leaving the view's default background.
            int bgColor = Color.parseColor(backgroundColor);
            playerView.setBackgroundColor(bgColor);
        } catch (Exception e) {
        }

        playerView.setPluginCallback(callback);
        // Off the main thread the attach is posted, so the id may be registered and returned
        // before the view is attached.
        PlaylistHelper.attachOnMainThread(playerView, container, bottomOfWeb, position);

        String playerId = playerView.getPlayerId();
        putPlayer(playerId, playerView);

        return playerId;
    }

    private static void attachOnMainThread(PlaylistPlayerView playerView, IViewContainer container, boolean bottomOfWeb, Rect pos) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            playerView.attachTo(container, pos, bottomOfWeb);
        } else {
            Worker.M.post(() -> playerView.attachTo(container, pos, bottomOfWeb));
        }
    }

    public static void release(String playerId) {
        // The id is removed from the registry first, so a repeated call finds nothing and returns.
        PlaylistPlayerView playerView = PlaylistHelper.remove(playerId);
        if (playerView == null) {
            return;
        }
        handleRelease(playerView);
    }
}
