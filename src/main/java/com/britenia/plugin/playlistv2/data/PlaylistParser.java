/*
 * Turns a JSON object's "contentList" array into PlayItem objects, mapping each object entry with
 * Gson.
 */
package com.britenia.plugin.playlistv2.data;

import com.google.gson.Gson;
import com.britenia.libs.downloader.util.Lists;
import com.britenia.plugin.playlistv2.model.PlayItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistParser {

    private final JSONObject args;

    public PlaylistParser(JSONObject args) {
        this.args = args;
    }

    /**
     * Throws JSONException when the string is not a JSON object.
     */
    public PlaylistParser(String args) throws JSONException {
        this.args = new JSONObject(args);
    }

    public List<PlayItem> parse() {
        JSONArray contentList = args.optJSONArray("contentList");
        // A missing or empty array yields Lists.emptyList() instead of a new list.
        if (contentList == null || contentList.length() == 0) {
            return Lists.emptyList();
        }
        List<PlayItem> result = new ArrayList<>();
        int size = contentList.length();
        for (int index = 0; index < size; index++) {
            JSONObject content = contentList.optJSONObject(index);
            // Entries that are not JSON objects are skipped, so the result can be shorter than the
            // array.
            if (content == null) {
                continue;
            }
            PlayItem playItem = new Gson().fromJson(content.toString(), PlayItem.class);
            result.add(playItem);
        }
        return result;
    }
}
