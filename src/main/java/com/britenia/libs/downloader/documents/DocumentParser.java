/*
 * Turns a JSON document whose "pages" array holds objects with "name" fields into a list of URLs,
 * each made by prefixing the name with the directory part of the info URL. convert builds a
 * parser, whose constructor computes that base once; readPlaylist then walks the pages and onURI
 * appends each URL. If parsing fails, the list keeps whatever entries were added before the
 * failure.
 */
package com.britenia.libs.downloader.documents;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拣出一个列表
 */
public class DocumentParser {
    private final String infoUrl;
    private final String baseUrl;

    private final List<String> playlist = new ArrayList<>();

    private DocumentParser(String infoUrl) {
        this.infoUrl = infoUrl;
        this.baseUrl = getBaseUrl(infoUrl);
    }

    public static List<String> convert(String infoUrl, String text) {
        DocumentParser parser = new DocumentParser(infoUrl);
        try {
            parser.readPlaylist(text);
        } catch (Exception e) {
            Log.w("DocumentParser", "parse error", e);
            Log.w("DocumentParser", text.toString());
        }
        return parser.playlist;
    }

    private String getBaseUrl(String baseUrl) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            return null;
        }
        int pos = baseUrl.lastIndexOf("/");
        if (pos < 0) {
            return baseUrl;
        }
        return baseUrl.substring(0, pos + 1);
    }

    private void readPlaylist(String text) {
        try {
            JSONObject jsonObject = new JSONObject(text);
            JSONArray pages = jsonObject.getJSONArray("pages");
            int total = pages.length();
            for (int i = 0; i < total; i++) {
                JSONObject page = pages.getJSONObject(i);
                String name = page.optString("name");
                // Pages with a missing or empty name are skipped, since optString returns an empty
                // string for an absent key.
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                onURI(name);
            }
        } catch (JSONException ignored) {

        }
    }

    public void onURI(String uri) {
        playlist.add(String.format("%s%s", baseUrl, uri));
    }

}
