/*
 * Keeps a registry of live player views keyed by player id and turns JSON command strings into
 * calls on them. createPlayer parses the position and target plugin id, asks MyPlugin.i() for the
 * view container, builds a QsyPlayerView and registers it. invokePlayer then looks the view up by
 * that same id and dispatches on the "func" field. Every change to the registry reports its new
 * size to ResMonitorHelper under the "QVideo" key. Player calls made off the main thread go
 * through Worker.M.post rather than running inline, and numeric reads go through onMain.
 */
package com.britenia.plugin.player;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.britenia.plugin.ResMonitorHelper;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.views.PlayItem;
import com.britenia.plugin.player.views.QsyPlayerView;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerHelper {

    private static final String TAG = "PlayerHelper";
    /**
     * Plain string results handed back by invokePlayer; some commands return other strings
     * instead, such as a number, a state or "true".
     */
    private static final String SUCCESS = "INVOKE_SUCCESS";
    private static final String ERROR = "INVOKE_ERROR";

    /**
     * Shared registry from player id to view; every access locks on the map itself, and the lock
     * is not held while a player is released or ResMonitorHelper is updated.
     */
    private static Map<String, QsyPlayerView> playerMap = new HashMap<>();

    public static void clearAll() {
        Collection<QsyPlayerView> views;
        synchronized (playerMap) {
            // Copies the views under the lock and releases them afterwards, because handleRelease
            // removes each one from playerMap; removing while iterating the live values would
            // throw ConcurrentModificationException.
            views = new ArrayList<>(playerMap.values());
        }
        for (QsyPlayerView qp : views) {
            handleRelease(qp);
        }
        // Reported as zero here even though each release above has already reported the shrinking
        // size.
        ResMonitorHelper.set("QVideo", 0);
    }

    public static void putPlayer(String playerIndex, QsyPlayerView qsyPlayerView) {
        int size;
        synchronized (playerMap) {
            playerMap.put(playerIndex, qsyPlayerView);
            // The size is read inside the lock so the reported count matches the map right after
            // this put; putting an id that already exists replaces the old view and leaves the
            // count unchanged.
            size = playerMap.size();
        }
        ResMonitorHelper.set("QVideo", size);
    }

    public static QsyPlayerView get(String playerIndex) {
        synchronized (playerMap) {
            return playerMap.get(playerIndex);
        }
    }

    public static QsyPlayerView remove(String playerIndex) {
        QsyPlayerView removed;
        int size;
        synchronized (playerMap) {
            // Removing an unknown id returns null and still reports the current size.
            removed = playerMap.remove(playerIndex);
            size = playerMap.size();
        }
        ResMonitorHelper.set("QVideo", size);
        return removed;
    }

    /**
     * Returns the new player's id, or null after reporting error code 2023 (position not parsed),
     * 2024 (no targetPluginId) or 2025 (no container for that plugin). The config is parsed twice,
     * once for the rectangle and once for the plugin id, so invalid JSON already fails at the
     * position step.
     */
    public static String createPlayer(String clientConfig, IPluginCallback invokeCallback) {
        Log.i(TAG, "createPlayer " + clientConfig);
        Rect playerPosition = parsePlayerPosition(clientConfig);
        if (playerPosition == null) {
            MyPlugin.i().reportErrorLogic("2023", "播放器位置参数解析错误");
            return null;
        }
        String targetPluginId = null;
        try {
            JSONObject jsonObject = new JSONObject(clientConfig);
            // optString gives an empty string for a missing key, which the isEmpty check below
            // treats the same as a parse failure.
            targetPluginId = jsonObject.optString("targetPluginId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(targetPluginId)) {
            MyPlugin.i().reportErrorLogic("2024", "没有目标插件的ID");
            Log.e(TAG, "没有目标插件的ID");
            return null;
        }

        IViewContainer viewContainer = MyPlugin.i().findContainerByPluginId(targetPluginId);
        if (viewContainer == null) {
            MyPlugin.i().reportErrorLogic("2025", "容器加载失败");
            Log.e(TAG, "容器加载失败");
            return null;
        }
        QsyPlayerView videoView = QsyPlayerView.createPlayer(viewContainer, playerPosition, invokeCallback);
        // The view supplies its own id; that id is both the registry key and the return value, so
        // later invokePlayer and destroyPlayer calls must pass it back.
        String playerId = videoView.getPlayerId();
        putPlayer(playerId, videoView);
        return playerId;
    }

    private static Rect parsePlayerPosition(String clientConfig) {
        try {
            JSONObject jsonObject = new JSONObject(clientConfig);
            return parsePlayerPosition(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the rectangle from the top-left corner plus size: x=10, y=20, width=100, height=50
     * gives Rect(10, 20, 110, 70). A missing or non-numeric field makes getInt throw, and the
     * catch turns that into null.
     */
    private static Rect parsePlayerPosition(JSONObject jsonObject) {
        try {
            int x = jsonObject.getInt("x");
            int y = jsonObject.getInt("y");
            int width = jsonObject.getInt("width");
            int height = jsonObject.getInt("height");
            return new Rect(x, y, x + width, y + height);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unknown ids are ignored. handleRelease calls remove again, which then finds nothing and only
     * re-reports the size.
     */
    public static void destroyPlayer(String playerIndex) {
        QsyPlayerView player = PlayerHelper.remove(playerIndex);
        if (player != null) {
            handleRelease(player);
        }
    }

    /**
     * Expects {"func": ..., "args": {...}} and returns SUCCESS, ERROR, a read value, or "video
     * view not found." when playerIndex has no registered view. Invalid JSON leaves func null and
     * yields ERROR.
     */
    public static String invokePlayer(String playerIndex, String args) {
        String func = null;
        JSONObject innerArgs = null;
        try {
            JSONObject jsonObject = new JSONObject(args);
            func = jsonObject.optString("func");
            innerArgs = jsonObject.optJSONObject("args");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "invokePlayer: " + args);

        if (TextUtils.isEmpty(func)) {
            Log.e(TAG, "args format error");
            return ERROR;
        }

        // preloadVideo returns SUCCESS for any player id, including one that is not registered.
        switch (func) {
            case "preloadVideo":
                handlePreloadVideo(innerArgs);
                return SUCCESS;
        }

        // the remaining commands operate on an existing player
        final QsyPlayerView videoView = PlayerHelper.get(playerIndex);
        if (videoView == null) {
            return "video view not found.";
        }

        switch (func) {
            // Answered without touching the view, but only once a view exists for the id.
            case "isPlPlayerEnabled":
                return "true";

            case "release":
            // Both names unregister and release the view; later commands with this id then get
            // "video view not found."
            case "dispose":
                handleRelease(videoView);
                break;
            case "stop":
                handleStop(videoView);
                break;
            case "play":
                // play, seekTo, resize and the getters return their own result instead of falling
                // through to SUCCESS.
                return handlePlay(videoView, innerArgs);
            case "start":
                handleStart(videoView);
                break;
            case "pause":
                 handlePause(videoView);
                break;
            case "seekTo":
                return handleSeek(videoView, innerArgs);

            case "unmute":
                handleUnMute(videoView);
                break;
            case "mute":
                handleMute(videoView);
                break;

            case "setVolume":
                handleSetVolume(videoView, innerArgs);
                break;
            case "getVolume":
                return handleGetVolume(videoView);

            case "currentTime":
                return handleCurrentTime(videoView);
            case "duration":
                return handleGetDuration(videoView);
            case "resize":
                return handleResize(videoView, innerArgs);
            case "getState":
                return handleGetState(videoView);

            case "setPlayListInfo":
                setPlayListInfo(videoView, innerArgs);
                break;
            default:
                // 没有处理的以下情况走这里
                return ERROR;
        }
        return SUCCESS;
    }

    /**
     * Builds a PlayItem from each entry's name, poster and id, then hands curId, the list and
     * playNext to the view. Null args or a missing or empty list leave the view unchanged, and
     * playNext defaults to true when absent.
     */
    private static void setPlayListInfo(final QsyPlayerView videoView, JSONObject innerArgs) {
        if (innerArgs == null) {
            return;
        }
        String curId = innerArgs.optString("curId");
        JSONArray list = innerArgs.optJSONArray("list");
        boolean playNext = innerArgs.optBoolean("playNext", true);
        if (list == null || list.length() == 0) {
            return;
        }
        int len = list.length();
        final List<PlayItem> playItems = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            JSONObject object = list.optJSONObject(i);
            PlayItem item = new PlayItem();
            item.setName(object.optString("name"));
            item.setPoster(object.optString("poster"));
            item.setId(object.optString("id"));
            playItems.add(item);
        }
        // The list is built on the calling thread and only the view call is moved, so the lambda
        // captures the finished list.
        if (isMainThread()) {
            videoView.setPlayListInfo(curId, playItems, playNext);
        } else {
            Worker.M.post(() -> videoView.setPlayListInfo(curId, playItems, playNext));
        }
    }

    private static void handleUnMute(final QsyPlayerView videoView) {
        if (isMainThread()) {
            videoView.unmute();
        } else {
            Worker.M.post(videoView::unmute);
        }
    }

    private static void handleMute(final QsyPlayerView videoView) {
        if (isMainThread()) {
            videoView.mute();
        } else {
            Worker.M.post(videoView::mute);
        }
    }

    /**
     * True when the calling thread's Looper is the main Looper; a thread without a Looper gets
     * null and counts as not main.
     */
    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static void handlePreloadVideo(JSONObject innerArgs) {
        if (innerArgs == null) {
            return;
        }
        String videoUrl = innerArgs.optString("videoUrl");
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }
    }

    private static String handleGetDuration(QsyPlayerView videoView) {
        // Blocks the caller until the value is read, then returns the duration as its decimal
        // string.
        return onMain(() -> String.valueOf(videoView.duration()));
    }

    private static String handleGetState(QsyPlayerView videoView) {
        return videoView.getPlayerState();
    }

    /**
     * Accepts the same x, y, width and height fields as createPlayer; bad fields return ERROR and
     * leave the view as it is. SUCCESS can be returned before a posted resize has run.
     */
    private static String handleResize(QsyPlayerView videoView, JSONObject args) {
        if (args == null) {
            return ERROR;
        }
        Rect rect = parsePlayerPosition(args);
        if (rect == null) {
            Log.e(TAG, "resize args error -> " + args.toString());
            return ERROR;
        }

        if (isMainThread()) {
            videoView.resize(rect);
        } else {
            Worker.M.post(() -> videoView.resize(rect));
        }
        return SUCCESS;
    }

    private static String handleCurrentTime(QsyPlayerView videoView) {
        return onMain(() -> String.valueOf(videoView.currentTime()));
    }

    /**
     * Reads a value on the main thread, where the player engines (ExoPlayer) must be called, and
     * waits for it when invoked from another thread.
     */
    private static String onMain(Callable<String> read) {
        // On the main thread the task runs inline before get(), so get() returns at once there. A
        // failure in the read, or an interrupt during get(), reaches the caller wrapped in a
        // RuntimeException.
        FutureTask<String> task = new FutureTask<>(read);
        if (isMainThread()) {
            task.run();
        } else {
            Worker.M.post(task);
        }
        try {
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void handleRelease(final QsyPlayerView videoView) {
        // Unregisters first, on the calling thread, so the id stops resolving right away even when
        // the release itself is posted and runs later.
        MyPlugin.i().removeIdMap(videoView.getPlayerId());
        PlayerHelper.remove(videoView.getPlayerId());
        if (isMainThread()) {
            // The trace timestamp is taken when release actually runs, which on the other path is
            // inside the posted block.
            MyPlugin.i().traceInfo("handleRelease " + SystemClock.uptimeMillis());
            videoView.release();
        } else {
            Worker.M.post(() -> {
                MyPlugin.i().traceInfo("handleRelease " + SystemClock.uptimeMillis());
                videoView.release();
            });
        }
    }

    private static void handleStop(final QsyPlayerView videoView) {
        if (isMainThread()) {
            videoView.stop();
        } else {
            Worker.M.post(videoView::stop);
        }
    }

    /**
     * Clamps the volume to the range 0 to 1: 1.5 becomes 1.0 and -0.2 becomes 0.0.
     */
    private static void handleSetVolume(final QsyPlayerView videoView, JSONObject innerArgs) {
        if (innerArgs == null) {
            return;
        }

        float volume = (float) innerArgs.optDouble("volume");
        if (volume < 0.0F) {
            volume = 0.0F;
        }
        if (volume > 1.0F) {
            volume = 1.0F;
        }

        if (isMainThread()) {
            videoView.setVolume(volume);
        } else {
            // Copied into a new local because volume is reassigned by the clamping, and a lambda
            // can only capture effectively final variables.
            final float volume1 = volume;
            Worker.M.post(() -> videoView.setVolume(volume1));
        }
    }

    private static String handleGetVolume(QsyPlayerView videoView) {
        float volume = videoView.getVolume();
        return String.valueOf(volume);
    }

    /**
     * seekPos is multiplied by 1000 and truncated to a long for the view, so 12.345 becomes 12345.
     * Negative values return ERROR; values from 0 up to but not including 1 return SUCCESS without
     * seeking.
     */
    private static String handleSeek(final QsyPlayerView videoView, JSONObject innerArgs) {
        if (innerArgs == null) {
            return ERROR;
        }
        double seekPos = innerArgs.optDouble("seekPos");
        if (seekPos < 0) {
            return ERROR;
        }
        if (seekPos < 1.0) {
            return SUCCESS;
        }
        if (isMainThread()) {
            videoView.seekTo((long) (seekPos * 1000));
        } else {
            Worker.M.post(() -> videoView.seekTo((long) (seekPos * 1000)));
        }
        return SUCCESS;
    }

    private static void handlePause(final QsyPlayerView videoView) {
        if (isMainThread()) {
            videoView.pause();
        } else {
            Worker.M.post(videoView::pause);
        }
    }

    private static void handleStart(final QsyPlayerView videoView) {
        if (isMainThread()) {
            videoView.start();
        } else {
            Worker.M.post(videoView::start);
        }
    }

    /**
     * Needs a non-empty url; options may be absent and is then passed on as null. SUCCESS only
     * means the call was issued, since off the main thread play runs later.
     */
    private static String handlePlay(final QsyPlayerView videoView, JSONObject args) {
        if (args == null) {
            return ERROR;
        }
        String url = args.optString("url");

        JSONObject options = args.optJSONObject("options");
        if (TextUtils.isEmpty(url)) {
            return ERROR;
        }
        if (isMainThread()) {
            videoView.play(url, options);
        } else {
            Worker.M.post(() -> videoView.play(url, options));
        }
        return SUCCESS;
    }
}
