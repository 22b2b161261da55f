/*
 * Static registry and command entry point for playlist players, keyed by the id each RenderHandler
 * generates. createPlayer reads the position and target container from a JSON config, builds a
 * RenderHandler, attaches it and registers it. invokePlayer then routes JSON commands of the form
 * {"func": ..., "args": {...}} to preload, play or release on that handler. The shared map is
 * guarded by synchronizing on it. View work runs directly when the caller is already on the main
 * looper and is otherwise posted to Worker.M. Every change to the map size is reported to
 * ResMonitorHelper under "PListV2".
 */
package com.britenia.plugin.playlistv2;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.britenia.plugin.ResMonitorHelper;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.playlistv2.data.PlaylistParser;
import com.britenia.plugin.playlistv2.model.PlayItem;
import com.britenia.plugin.playlistv2.model.Pos;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlaylistV2 播放器实例管理
 */
public class PlaylistV2Helper {
    private static final String TAG = "PlaylistV2Helper";

    /**
     * Result strings returned to callers of invokePlayer.
     */
    private static final String SUCCESS = "INVOKE_SUCCESS";

    private static final String ERROR = "INVOKE_ERROR";

    /**
     * Shared across calling threads; every access goes through a synchronized block on this map.
     */
    private static Map<String, RenderHandler> handlerMap = new HashMap<>();


    /**
     * 释放实例
     */
    public static void clearAll() {
        Collection<RenderHandler> values;
        // The map is copied and emptied under the lock, and the handlers are released outside it,
        // so the lock is not held while a release runs or is posted.
        synchronized (handlerMap) {
            values = new ArrayList<>(handlerMap.values());
            handlerMap.clear();
        }
        for (RenderHandler handler : values) {
            handleRelease(handler);
        }
        ResMonitorHelper.set("PListV2", 0);
    }

    public static void putPlayer(String id, RenderHandler renderHandler) {
        int size;
        synchronized (handlerMap) {
            handlerMap.put(id, renderHandler);
            size = handlerMap.size();
        }
        // The size is read inside the lock and reported outside it. A put with an existing id
        // replaces the handler and leaves the count unchanged.
        ResMonitorHelper.set("PListV2", size);
    }

    public static RenderHandler get(String id) {
        synchronized (handlerMap) {
            return handlerMap.get(id);
        }
    }

    public static RenderHandler remove(String id) {
        RenderHandler remove;
        int size;
        synchronized (handlerMap) {
            remove = handlerMap.remove(id);
            size = handlerMap.size();
        }
        ResMonitorHelper.set("PListV2", size);
        return remove;
    }


    private static void handleRelease(RenderHandler handler) {
        if (handler == null) {
            return;
        }
        // On the main looper the release runs at once. From any other thread it is posted to
        // Worker.M and so happens after this method returns.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            handler.release();
        } else {
            Worker.M.post(() -> {
                handler.release();
            });
        }
    }


    /**
     * 线程安全调用
     */
    public static String invokePlayer(String playerId, String args) {
        // A malformed args string only prints the exception. func then stays null, and the empty
        // check below turns that into ERROR.
        String func = null;
        JSONObject innerArgs = null;
        try {
            JSONObject jsonObject = new JSONObject(args);
            func = jsonObject.optString("func");
            innerArgs = jsonObject.optJSONObject("args");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.log(TAG, "invokePlayer: " + args);
        int funcCode;
        if (TextUtils.isEmpty(func)) {
            Log.e(TAG, "args format error");
            return ERROR;
        }

        RenderHandler handler = get(playerId);
        // An unknown id gets a plain message instead of ERROR, so callers can tell the two cases
        // apart.
        if (handler == null) {
            return "player view not found.";
        }
        // Command names are first mapped to codes; any name other than preload, play or release
        // becomes -1 and returns ERROR.
        switch (func) {
            case "preload":
                funcCode = 0;
                break;
            case "play":
                funcCode = 1;
                break;
            case "release":
                funcCode = 2;
                break;
            default:
                funcCode = -1;
                break;
        }
        switch (funcCode) {
            case 0:
                return handlePreload(handler, innerArgs);
            case 1:
                return handlePlay(handler, innerArgs);
            case 2:
                // This only releases the handler; the id stays in handlerMap, unlike with
                // release(String).
                handleRelease(handler);
                return SUCCESS;
            default:
                return ERROR;
        }
    }

    private static String handlePreload(RenderHandler handler, JSONObject innerArgs) {
        // Runs on the calling thread, unlike play, and passes innerArgs as is, null included.
        List<PlayItem> itemList = new PlaylistParser(innerArgs).parse();
        handler.preload(itemList);
        return SUCCESS;
    }

    private static String handlePlay(RenderHandler handler, JSONObject innerArgs) {
        // A missing args object becomes an empty one, so startIndex falls back to 0.
        if (innerArgs == null) {
            innerArgs = new JSONObject();
        }
        int startIndex = innerArgs.optInt("startIndex", 0);
        List<PlayItem> itemList = new PlaylistParser(innerArgs).parse();
        // The list is parsed on the calling thread; only the handoff to the handler is posted to
        // Worker.M when the caller is off the main looper.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            handler.setPlaylist(itemList, startIndex);
        } else {
            Worker.M.post(() -> {
                handler.setPlaylist(itemList, startIndex);
            });
        }
        return SUCCESS;
    }

    /**
     * Returns null when Pos rejects the config with a JSONException, which createPlayer reports as
     * error 2023.
     */
    private static Pos parsePlayerPosition(String clientConfig) {
        try {
            return new Pos(clientConfig);
        } catch (JSONException ignored) {
        }
        return null;
    }

    public static String createPlayer(String clientConfig, IPluginCallback callback) {
        Log.i(TAG, "createPlayer " + clientConfig);
        Pos pos = parsePlayerPosition(clientConfig);
        if (pos == null) {
            MyPlugin.i().reportErrorLogic("2023", "播放器位置参数解析错误");
            Log.e(TAG, "position not present");
            return null;
        }
        // Stays at the host app container when the config has no targetPluginId or is not valid
        // JSON.
        String targetPluginId = "zlzp-hostApp";
        try {
            JSONObject jsonObject = new JSONObject(clientConfig);
            String optString = jsonObject.optString("targetPluginId", "zlzp-hostApp");
            targetPluginId = optString;
        } catch (JSONException e) {
        }

        IViewContainer container = MyPlugin.i().findContainerByPluginId(targetPluginId);
        if (container == null) {
            MyPlugin.i().reportErrorLogic("2025", "容器加载失败");
            Log.e(TAG, "容器加载失败 " + targetPluginId);
            return null;
        }
        Context context = MyPlugin.i().getHostContext();
        // The handler is registered right after attach is issued. When attach was posted, the id
        // is returned before the view is in the container.
        RenderHandler renderHandler = RenderHandler.create(context, pos, callback);
        attachOnMainThread(renderHandler, container);
        String id = renderHandler.id();
        putPlayer(id, renderHandler);
        return id;
    }

    private static void attachOnMainThread(RenderHandler renderHandler, IViewContainer container) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            renderHandler.attachTo(container);
        } else {
            Worker.M.post(() -> {
                renderHandler.attachTo(container);
            });
        }
    }

    public static void release(String id) {
        // Removal comes first, so a second release with the same id finds nothing and returns.
        RenderHandler handler = remove(id);
        if (handler == null) {
            return;
        }
        handleRelease(handler);
    }

}
