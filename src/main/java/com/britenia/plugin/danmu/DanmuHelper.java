/*
 * Keeps a registry of danmu player views keyed by generated instance ids and routes client JSON
 * requests to them. createPlayer reads the position and target plugin id from the config, asks
 * MyPlugin for that plugin's container, builds the view and registers it. invokePlayer dispatches
 * a "func" name and its "args" object to play, stop, options or release, while destroyPlayer and
 * clearAll release players. Each change to the registry reports the new size to ResMonitorHelper
 * under "QDanmu", and work that touches a view is posted through Worker.M.
 */
package com.britenia.plugin.danmu;

import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;

import com.britenia.plugin.ResMonitorHelper;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 弹幕播放插件帮助类
 * <p>
 * 插件提供的能力：
 * 1. 创建播放器 {@link #createPlayer(String, IPluginCallback)}
 * 2. 操作播放器 {@link #invokePlayer(String, String)}
 * 3. 普通销毁控制器 {@link #destroyPlayer(String)}
 */
public class DanmuHelper {
    private static final String TAG = "DanmuHelper";
    private static final String SUCCESS = "INVOKE_SUCCESS";
    private static final String ERROR = "INVOKE_ERROR";
    /**
     * Every access synchronizes on this map itself. Size is read inside the lock, so the reported
     * count matches the map right after the change.
     */
    private static Map<String, DanmuPlayerView> playerMap = new HashMap<>();

    public static void clearAll() {
        Collection<DanmuPlayerView> values;
        synchronized (playerMap) {
            // The views are copied under the lock so releasing runs without holding it. Each
            // posted release later calls remove, which takes the lock again.
            values = new ArrayList<DanmuPlayerView>(playerMap.values());
        }
        for (DanmuPlayerView value : values) {
            handleRelease(value);
        }
        // Zero is reported at once, although the map entries are removed only as each posted
        // release runs.
        ResMonitorHelper.set("QDanmu", 0);
    }

    public static void putPlayer(String key, DanmuPlayerView player) {
        int size;
        synchronized (playerMap) {
            // A put on an existing key replaces the earlier view.
            playerMap.put(key, player);
            size = playerMap.size();
        }
        ResMonitorHelper.set("QDanmu", size);
    }

    public static DanmuPlayerView get(String key) {
        synchronized (playerMap) {
            return playerMap.get(key);
        }
    }

    public static DanmuPlayerView remove(String key) {
        DanmuPlayerView player;
        int size;
        synchronized (playerMap) {
            player = playerMap.remove(key);
            size = playerMap.size();
        }
        ResMonitorHelper.set("QDanmu", size);
        return player;
    }

    /**
     * 根据客户端传递的配置信息创建播放器
     *
     * @param clientConfig 播放器位置及目标插件信息
     * @return 播放器id, 用于操作或销毁
     */
    public static String createPlayer(String clientConfig, IPluginCallback callback) {
        Log.i(TAG, "createPlayer " + clientConfig);
        // Parsing fails with null on bad JSON or on any missing or non-integer field, which is
        // reported as 2023 before the target id is read.
        Rect rect = parsePlayerPosition(clientConfig);
        if (rect == null) {
            MyPlugin.i().reportErrorLogic("2023", "播放器位置参数解析错误");
            return null;
        }

        String targetPluginId = null;
        try {
            JSONObject json = new JSONObject(clientConfig);
            targetPluginId = json.optString("targetPluginId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // optString gives an empty string for a missing key, and a parse failure leaves the id
        // null, so isEmpty covers both cases.
        if (TextUtils.isEmpty(targetPluginId)) {
            MyPlugin.i().reportErrorLogic("2024", "没有目标插件的ID");
            Log.e(TAG, "没有目标插件的ID");
            return null;
        }

        IViewContainer container = MyPlugin.i().findContainerByPluginId(targetPluginId);
        if (container == null) {
            MyPlugin.i().reportErrorLogic("2025", "容器加载失败");
            Log.e(TAG, "容器加载失败");
            return null;
        }

        // The returned id is the caller's handle for invokePlayer and destroyPlayer.
        String instanceId = "danmu_" + Utils.randomId();
        // The view may be attached later through a posted task, so it can be registered before it
        // is on screen.
        DanmuPlayerView videoView = DanmuPlayerView.createPlayer(container, rect, instanceId, callback);
        putPlayer(instanceId, videoView);
        return instanceId;
    }

    private static Rect parsePlayerPosition(String clientConfig) {
        try {
            JSONObject position = new JSONObject(clientConfig);
            return parsePlayerPosition(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Rect parsePlayerPosition(JSONObject position) {
        try {
            int x = position.getInt("x");
            int y = position.getInt("y");
            int width = position.getInt("width");
            int height = position.getInt("height");
            // Rect takes left, top, right and bottom, so the size is added to the origin. For
            // example, x=10, y=20, width=300 and height=100 give Rect(10, 20, 310, 120).
            return new Rect(x, y, x + width, y + height);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Expects args shaped as {"func": ..., "args": {...}}. The results of handlePlay and
     * handleOptions are not used, so any known func returns SUCCESS.
     */
    public static String invokePlayer(String instanceId, String args) {
        String func = null;
        JSONObject innerArgs = null;
        try {
            JSONObject argsObj = new JSONObject(args);
            func = argsObj.optString("func");
            innerArgs = argsObj.optJSONObject("args");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A malformed args string leaves func null, and this is checked before the player lookup.
        if (TextUtils.isEmpty(func)) {
            Log.e(TAG, "args format error");
            MyPlugin.i().reportErrorLogic("2026", "播放器参数格式化错误");
            return ERROR;
        }
        DanmuPlayerView danmuPlayerView = get(instanceId);
        if (null == danmuPlayerView) {
            MyPlugin.i().reportErrorLogic("2027", "未找到对应播放view");
            // An unknown instance id gets a plain message instead of ERROR.
            return "image view not found.";
        }
        Log.i(TAG, "invokePlayer: " + args);
        switch (func) {
            case "play":
                handlePlay(danmuPlayerView, innerArgs);
                break;
            case "stop":
                handleStop(danmuPlayerView);
                break;
            case "options":
                handleOptions(danmuPlayerView, innerArgs);
                break;
            case "release":
                handleRelease(danmuPlayerView);
                break;
            default:
                return ERROR;
        }
        return SUCCESS;
    }

    private static String handleOptions(DanmuPlayerView playerView, JSONObject args) {
        if (null == args) {
            return ERROR;
        }

        // Expects inner args shaped as {"options": {...}}. SUCCESS only means the change was
        // queued on Worker.M.
        final JSONObject options = args.optJSONObject("options");
        if (null == options) {
            return ERROR;
        }

        Worker.M.post(() -> {
            playerView.options(options);
        });
        return SUCCESS;
    }

    /**
     * The player is removed from the map before release runs on the main thread. When it is
     * reached through destroyPlayer, the view is already gone from the map, so the removal
     * finds nothing and release still runs once.
     */
    private static void handleRelease(final DanmuPlayerView playerView) {
        // Removal from MyPlugin's id map, removal from this registry and the view release all
        // happen in one posted task.
        Worker.M.post(() -> {
            MyPlugin.i().removeIdMap(playerView.getPlayerId());
            remove(playerView.getPlayerId());
            playerView.release();
        });
    }

    private static void handleStop(final DanmuPlayerView playerView) {
        Worker.M.post(() -> {
            playerView.stop();
        });
    }

    private static String handlePlay(final DanmuPlayerView playerView, JSONObject args) {
        if (null == args) {
            return ERROR;
        }
        // danmuList is the JSON array of texts to show. If it is absent, 2029 is reported.
        JSONArray danmuList = args.optJSONArray("danmuList");
        if (danmuList == null) {
            MyPlugin.i().reportErrorLogic("2029", "播放地址错误");
            return ERROR;
        }
        // On the main thread play runs immediately; elsewhere it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            playerView.play(danmuList);
        } else {
            Worker.M.post(() -> {
                playerView.play(danmuList);
            });
        }
        return SUCCESS;
    }

    /**
     * 根据播放器id，销毁播放器
     *
     * @param instanceId 播放器id
     */
    public static void destroyPlayer(String instanceId) {
        // The map entry is removed synchronously, so invokePlayer with this id finds nothing even
        // before the posted release runs.
        MyPlugin.i().removeIdMap(instanceId);
        DanmuPlayerView view = remove(instanceId);
        if (null != view) {
            handleRelease(view);
        }
    }
}
