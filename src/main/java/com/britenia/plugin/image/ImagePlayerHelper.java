/*
 * Keeps a registry of image player views keyed by random ids and turns JSON command strings from a
 * plugin into calls on those views. createPlayer reads a position and a target plugin id from the
 * config, finds that plugin's container, builds and registers a view and returns its id, which
 * invokePlayer then uses to dispatch on the "func" name. The map is guarded by synchronizing on
 * itself, and each put or remove reports the new size to ResMonitorHelper under "QImage". Stop,
 * resize and dispose are posted to Worker.M, play and start run at once when already on the main
 * looper, and duration and state are read on the calling thread.
 */
package com.britenia.plugin.image;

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

public class ImagePlayerHelper {
    private static final String TAG = "ImagePlayerHelper";

    private static final String ERROR = "INVOKE_ERROR";
    /**
     * These two strings are the fixed results of invokePlayer; its other results are a duration, a
     * state name or a not-found message.
     */
    private static final String SUCCESS = "INVOKE_SUCCESS";

    /**
     * 播放实例的播放器的管理
     */
    private static Map<String, ImagePlayerView> playerMap = new HashMap<>();

    /**
     * The views are copied under the lock and disposed outside it, so the map is not held while
     * posting, and the posted tasks, which remove entries later, do not change the list being
     * iterated.
     */
    public static void clearAll() {
        Collection<ImagePlayerView> playerViews;
        synchronized (playerMap) {
            playerViews = new ArrayList<>(playerMap.values());
        }
        for (ImagePlayerView view : playerViews) {
            handleDispose(view);
        }
        ResMonitorHelper.set("QImage", 0);
    }

    /**
     * Putting an id that is already present replaces the old view without disposing it; the size
     * is read inside the lock so the reported count matches the map at that moment.
     */
    public static void putPlayer(String playerId, ImagePlayerView imagePlayer) {
        int size;
        synchronized (playerMap) {
            playerMap.put(playerId, imagePlayer);
            size = playerMap.size();
        }
        ResMonitorHelper.set("QImage", size);
    }

    public static ImagePlayerView get(String playerId) {
        synchronized (playerMap) {
            return playerMap.get(playerId);
        }
    }

    /**
     * Returns null when the id is absent; the count is still reported in that case.
     */
    public static ImagePlayerView remove(String playerId) {
        ImagePlayerView ret;
        int size;
        synchronized (playerMap) {
            ret = playerMap.remove(playerId);
            size = playerMap.size();
        }
        ResMonitorHelper.set("QImage", size);
        return ret;
    }

    /**
     * Returns null after reporting code 2023, 2024 or 2025 on failure; for example
     * {"x":10,"y":20,"width":300,"height":200,"targetPluginId":"p1"} yields Rect(10,20,310,220)
     * inside the container of plugin p1.
     */
    public static String createPlayer(String config, final IPluginCallback callback) {
        Log.i(TAG, "createPlayer " + config);
        // 解析播放位置信息
        final Rect cfgPos = parsePlayerPosition(config);
        if (cfgPos == null) {
            MyPlugin.i().reportErrorLogic("2023", "播放器位置参数解析错误");
            return null;
        }

        String targetPluginId = null;
        try {
            JSONObject json = new JSONObject(config);
            // optString gives an empty string for a missing key, and a parse failure leaves null,
            // so the isEmpty check below covers both.
            targetPluginId = json.optString("targetPluginId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(targetPluginId)) {
            MyPlugin.i().reportErrorLogic("2024", "没有目标插件的ID");
            Log.e(TAG, "没有目标插件的ID");
            return null;
        }

        IViewContainer container = MyPlugin.i().findContainerByPluginId(targetPluginId);
        final IViewContainer viewContainer = container;
        if (viewContainer == null) {
            MyPlugin.i().reportErrorLogic("2025", "容器加载失败");
            Log.e(TAG, "容器加载失败");
            return null;
        }

        // 播放Id
        String playerId = Utils.randomId();
        // The view may be attached to the container later through a posted task, but it is
        // registered right away, so commands can find it by the returned id.
        ImagePlayerView imagePlayer = ImagePlayerView.createPlayer(viewContainer, cfgPos, playerId, callback);

        putPlayer(playerId, imagePlayer);
        return playerId;
    }

    /**
     * Gives null when the config is not valid JSON or lacks a position field.
     */
    private static Rect parsePlayerPosition(String config) {
        Rect cfgPos = null;
        try {
            JSONObject cfgObj = new JSONObject(config);
            cfgPos = parsePlayerPosition(cfgObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cfgPos;
    }

    /**
     * All four keys must be present and numeric, since getInt throws otherwise and the catch turns
     * that into null; the Rect stores right and bottom as x plus width and y plus height.
     */
    private static Rect parsePlayerPosition(JSONObject config) {
        Rect cfgPos;
        try {
            int x = config.getInt("x");
            int y = config.getInt("y");
            int width = config.getInt("width");
            int height = config.getInt("height");
            cfgPos = new Rect(x, y, x + width, y + height);
        } catch (Exception ignore) {
            return null;
        }
        return cfgPos;
    }

    /**
     * Expects args such as {"func":"resize","args":{"x":0,"y":0,"width":100,"height":50}}; a
     * missing func or an unknown one returns ERROR, and an unregistered id returns a not-found
     * message.
     */
    public static String invokePlayer(final String playerId, final String args) {
        String func = null;
        JSONObject argsObj = null;

        try {
            JSONObject argsVal = new JSONObject(args);
            func = argsVal.optString("func");
            argsObj = argsVal.optJSONObject("args");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 判断参数是否合法
        if (TextUtils.isEmpty(func)) {
            Log.e(TAG, "args format error");
            MyPlugin.i().reportErrorLogic("2026", "播放器参数格式化错误");
            return ERROR;
        }

        // 执行指令
        final ImagePlayerView imageView = get(playerId);
        if (imageView == null) {
            // 未找到播放实例
            MyPlugin.i().reportErrorLogic("2027", "未找到对应播放view");
            return "image view not found.";
        }
        Log.i(TAG, "invokePlayer: " + args);
        final JSONObject finalArgsObj = argsObj;
        // Play, start, stop and dispose end at the SUCCESS below once handed off, while duration,
        // resize and getState return their handler's string.
        switch (func) {
            case "play":
                handlePlay(imageView, finalArgsObj);
                break;
            case "start":
                handleStart(imageView);
                break;
            case "stop":
                handleStop(imageView);
                break;
            case "dispose":
                handleDispose(imageView);
                break;
            case "duration":
                return handleGetDuration(imageView);
            case "resize":
                return handleResize(imageView, finalArgsObj);
            case "getState":
                return handleGetState(imageView);
            default:
                return ERROR;
        }

        return SUCCESS;
    }

    private static String handleGetDuration(ImagePlayerView imageView) {
        return String.valueOf(imageView.duration());
    }

    private static String handleGetState(final ImagePlayerView imageView) {
        return imageView.getPlayerState();
    }

    /**
     * The id is removed from MyPlugin's id map and from this registry before the view is disposed,
     * all in one task on the main worker.
     */
    private static void handleDispose(final ImagePlayerView imageView) {
        Worker.M.post(new Runnable() {
            @Override
            public void run() {
                // 先从索引表移除
                MyPlugin.i().removeIdMap(imageView.getPlayerId());
                remove(imageView.getPlayerId());
                imageView.dispose();
            }
        });
    }

    /**
     * The rect is checked on the calling thread so bad arguments return ERROR at once; only the
     * resize itself is posted.
     */
    private static String handleResize(final ImagePlayerView imageView, final JSONObject finalArgsObj) {
        if (finalArgsObj == null) {
            return ERROR;
        }
        final Rect cfgPos = parsePlayerPosition(finalArgsObj);
        if (cfgPos == null) {
            Log.e(TAG, "resize args error -> " + finalArgsObj.toString());
            return ERROR;
        }
        Worker.M.post(new Runnable() {
            @Override
            public void run() {
                // 重新调整位置
                imageView.resize(cfgPos);
            }
        });
        return SUCCESS;
    }

    /**
     * Always posted, even when called on the main thread.
     */
    private static void handleStop(final ImagePlayerView imageView) {
        Worker.M.post(
                new Runnable() {
                    @Override
                    public void run() {
                        imageView.stop();
                    }
                }
        );
    }

    /**
     * Needs an "imageSources" array inside args; "options" may be absent, in which case PlayOption
     * falls back to its defaults.
     */
    private static String handlePlay(final ImagePlayerView imageView, final JSONObject args) {
        if (args == null) {
            return ERROR;
        }
        final JSONObject options = args.optJSONObject("options");
        final JSONArray imageSources = args.optJSONArray("imageSources");
        if (imageSources == null) {
            MyPlugin.i().reportErrorLogic("2029", "播放地址错误");
            return ERROR;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            imageView.play(imageSources, options);
        } else {
            Worker.M.post(new Runnable() {
                @Override
                public void run() {
                    imageView.play(imageSources, options);
                }
            });
        }
        return SUCCESS;
    }

    /**
     * Runs directly on the main looper and is posted otherwise, the same pattern as handlePlay.
     */
    private static String handleStart(final ImagePlayerView imageView) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            imageView.start();
        } else {
            Worker.M.post(new Runnable() {
                @Override
                public void run() {
                    imageView.start();
                }
            });
        }
        return SUCCESS;
    }

    /**
     * The handleDispose posted here removes the id again and finds nothing, so dispose runs
     * once.
     */
    public static void destroyPlayer(String playerId) {
        // The registry entry is removed synchronously, so the id is already gone for get when this
        // method returns.
        MyPlugin.i().removeIdMap(playerId);
        ImagePlayerView imagePlayer = remove(playerId);
        if (imagePlayer != null) {
            handleDispose(imagePlayer);
        }
    }
}
