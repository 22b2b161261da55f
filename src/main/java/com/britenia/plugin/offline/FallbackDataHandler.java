/*
 * Keeps a per-user fallback playlist on the device. updateFallbackConfig hands a JSON config to
 * Worker.W, and that task parses it into video and image items, downloads those whose media is not
 * yet in the media cache, and then stores the config as URL-safe Base64 of its JSON under a key
 * built from the cached UserId. getFallbackList reads that string back, keeps only items whose
 * media is cached with their URLs swapped for local play URLs, and returns them only when the
 * stored state is 0. A save is skipped when the new encoded text has the same MD5 as the stored
 * text.
 */
package com.britenia.plugin.offline;

import android.util.Base64;

import com.britenia.plugin.cache.CacheFile;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.download.DownloadHelper;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.playlist.model.SourceItem;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FallbackDataHandler {

    private static final String TAG = "FallbackDataHandler";


    /**
     * Every member is static, so the class is never instantiated.
     */
    private FallbackDataHandler() {

    }


    /**
     * Null or key-less input returns at once; any other input is posted to Worker.W instead of
     * being processed inline.
     */
    public static void updateFallbackConfig(JSONObject fallbackData) {
        if (fallbackData == null || fallbackData.length() == 0) {
            Log.i(TAG, "fallback data is empty");
            return;
        }
        Worker.W.post(() -> {
            handleData(fallbackData);
        });
    }


    /**
     * Returns null when nothing is stored, when the stored text fails to decode, or when state is
     * not 0. For example, a saved state of 1 gives null even with a full playlist. The list can be
     * shorter than what was saved, because decoding drops items whose cached file no longer
     * exists.
     */
    public static List<SourceItem> getFallbackList() {
        String cacheKey = getFallbackListCacheKey();
        String encodedFallbackConfig = CacheHelper.getCacheString(MyPlugin.i().getHostContext(), cacheKey, null);
        FallbackListCfg listCfg = decodeCfg(encodedFallbackConfig);
        if (listCfg != null && listCfg.getState() == 0) {
            return listCfg.getPlaylist();
        }
        return null;
    }


    private static void handleData(JSONObject fallbackData) {
        FallbackListCfg fallbackListCfg = parse(fallbackData);
        if (fallbackListCfg == null || fallbackListCfg.isEmpty()) {
            Log.w(TAG, "fallback config is empty");
            return;
        }
        List<SourceItem> playlist = fallbackListCfg.getPlaylist();
        List<String> downloadItems = new ArrayList<>();

        // Each item's remote URL is checked against the media cache. For example, three items with
        // two cached files leave one URL in downloadItems.
        for (SourceItem item : playlist) {
            String url = item.getUrl();
            CacheFile cacheFile = MediaCacheHelper.cachePath(url);
            if (cacheFile.exists()) {
                Log.i(TAG, String.format("cache hit [%s]", item.getId()));
            } else {
                Log.i(TAG, String.format("cache miss [%s]", item.getId()));
                downloadItems.add(url);
            }
        }
        if (!downloadItems.isEmpty()) {
            // The config is saved from onFinished, so it is written only after the download batch
            // reports completion.
            DownloadHelper.I.downloadAll(downloadItems, new DownloadHelper.DownloadCallback() {
                @Override
                public void onStart() {

                }


                @Override
                public void onProgress(int total, int downloaded, float percent) {

                }


                @Override
                public void onError(String error, int count) {

                }


                @Override
                public void onFinished() {
                    handleSaveFallbackCfg(fallbackListCfg);
                }
            });
        } else {
            // When every file is already cached, nothing is downloaded and the config is saved
            // straight away.
            handleSaveFallbackCfg(fallbackListCfg);
        }
    }


    /**
     * The stored text keeps the remote URLs that parse produced; they are rewritten to play URLs
     * only when read back.
     */
    private static void handleSaveFallbackCfg(FallbackListCfg offlineListCfg) {
        if (offlineListCfg == null || offlineListCfg.isEmpty()) {
            return;
        }
        String fallbackFormatData = encodeCfg(offlineListCfg);

        if (contentNotChanged(fallbackFormatData)) {
            Log.i(TAG, "fallback list not change");
            return;
        }

        String cacheKey = getFallbackListCacheKey();
        CacheHelper.putCacheString(MyPlugin.i().getHostContext(), cacheKey, fallbackFormatData);
        Log.i(TAG, "save fallback list config success");
    }


    /**
     * Only items of type video or image are kept, and any other type is logged and skipped. Absent
     * fields take org.json defaults: state 0, empty strings and a NaN duration. A missing playlist
     * gives an empty config, which handleData then rejects.
     */
    private static FallbackListCfg parse(JSONObject fallback) {
        int state = fallback.optInt("state");
        // optJSONArray returns null when "playlist" is missing; that case yields an empty list.
        JSONArray playlist = fallback.optJSONArray("playlist");
        List<SourceItem> sourceItemList = new ArrayList<>();

        for (int i = 0; playlist != null && i < playlist.length(); ++i) {
            JSONObject object = playlist.optJSONObject(i);
            if (object == null) {
                continue;
            }
            String id = object.optString("id");
            String itemType = object.optString("type");
            String url = object.optString("url");
            double duration = object.optDouble("duration");
            String fillMode = object.optString("fillMode");
            JSONObject extra = object.optJSONObject("extra");

            if ("video".equals(itemType) || "image".equals(itemType)) {
                SourceItem item = new SourceItem();
                item.setId(id);
                item.setType(itemType);
                item.setUrl(url);
                item.setDuration(duration);
                item.setFillMode(fillMode);
                item.setExtra(extra);
                sourceItemList.add(item);
                Log.i(TAG, String.format("found item [%s] [%s], receive it", itemType, id));
            } else {
                Log.i(TAG, String.format("parse data detect [%s], skip it", itemType));
            }
        }

        FallbackListCfg cfg = new FallbackListCfg(state, sourceItemList);
        return cfg;
    }


    /**
     * Turns the JSON text into bytes in the platform default charset and encodes them as URL-safe
     * Base64. decodeCfg reverses this with the same flag and charset, so the two must change
     * together.
     */
    private static String encodeCfg(FallbackListCfg listCfg) {
        String offlineFormatData = listCfg.toString();
        String offlineStrBase64 = Base64.encodeToString(offlineFormatData.getBytes(Charset.defaultCharset()), Base64.URL_SAFE);
        return offlineStrBase64;
    }


    private static FallbackListCfg decodeCfg(String encodedCfg) {
        if (encodedCfg == null) {
            return null;
        }
        String decodeCfg = new String(Base64.decode(encodedCfg, Base64.URL_SAFE), Charset.defaultCharset());
        // Malformed JSON ends in the catch and gives null. So does a stored object without a
        // playlist array, because parseFromJson then calls length on a null array.
        try {
            FallbackListCfg listCfg = FallbackListCfg.parseFromJson(new JSONObject(decodeCfg));
            return listCfg;
        } catch (Exception ex) {

        }
        return null;
    }


    /**
     * When no UserId is cached the suffix is empty, so every such case shares one key.
     */
    private static String getFallbackListCacheKey() {
        String userId = CacheHelper.getCacheString(MyPlugin.i().getHostContext(), "UserId", "");
        return "fallback-list-" + userId;
    }


    /**
     * Compares the MD5 of the stored string with the MD5 of the new encoded string. True means the
     * encoded text is identical, so the caller skips the write.
     */
    private static boolean contentNotChanged(String fallbackData) {
        String cacheKey = getFallbackListCacheKey();
        String savedContent = CacheHelper.getCacheString(MyPlugin.i().getHostContext(), cacheKey, null);
        String currentSign = Utils.calcMd5(savedContent);
        String calcSign = Utils.calcMd5(fallbackData);
        return calcSign.equals(currentSign);
    }


    /**
     * Pairs the state flag with the playlist. toJSON and parseFromJson use the same state and
     * playlist keys, so the stored form round-trips.
     */
    public static class FallbackListCfg {

        private final int state;
        private final List<SourceItem> playlist;


        public FallbackListCfg(int state, List<SourceItem> playlist) {
            this.state = state;
            this.playlist = playlist;
        }


        public int getState() {
            return state;
        }


        public List<SourceItem> getPlaylist() {
            return playlist;
        }


        public JSONObject toJSON() {
            JSONObject cfg = new JSONObject();
            JSONArray array = new JSONArray();
            // Each item serializes itself through SourceItem.toJSON, so the stored fields are
            // whatever that method writes.
            for (SourceItem item : this.playlist) {
                array.put(item.toJSON());
            }
            try {
                cfg.put("state", this.state);
                cfg.put("playlist", array);
            } catch (Exception ex) {

            }
            return cfg;
        }


        @Override
        public String toString() {
            return toJSON().toString();
        }


        /**
         * A null playlist counts as empty, as does a list with no items.
         */
        public boolean isEmpty() {
            return this.playlist == null || this.playlist.isEmpty();
        }


        /**
         * Rebuilds the config from stored JSON through SourceItem.parseFromJson, then filters the
         * items by cache presence.
         */
        public static FallbackListCfg parseFromJson(JSONObject json) {
            int state = json.optInt("state");
            List<SourceItem> playlist = new ArrayList<>();
            JSONArray playlistArr = json.optJSONArray("playlist");
            int length = playlistArr.length();
            for (int i = 0; i < length; ++i) {
                JSONObject item = playlistArr.optJSONObject(i);
                SourceItem sourceItem = SourceItem.parseFromJson(item);
                String itemUrl = sourceItem.getUrl();
                CacheFile cacheFile = MediaCacheHelper.cachePath(itemUrl);
                // only items whose media is already cached are kept
                if (cacheFile.exists()) {
                    // The remote URL is replaced by the cached file's play URL before the item is
                    // kept.
                    sourceItem.setUrl(cacheFile.toPlayUrl(), true);
                    playlist.add(sourceItem);
                }

            }
            FallbackListCfg listCfg = new FallbackListCfg(state, playlist);
            return listCfg;
        }

    }


}
