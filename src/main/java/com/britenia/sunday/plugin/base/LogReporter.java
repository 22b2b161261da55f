/*
 * Turns player errors and play records into JSON events and passes each one to LogReport.send
 * under its event id. Both methods fill a fresh JSONObject; if building it fails, the failure is
 * logged and no event is sent.
 */
package com.britenia.sunday.plugin.base;

import com.britenia.zlzp.debug.LogReport;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the player's log events and hands them to LogReport, which forwards them to the
 * "app_Logging" plugin. A null value leaves its key out.
 */
public class LogReporter {
    private static final String TAG = "LogReporter";

    public static void reportErrorLogic(String code, String msg, HashMap<String, Object> extra) {
        JSONObject event = new JSONObject();
        try {
            event.put("eventId", "errorlogic");
            event.put("errorCode", code);
            event.put("message", msg);
            if (extra != null) {
                // Extra entries are put after the fixed keys, so an extra named eventId, errorCode
                // or message replaces that value.
                for (Map.Entry<String, Object> entry : extra.entrySet()) {
                    event.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            // JSONObject.put throws for a non-finite number such as Double.NaN in extra, and the
            // half-built event is then dropped.
            Log.e(TAG, "build errorlogic event failed", e);
            return;
        }
        LogReport.send("errorlogic", event);
    }

    public static void reportPlaylog(String player, String eid, String desc, String title, String url, String version) {
        JSONObject event = new JSONObject();
        try {
            event.put("eventId", "playlog");
            event.put("player", player);
            event.put("eid", eid);
            event.put("desc", desc);
            event.put("title", title);
            event.put("url", url);
            event.put("playerver", version);
        } catch (JSONException e) {
            Log.e(TAG, "build playlog event failed", e);
            return;
        }
        LogReport.send("playlog", event);
    }
}
