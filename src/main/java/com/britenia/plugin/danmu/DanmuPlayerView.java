/*
 * Wraps a library DanmuView attached to a plugin container and remembers the instance id that keys
 * it in the registry. createPlayer builds the view on the host context and adds it at the z-order
 * ZIndexCalc gives for "danmu", posting the add when called off the main thread. play, options,
 * stop and release forward to the view: JSON texts become a string list, JSON settings become an
 * Options object, stop destroys the view, and release also detaches it.
 */
package com.britenia.plugin.danmu;

import android.graphics.Rect;
import android.text.TextUtils;

import com.britenia.lib.danmu.DanmuView;
import com.britenia.lib.danmu.config.Options;
import com.britenia.lib.danmu.config.Position;
import com.britenia.lib.danmu.config.Speed;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.image.player.utils.ThreadUtils;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.sunday.plugin.base.ScreenUtils;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DanmuPlayerView {
    private final String instanceId;
    private final DanmuView playerView;
    private final IViewContainer container;

    public DanmuPlayerView(IViewContainer container, DanmuView playerView, String instanceId) {
        this.container = container;
        this.playerView = playerView;
        this.instanceId = instanceId;
    }

    public static DanmuPlayerView createPlayer(IViewContainer container, Rect rect, String instanceId, IPluginCallback callback) {
        DanmuView playerView = new DanmuView(MyPlugin.i().getHostContext());
        int zIndex = ZIndexCalc.getZIndexByType("danmu");
        // Off the main thread the wrapper is returned before the posted add has run.
        if (ThreadUtils.mainThread()) {
            container.addView(playerView, rect, zIndex);
        } else {
            Worker.M.post(() -> {
                container.addView(playerView, rect, zIndex);
            });
        }
        return new DanmuPlayerView(container, playerView, instanceId);
    }

    public String getPlayerId() {
        return instanceId;
    }

    public void release() {
        // The view is destroyed before it is removed from the container.
        stop();
        if (container != null) {
            container.removeView(playerView);
        }
    }

    public void stop() {
        playerView.destroy();
    }

    public void play(JSONArray danmuList) {
        // A null or empty list returns without touching the view.
        if (danmuList == null || danmuList.length() == 0) {
            return;
        }

        int length = danmuList.length();
        List<String> danmus = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            // Each element goes through optString, so non-string entries are added as their text
            // form.
            String text = danmuList.optString(i);
            danmus.add(text);
        }
        playerView.addDanmu(danmus);
    }

    public void options(JSONObject options) {
        if (null == options) {
            return;
        }
        String speed = options.optString("speed");
        String position = options.optString("position");
        // A missing fontSize defaults to 25. The value goes through px2dp before setTextSize.
        int fontSize = options.optInt("fontSize", 25);

        // Options start from defaults on every call, so a setting left out goes back to its
        // default instead of keeping an earlier value.
        Options o = Options.defaultOptions();
        o.setLineSpace(4);
        o.setTextSize(ScreenUtils.px2dp(playerView.getContext(), fontSize));
        o.setSpeed(convert(speed));
        o.setPosition(Position.of(position, Position.POS_TOP_12));
        playerView.setOptions(o);
    }

    private Speed convert(String speed) {
        // The empty check also covers null, which would otherwise throw in the string switch.
        if (TextUtils.isEmpty(speed)) {
            return Speed.NORMAL;
        }
        switch (speed) {
            case "slow":
                return Speed.SLOW;
            case "fast":
                return Speed.FAST;
            default:
                return Speed.NORMAL;
        }
    }
}
