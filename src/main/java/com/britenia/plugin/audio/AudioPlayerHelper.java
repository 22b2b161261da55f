/*
 * Keeps a registry of audio players keyed by random instance ids and drives them from JSON
 * commands. createPlayer registers a new player and returns its id. invokePlayer parses a command
 * such as {"func":"pause"}, maps the name to an internal code, finds the player and dispatches to
 * a handler, returning a result string. Handlers that change playback run directly when called on
 * the main looper and are otherwise posted through Worker.M, while query handlers read the player
 * on the calling thread. Every change to the shared map republishes its size to ResMonitorHelper
 * under "QAudio".
 */
package com.britenia.plugin.audio;

import android.os.Looper;
import android.text.TextUtils;

import com.britenia.plugin.ResMonitorHelper;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerHelper {

    private static final String ERROR = "INVOKE_ERROR";
    private static final String SUCCESS = "INVOKE_SUCCESS";

    private static final String TAG = "AudioPlayerHelper";

    /**
     * Shared across threads: every access synchronizes on this map, and players leave it through
     * remove, which handleRelease and destroyPlayer call.
     */
    private static Map<String, AudioPlayer> playerMap = new HashMap<>();

    public static void clearAll() {
        Collection<AudioPlayer> players;
        // The players are copied under the lock and released afterwards, because handleRelease
        // calls remove, which takes the same lock and changes the map; removing while iterating
        // the live values would throw ConcurrentModificationException.
        synchronized (playerMap) {
            players = new ArrayList<>(playerMap.values());
        }
        for (AudioPlayer player : players) {
            handleRelease(player);
        }

        // Publishes a count of zero directly instead of reading the map size.
        ResMonitorHelper.set("QAudio", 0);
    }

    public static void putPlayer(String instanceId, AudioPlayer player) {
        int count;
        synchronized (playerMap) {
            playerMap.put(instanceId, player);
            // The size is read inside the lock so the reported count matches this insertion; a
            // duplicate id replaces the old player without growing the count.
            count = playerMap.size();
        }

        ResMonitorHelper.set("QAudio", count);
    }

    public static AudioPlayer get(String instanceId) {
        synchronized (playerMap) {
            return playerMap.get(instanceId);
        }
    }

    public static AudioPlayer remove(String instanceId) {
        AudioPlayer player;
        int count;
        synchronized (playerMap) {
            player = playerMap.remove(instanceId);
            count = playerMap.size();
        }

        ResMonitorHelper.set("QAudio", count);
        return player;
    }

    public static String createPlayer(String config, IPluginCallback callback) {
        Log.i(TAG, "createPlayer " + config);
        // The id is the only handle callers get, and later invokePlayer and destroyPlayer calls
        // must pass it back.
        String instanceId = Utils.randomId();
        AudioPlayer player = new AudioPlayer(instanceId, callback);
        putPlayer(instanceId, player);
        return instanceId;
    }

    public static String invokePlayer(String instanceId, String params) {

        // parse params
        String func = null;
        JSONObject args = null;

        // A malformed string leaves func null, and optString yields an empty string when func is
        // absent, so both cases end in the empty check below.
        try {
            JSONObject json = new JSONObject(params);
            func = json.optString("func");
            args = json.optJSONObject("args");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(func)) {
            // 上报异常
            MyPlugin.i().reportErrorLogic("2026", "播放器参数格式化错误");

            Log.e(TAG, "args format error");
            return ERROR;
        }

        // An unknown name keeps -1 and falls to the default branch of the dispatch, which returns
        // ERROR, but only after the player lookup succeeds.
        int fun = -1;
        switch (func) {
            case "start": {
                fun = 1;
            }
            break;
            case "stop": {
                fun = 2;
            }
            break;
            case "pause": {
                fun = 3;
            }
            break;
            case "paused": {
                fun = 4;
            }
            break;
            case "dispose": {
                fun = 5;
            }
            break;
            case "release": {
                fun = 6;
            }
            break;
            case "mute": {
                fun = 7;
            }
            break;
            case "unmute": {
                fun = 8;
            }
            break;
            case "currentTime": {
                fun = 9;
            }
            break;
            case "duration": {
                fun = 10;
            }
            break;
            case "getState": {//获取当前状态
                fun = 11;
            }
            break;
            case "play": {
                fun = 0;
            }
            break;
            default: {
                fun = -1;
            }
            break;
        }

        AudioPlayer player = get(instanceId);
        // For an unknown id, callers get this fixed message instead of the ERROR constant.
        if (player == null) {
            // 上报异常
            MyPlugin.i().reportErrorLogic("2027", "未找到对应音频播放器");
            return "image view not found.";
        }

        // Query commands return their own string: for example, paused on a stopped player returns
        // "true" and duration returns the number as text. Action commands break out to SUCCESS.
        switch (fun) {
            case 4:
                return handlePaused(player);
            case 6: {
                handleRelease(player);
            }
            break;
            case 5: {
                handleDispose(player);
            }
            break;
            case 3: {
                handlePause(player);
            }
            break;
            case 2: {
                handleStop(player);
            }
            break;
            case 1: {
                handleStart(player);
            }
            break;
            case 0: {
                handlePlay(player, args);
            }
            break;
            case 7:
                handleMute(player);
                break;
            case 8:
                handleUnMute(player);
                break;
            case 9:
                return handleCurrentTime(player);
            case 10:
                return handleGetDuration(player);
            case 11:
                return handleGetState(player);
            default:
                return ERROR;
        }
        return SUCCESS;
    }

    private static String handlePaused(final AudioPlayer player) {
        return String.valueOf(!player.isPlaying());
    }

    /**
     * The player is dropped from the id map and the registry before it is released, so the QAudio
     * count falls at once, while the release itself may run later in the posted task.
     */
    private static void handleRelease(final AudioPlayer player) {
        String playerId = player.getPlayerId();
        MyPlugin.i().removeIdMap(playerId);
        remove(playerId);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            player.release();
        } else {
            Worker.M.post(() -> player.release());
        }
    }

    private static void handleUnMute(final AudioPlayer player) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            player.unmute();
        } else {
            Worker.M.post(() -> player.unmute());
        }
    }

    private static void handleMute(final AudioPlayer player) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            player.mute();
        } else {
            Worker.M.post(() -> player.mute());
        }
    }

    private static String handleGetDuration(final AudioPlayer player) {
        return String.valueOf(player.duration());
    }

    private static String handleCurrentTime(final AudioPlayer player) {
        return String.valueOf(player.currentTime());
    }

    private static String handleGetState(final AudioPlayer player) {
        return player.getPlayerState();
    }


    /**
     * dispose calls stop on the player, the same as handleStop; only release removes the player
     * from the registry.
     */
    private static void handleDispose(final AudioPlayer player) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            player.stop();
        } else {
            Worker.M.post(() -> player.stop());
        }
    }

    private static void handlePause(final AudioPlayer player) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            player.pause();
        } else {
            Worker.M.post(() -> player.pause());
        }
    }

    private static void handleStop(final AudioPlayer player) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            player.stop();
        } else {
            Worker.M.post(() -> player.stop());
        }
    }

    /**
     * Needs args holding a non-empty url; options may be absent and is then passed on as null.
     */
    private static String handlePlay(final AudioPlayer player, JSONObject args) {
        if (null == args) {
            return ERROR;
        }
        final JSONObject options = args.optJSONObject("options");
        final String url = args.optString("url");
        if (TextUtils.isEmpty(url)) {
            // 上报异常
            MyPlugin.i().reportErrorLogic("2029", "播放地址错误");
            return ERROR;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            player.play(url, options);
        } else {
            Worker.M.post(() -> player.play(url, options));
        }
        return SUCCESS;
    }

    private static String handleStart(final AudioPlayer player) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            player.start();
        } else {
            Worker.M.post(() -> player.start());
        }
        return SUCCESS;
    }

    /**
     * Removes the id and, when a player was registered under it, releases that player through
     * handleRelease; an unknown id only updates the QAudio count.
     */
    public static void destroyPlayer(String playerId) {
        MyPlugin.i().removeIdMap(playerId);
        AudioPlayer player = remove(playerId);
        if (player != null) {
            handleRelease(player);
        }
    }
}
