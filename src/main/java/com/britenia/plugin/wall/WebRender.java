/*
 * Renders a web item for a fixed time by sending events through IPluginCallback instead of drawing
 * anything itself. `play` stores the id and duration and reports ready at once. `start` records
 * the start time, sends a "start-item" event after 10 ms, and schedules `playTimer` to call
 * `onEnd` once the duration passes. `stop` cancels that timer, paints the parent black and sends
 * "stop-item".
 */
package com.britenia.plugin.wall;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.sunday.plugin.base.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRender extends RenderBase {

    private String id;
    private long timeDuration;
    private long startTimestamp;
    private final ViewGroup parent;
    private final IPluginCallback callback;
    private Runnable playTimer = () -> {
        onEnd();
        Log.i("WebRender", "web play completed");
    };

    public WebRender(ViewGroup parent, IPluginCallback callback) {
        this.parent = parent;
        this.callback = callback;
    }

    @Override
    public int currentPos() {
        // Elapsed uptime since `start`: for example, started at 10000 and read at 12500 gives
        // 2500. The result is 0 before `start` and after `stop`.
        return startTimestamp <= 0 ? 0 : (int) (SystemClock.uptimeMillis() - startTimestamp);
    }

    @Override
    public void play(String id, long timeDuration) {
        removeCallbacks(playTimer);
        this.id = id;
        startTimestamp = 0;
        // Durations below 5000 ms are raised to 5000 (3000 becomes 5000, 8000 stays 8000).
        this.timeDuration = timeDuration < 5000 ? 5000 : timeDuration;
        parent.setBackgroundColor(Color.TRANSPARENT);
        onReady();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void start() {
        startTimestamp = SystemClock.uptimeMillis();
        postDelay(() -> invokeWebPlayer(id, "start-item"), 10);
        // Cancelling first means a repeated `start` reschedules the end instead of letting `onEnd`
        // fire twice.
        removeCallbacks(playTimer);
        postDelay(playTimer, timeDuration);
    }

    @Override
    public void stop() {
        removeCallbacks(playTimer);
        startTimestamp = 0;
        parent.setBackgroundColor(0XFF000000);
        // The id is captured now, so the delayed stop event names the item being stopped even if
        // `play` changes `id` within the 10 ms.
        final String stopId = id;
        postDelay(() -> invokeWebPlayer(stopId, "stop-item"), 10);
    }

    private void invokeWebPlayer(String id, String started) {
        // No event is sent when there is no callback or the id is null or empty.
        if (null == callback || TextUtils.isEmpty(id)) {
            return;
        }
        JSONObject jo = new JSONObject();
        try {
            jo.put("event", started);
            jo.put("id", id);
        } catch (JSONException e) {
            // ignored
        }
        // The payload is, for example, {"event":"start-item","id":"abc"}, passed together with the
        // same id.
        callback.call(id, jo.toString());
    }

}
