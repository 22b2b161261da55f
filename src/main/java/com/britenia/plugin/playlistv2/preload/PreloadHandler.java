/*
 * Downloads ahead the media a list of play items refers to and reports the outcome to a plugin
 * callback. preload collects the content of each image and video layout item, hands the set to
 * DownloadHelper.I.downloadAll, and turns its error and finish callbacks into JSON events. Those
 * events are posted through Worker.M to callback.call with the stored instanceId.
 */
package com.britenia.plugin.playlistv2.preload;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.download.DownloadHelper;
import com.britenia.plugin.playlistv2.model.Item;
import com.britenia.plugin.playlistv2.model.PlayItem;
import com.britenia.sunday.plugin.base.Collections;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PreloadHandler {

    private final IPluginCallback callback;
    private final String instanceId;

    public PreloadHandler(String instanceId, IPluginCallback callback) {
        this.instanceId = instanceId;
        this.callback = callback;
    }

    public void preload(List<PlayItem> items) {
        Set<String> preloadItems = parsePreloadItem(items);
        // Nothing to download still counts as finished, so the caller gets a finished event even
        // then.
        if (Collections.isEmpty(preloadItems)) {
            callbackFinished();
            return;
        }

        // The set is copied to a list in its insertion order.
        DownloadHelper.I.downloadAll(new ArrayList<>(preloadItems), new DownloadHelper.DownloadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int index, int size, float progress) {

            }

            @Override
            public void onError(String error, int code) {
                // Example: error "timeout" with code 500 becomes "timeout code: 500" in the
                // event's error field.
                callbackError(error + " code: " + code);
            }

            @Override
            public void onFinished() {
                callbackFinished();
            }
        });
    }

    private void callbackFinished() {
        // Without a callback no event is built or posted.
        if (callback == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("event", "preload-finished");
        } catch (JSONException ignored) {
        }
        String payload = json.toString();
        Worker.M.post(() -> callback.call(instanceId, payload));
    }

    private void callbackError(String error) {
        if (callback == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("event", "preload-error");
            json.put("error", error);
        } catch (JSONException ignored) {
        }
        String payload = json.toString();
        Worker.M.post(() -> callback.call(instanceId, payload));
    }

    private Set<String> parsePreloadItem(List<PlayItem> items) {
        // LinkedHashSet drops repeated content, so a file used by several items is requested once,
        // in first-seen order.
        Set<String> preloadItems = new LinkedHashSet<>();
        for (PlayItem item : items) {
            List<Item> layouts = item.getLayout();
            for (Item sub : layouts) {
                String type = sub.getType();
                // Only image and video items name files to fetch; text and other types are
                // skipped.
                if ("image".equals(type)) {
                    preloadItems.add(sub.getContent());
                } else if ("video".equals(type)) {
                    preloadItems.add(sub.getContent());
                }
            }
        }
        return preloadItems;
    }
}
