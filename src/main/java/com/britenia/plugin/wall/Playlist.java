/*
 * Holds a parsed play list and a cursor over its items. parse reads the lead, debug and group
 * settings and builds items from a JSON array, keeping only entries that have a type in the
 * allowed scope and an id or URL. The cursor is the current item held by reference; its index is
 * worked out with indexOf, and next moves forward with wrap-around. The getters expose the current
 * item's fields and the set of distinct URLs to download.
 */
package com.britenia.plugin.wall;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.britenia.sunday.plugin.base.Collections;
import com.britenia.sunday.plugin.base.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Playlist {
    /**
     * Default type scope used by the one-argument parse and by both getAllUrl methods.
     */
    private static final Set<String> VALID_TYPES = new HashSet<>();
    private List<PlayItem> playItemList = new ArrayList<>();
    /**
     * The position is the object itself, not a number, so getCurrentIndex searches the list each
     * time it is called.
     */
    private PlayItem currentItem = null;
    private boolean lead = false;
    private boolean debug = false;

    private String group = null;

    static {
        VALID_TYPES.add("video");
        VALID_TYPES.add("image");
    }

    private void add(PlayItem item) {
        playItemList.add(item);
    }

    private void clear() {
        playItemList.clear();
        currentItem = null;
    }

    /**
     * A HashSet removes duplicate URLs, so the returned order need not match playlist order; only
     * "video" and "image" items are included.
     */
    public List<String> getAllUrl() {
        int len = playItemList.size();
        Set<String> listOfUrl = new HashSet<>();
        for (int i = 0; i < len; i++) {
            PlayItem item = playItemList.get(i);
            if (VALID_TYPES.contains(item.type)) {
                listOfUrl.add(item.url);
            }
        }
        return new ArrayList<>(listOfUrl);
    }

    public List<String> getAllUrl(boolean useVideoUrl) {
        int len = playItemList.size();
        Set<String> listOfUrl = new HashSet<>();
        for (int i = 0; i < len; i++) {
            PlayItem item = playItemList.get(i);
            if (VALID_TYPES.contains(item.type)) {
                // When asked, a non-empty videoUrl is used in place of url; items without one
                // still give their url.
                if (useVideoUrl && !TextUtils.isEmpty(item.videoUrl)) {
                    listOfUrl.add(item.videoUrl);
                }else {
                    listOfUrl.add(item.url);
                }
            }
        }
        return new ArrayList<>(listOfUrl);
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index only logs a warning and leaves the current item unchanged.
        if (index < playItemList.size() && index >= 0) {
            currentItem = playItemList.get(index);
        } else {
            Log.w("Playlist", "setCurrentIndex index: %s, size: %s", index, playItemList.size());
        }
    }

    public int getCurrentIndex() {
        if (currentItem == null) {
            return -1;
        }
        if (playItemList.size() <= 0) {
            return -1;
        }
        // PlayItem does not override equals, so indexOf matches by identity, and two items with
        // equal fields still keep separate positions.
        return playItemList.indexOf(currentItem);
    }

    public PlayItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentUrl() {
        if (currentItem != null) {
            return currentItem.url;
        }
        return null;
    }

    public String getCurrentVideoUrl() {
        if (currentItem != null) {
            // Falls back to url when the item has no videoUrl.
            return TextUtils.isEmpty(currentItem.videoUrl) ? currentItem.url : currentItem.videoUrl;
        }
        return null;
    }

    public String getCurrentId() {
        if (currentItem != null) {
            return currentItem.id;
        }
        return null;
    }

    public String getCurrentType() {
        if (currentItem != null) {
            return currentItem.type;
        }
        return null;
    }

    public long getCurrentDuration() {
        if (currentItem != null) {
            return currentItem.duration;
        }
        // Without a current item a five-second default is returned.
        return 5000;
    }

    public boolean isLeader() {
        return lead;
    }

    public String getGroup() {
        return group;
    }

    public static Playlist parse(JSONObject info, Set<String> scope) {
        if (info == null) {
            return null;
        }
        Playlist list = new Playlist();
        boolean isLeader = info.optBoolean("lead");
        boolean debug = info.optBoolean("debug");
        String groupId = info.optString("groupId");
        list.lead = isLeader;
        list.group = groupId;
        list.debug = debug;
        JSONArray itemListInfo = info.optJSONArray("playlist");
        // A missing or empty "playlist" array makes the whole parse return null.
        if (itemListInfo == null || itemListInfo.length() == 0) {
            return null;
        }
        list.clear();
        int len = itemListInfo.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = itemListInfo.optJSONObject(i);
            String id = item.optString("id");
            String url = item.optString("url");
            String videoUrl = item.optString("videoUrl");
            String type = item.optString("type");
            // Duration is read in seconds with a default of 10 and stored in milliseconds, e.g. 15
            // becomes 15000, and a missing value becomes 10000.
            int duration = item.optInt("duration", 10);
            // Entries with no id, url or videoUrl are skipped.
            if (TextUtils.isEmpty(id) && TextUtils.isEmpty(url) && TextUtils.isEmpty(videoUrl)) {
                continue;
            }
            if (TextUtils.isEmpty(type)) {
                continue;
            }
            // Types outside the scope are skipped with a warning, so the result may contain no
            // items at all.
            if (!scope.contains(type)) {
                Log.w("SYNC", "skip not support type: " + type);
                continue;
            }
            PlayItem playItem = new PlayItem(id, url, type, duration * 1000);
            // The alternate URL is stored for getCurrentVideoUrl and getAllUrl(true), which ignore
            // it when it is empty.
            if (videoUrl != null && scope.contains(type)) {
                playItem.setVideoUrl(videoUrl);
            }
            list.add(playItem);
        }
        return list;
    }

    public static Playlist parse(JSONObject v) {
        return parse(v, VALID_TYPES);
    }

    public void next() {
        // With no current item, the cursor moves to the first item.
        if (currentItem == null) {
            setCurrentIndex(0);
            return;
        }
        int index = playItemList.indexOf(currentItem);
        // Wraps to the start, e.g. from index 2 in a list of 3, (2 + 1) % 3 gives 0.
        index = ++index % playItemList.size();
        setCurrentIndex(index);
    }

    public int length() {
        return this.playItemList.size();
    }

    public boolean isDebug() {
        return debug;
    }

    public static class PlayItem {
        private String id;
        private String url;
        private String videoUrl;
        private String type;
        /**
         * Playback time in milliseconds, as converted by parse.
         */
        public long duration;

        public PlayItem(String id, String url, String type, int duration) {
            this.id = id;
            this.url = url;
            this.type = type;
            this.duration = duration;
        }

        public String getId() {
            return id;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        @NonNull
        @Override
        public String toString() {
            return
                    "PlayItem{" +
                            "id: '" + id + '\'' +
                            "url: '" + url + '\'' +
                            "type: '" + type + '\'' +
                            "videoUrl: '" + videoUrl + '\'' +
                            '}';
        }
    }

    @NonNull
    @Override
    public String toString() {
        return
                "Playlist{" +
                        "lead: " + lead +
                        ", playItemList: " + playItemList +
                        '}';
    }

    public boolean containsVideo() {
        // Reports whether any item has the "video" type, and false for an empty list.
        if (Collections.isEmpty(playItemList)) {
            return false;
        }
        for (PlayItem item : this.playItemList) {
            if ("video".equals(item.type)) {
                return true;
            }
        }
        return false;
    }
}
