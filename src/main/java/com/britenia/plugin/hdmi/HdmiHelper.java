/*
 * Static helpers for HDMI playback through the Android TV input framework, plus a process-wide
 * registry of players keyed by id. createTvInputPlayer parses a JSON config into a screen
 * rectangle and a target plugin id, builds an HdmiViewPluginWrapper in that plugin's container and
 * stores it, then returns the wrapper's id. invoke and release later look the player up by that
 * id. Every registry access locks on the map itself, while releasing a wrapper happens outside the
 * lock. getConnectedList and buildChannelUriForInput are used by the wrapper and HdmiView to pick
 * and tune an input.
 */
package com.britenia.plugin.hdmi;

import android.graphics.Rect;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.sunday.plugin.base.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HdmiHelper {

    public static final String TAG = "HdmiHelper";

    /**
     * Returns null below Lollipop, where the TV input API does not exist. A passthrough input such
     * as an HDMI port gets a URI naming the input itself, while any other input gets the URI of
     * its channel list.
     */
    public static Uri buildChannelUriForInput(TvInputInfo info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        if (info.isPassthroughInput()) {
            return TvContract.buildChannelUriForPassthroughInput(info.getId());
        } else {
            return TvContract.buildChannelsUriForInput(info.getId());
        }
    }

    /**
     * Maps the three TvInputManager input states to Chinese labels (disconnected, connected,
     * connected but on standby); any other value gets the unknown-state label.
     */
    public static String stateName(int state) {
        String stateName;
        switch (state) {
            case TvInputManager.INPUT_STATE_DISCONNECTED:
                stateName = "已断开";
                break;
            case TvInputManager.INPUT_STATE_CONNECTED:
                stateName = "已接入";
                break;
            case TvInputManager.INPUT_STATE_CONNECTED_STANDBY:
                stateName = "已接入,未激活";
                break;
            default:
                stateName = "未知状态";
                break;
        }
        return stateName;
    }

    /**
     * Keeps only HDMI inputs whose state is fully CONNECTED, in the manager's order, so
     * CONNECTED_STANDBY ports are skipped. A null or empty input list yields a new empty list,
     * never null.
     */
    public static List<TvInputInfo> getConnectedList(TvInputManagerCompat manager) {
        List<TvInputInfo> list = new ArrayList<>();
        List<TvInputInfo> inputs = manager.getTvInputList();
        if (inputs == null || inputs.size() <= 0) {
            return list;
        }
        for (int i = 0, s = inputs.size(); i < s; i++) {
            TvInputInfo info = inputs.get(i);
            if (info.getType() == TvInputInfo.TYPE_HDMI) {
                int state = manager.getInputState(info.getId());
                if (state == TvInputManager.INPUT_STATE_CONNECTED) {
                    list.add(info);
                    Log.i(TAG, "HDMI CONNECTED " + info);
                }
            }
        }
        return list;
    }

    /**
     * Registry of live players, keyed by the id each wrapper generates; every access locks on this
     * map.
     */
    private static Map<String, HdmiViewPluginWrapper> viewMap = new HashMap<>();

    public static void clearAll() {
        Collection<HdmiViewPluginWrapper> list;
        synchronized (viewMap) {
            // Copies the values under the lock so that each release runs without holding it; the
            // entries themselves are left in the map.
            list = new ArrayList<>(viewMap.values());
        }
        for (HdmiViewPluginWrapper view : list) {
            handleRelease(view);
        }
    }

    private static void handleRelease(HdmiViewPluginWrapper view) {
        view.release();
    }

    public static void putPlayer(String playerId, HdmiViewPluginWrapper hdmiView) {
        synchronized (viewMap) {
            viewMap.put(playerId, hdmiView);
        }
    }

    public static HdmiViewPluginWrapper get(String playerId) {
        synchronized (viewMap) {
            return viewMap.get(playerId);
        }
    }

    public static HdmiViewPluginWrapper remove(String playerId) {
        synchronized (viewMap) {
            return viewMap.remove(playerId);
        }
    }

    // 创建播放器
    public static String createTvInputPlayer(String clientConfig, IPluginCallback callback) {
        //解析客户端传递过来的播放器位置大小信息
        Rect playerPosition = parsePlayerPosition(clientConfig);
        String targetPluginId = null;
        try {
            // A config without targetPluginId falls back to the default id; if the config is not
            // valid JSON, the id stays null.
            targetPluginId = new JSONObject(clientConfig).optString("targetPluginId", "zlzp-hostApp");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //创建播放器View
        IViewContainer pluginContainer = MyPlugin.i().findContainerByPluginId(targetPluginId);
        HdmiViewPluginWrapper tpPlayer = HdmiViewPluginWrapper.obtain(pluginContainer, playerPosition,
            MyPlugin.i().getHostContext());
        //将播放器放入缓存Map中
        String playerId = tpPlayer.getId();
        putPlayer(playerId, tpPlayer);

        //返回播放器ID
        return playerId;
    }

    /**
     * Builds a rect from the x, y, width and height keys. For example, x=10, y=20, width=300 and
     * height=200 give Rect(10, 20, 310, 220). Any missing key or invalid JSON returns null.
     */
    private static Rect parsePlayerPosition(String clientConfig) {
        try {
            //解析配置信息
            JSONObject configObj = new JSONObject(clientConfig);
            int x = configObj.getInt("x");
            int y = configObj.getInt("y");
            int width = configObj.getInt("width");
            int height = configObj.getInt("height");
            return new Rect(x, y, x + width, y + height);
        } catch (Exception e) {
        }
        return null;
    }

    public static void release(String playerId) {
        HdmiViewPluginWrapper player = get(playerId);
        if (player == null) {
            return;
        }
        // The entry is removed from the registry before releasing, so later lookups by this id
        // find nothing.
        remove(playerId);
        handleRelease(player);
    }

    /**
     * Returns "ERROR" for an unknown id, unparseable params, or a missing or unrecognised func.
     * Only "stop" is handled: it releases the player's view and monitoring but, unlike
     * release(String), keeps the registry entry.
     */
    public static String invoke(String playerId, String clientParam) {
        HdmiViewPluginWrapper player = get(playerId);
        if (player == null) {
            return "ERROR";
        }

        // 解析客户端参数
        String fun = null;
        try {
            JSONObject paramJsonObj = new JSONObject(clientParam);
            fun = paramJsonObj.optString("func");
        } catch (JSONException e) {
        }
        if (TextUtils.isEmpty(fun)) {
            return "ERROR";
        }
        switch (fun) {
            case "stop":
                player.release();
                return "SUCCESS";
        }
        return "ERROR";
    }
}
