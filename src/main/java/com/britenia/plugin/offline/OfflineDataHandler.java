/*
 * Keeps a per-user offline playlist that is accepted only while offline mode is on.
 * updateOfflineConfig checks the app's offline default and the cached app.offline.mode flag, then
 * posts the JSON to Worker.W. That task parses video, image and document items, downloads uncached
 * media, and stores the config as URL-safe Base64 of its JSON under a key built from the cached
 * UserId. getOfflineList decodes that string, keeps only items whose media is cached, and points
 * non-document items at local play URLs. A save is skipped when the encoded text's MD5 matches
 * what is stored.
 */
package com.britenia.plugin.offline;

import android.util.Base64;

import com.britenia.plugin.cache.CacheFile;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.download.DownloadHelper;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.playlist.model.GroupPlaylist;
import com.britenia.plugin.playlist.model.SourceItem;
import com.britenia.sunday.plugin.base.AppInfo;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineDataHandler {

    private static final String TAG = "OfflineDataHandler";


    private OfflineDataHandler() {

    }


    /**
     * Reads the cached boolean app.offline.mode. When it is unset, the value falls back to
     * AppInfo's offline-mode default for the host context.
     */
    public static boolean isOfflineModeEnabled() {
        return Utils.getCacheBoolean("app.offline.mode", AppInfo.getOfflineModeDefault(MyPlugin.i().getHostContext()));
    }


    /**
     * Data is processed only when the app default is false and the cached flag is true. For
     * example, a false default with the flag unset makes isOfflineModeEnabled return false, so the
     * data is dropped.
     */
    public static void updateOfflineConfig(JSONObject offlineData) {
        if (offlineData == null || offlineData.length() == 0) {
            Log.i(TAG, "offline data is empty");
            return;
        }

        // A true default returns here even if the cached flag is also true, so the flag is never
        // consulted in that case.
        if (AppInfo.getOfflineModeDefault(MyPlugin.i().getHostContext())) {
            Log.i(TAG, "disabled by new app.");
            return;
        }

        if (!isOfflineModeEnabled()) {
            Log.i(TAG, "offline mode disabled");
            return;
        }

        Worker.W.post(() -> {
            handleData(offlineData);
        });
    }


    /**
     * Unlike the fallback list, there is no state check here, and the start and end times are not
     * compared with the clock. Any config that decodes is returned. Null means nothing is stored
     * or the stored text failed to decode.
     */
    public static List<SourceItem> getOfflineList() {
        String cacheKey = getOfflineListCacheKey();
        String encodedOfflineConfig = CacheHelper.getCacheString(MyPlugin.i().getHostContext(), cacheKey, null);
        OfflineListCfg listCfg = decodeCfg(encodedOfflineConfig);
        if (listCfg == null) {
            return null;
        }
        return listCfg.getPlaylist();
    }


    private static void handleData(JSONObject offlineData) {
        OfflineListCfg offlineListCfg = parse(offlineData);
        if (offlineListCfg == null || offlineListCfg.isEmpty()) {
            Log.w(TAG, "offline config is empty");
            return;
        }
        List<SourceItem> playlist = offlineListCfg.getPlaylist();
        List<String> downloadItems = new ArrayList<>();

        // Each item's remote URL is checked against the media cache. Document items are checked
        // the same way, so an uncached document is downloaded too.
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
                    handleSaveOfflineCfg(offlineListCfg);
                }
            });
        } else {
            // When every file is already cached, the config is saved at once.
            handleSaveOfflineCfg(offlineListCfg);
        }
    }


    /**
     * The stored text keeps remote URLs; parseFromJson rewrites them only when the config is read
     * back.
     */
    private static void handleSaveOfflineCfg(OfflineListCfg offlineListCfg) {
        if (offlineListCfg == null || offlineListCfg.isEmpty()) {
            return;
        }
        String offlineFormatData = encodeCfg(offlineListCfg);

        if (contentNotChanged(offlineFormatData)) {
            Log.i(TAG, "offline list not change");
            return;
        }

        String cacheKey = getOfflineListCacheKey();
        CacheHelper.putCacheString(MyPlugin.i().getHostContext(), cacheKey, offlineFormatData);
        Log.i(TAG, "save offline list config success");
    }


    /**
     * The incoming keys are timeStart/timeEnd, but they are stored as start/end. Absent values
     * become 0, and a missing "playlist" yields no config.
     */
    private static OfflineListCfg parse(JSONObject offline) {
        // Unlike the fallback parser, a missing playlist here returns null, which handleData
        // treats as empty.
        long timeStart = offline.optLong("timeStart");
        long timeEnd = offline.optLong("timeEnd");
        JSONArray playlist = offline.optJSONArray("playlist");
        if (playlist == null) {
            return null;
        }
        List<SourceItem> sourceItemList = new ArrayList<>();

        for (int i = 0; i < playlist.length(); ++i) {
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

            // Document types listed in GroupPlaylist.DOCUMENTS_TYPES are accepted alongside video
            // and image. Anything else, such as an empty type string, is logged and skipped.
            if ("video".equals(itemType) || "image".equals(itemType)
                    || GroupPlaylist.DOCUMENTS_TYPES.contains(itemType)) {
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

        return new OfflineListCfg(timeStart, timeEnd, sourceItemList);
    }


    /**
     * Turns the JSON text into bytes in the platform default charset and encodes them as URL-safe
     * Base64. decodeCfg must use the same flag and charset.
     */
    private static String encodeCfg(OfflineListCfg listCfg) {
        String offlineFormatData = listCfg.toString();
        String offlineStrBase64 = Base64.encodeToString(offlineFormatData.getBytes(Charset.defaultCharset()), Base64.URL_SAFE);
        return offlineStrBase64;
    }


    private static OfflineListCfg decodeCfg(String encodedCfg) {
        if (encodedCfg == null) {
            return null;
        }
        String decodeCfg = new String(Base64.decode(encodedCfg, Base64.URL_SAFE), Charset.defaultCharset());
        // Malformed JSON is caught and gives null. So does a stored object without a playlist
        // array, since parseFromJson then calls length on null.
        try {
            OfflineListCfg listCfg = OfflineListCfg.parseFromJson(new JSONObject(decodeCfg));
            return listCfg;
        } catch (Exception ex) {

        }
        return null;
    }


    /**
     * The offline-list- prefix keeps this entry apart from the fallback list stored for the same
     * user.
     */
    private static String getOfflineListCacheKey() {
        String userId = CacheHelper.getCacheString(MyPlugin.i().getHostContext(), "UserId", "");
        return "offline-list-" + userId;
    }


    /**
     * Compares the MD5 of the stored string with the MD5 of the newly encoded one. A match means
     * identical text, so the write is skipped.
     */
    private static boolean contentNotChanged(String offlineFormatData) {
        String cacheKey = getOfflineListCacheKey();
        String savedContent = CacheHelper.getCacheString(MyPlugin.i().getHostContext(), cacheKey, null);
        String currentSign = Utils.calcMd5(savedContent);
        String calcSign = Utils.calcMd5(offlineFormatData);
        return calcSign.equals(currentSign);
    }


    /**
     * Holds the start and end times with the playlist. toJSON writes them under start and end, the
     * same keys parseFromJson reads.
     */
    public static class OfflineListCfg {

        private final long start, end;
        private final List<SourceItem> playlist;


        public OfflineListCfg(long start, long end, List<SourceItem> playlist) {
            this.start = start;
            this.end = end;
            this.playlist = playlist;
        }


        public long getStart() {
            return start;
        }


        public long getEnd() {
            return end;
        }


        public List<SourceItem> getPlaylist() {
            return playlist;
        }


        public JSONObject toJSON() {
            JSONObject cfg = new JSONObject();
            JSONArray array = new JSONArray();
            for (SourceItem item : this.playlist) {
                array.put(item.toJSON());
            }
            try {
                cfg.put("start", this.start);
                cfg.put("end", this.end);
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
         * Drops entries whose media is no longer cached and rewrites the rest, documents aside, to
         * local play URLs.
         */
        public static OfflineListCfg parseFromJson(JSONObject json) {
            // Absent start or end values read back as 0.
            long start = json.optLong("start");
            long end = json.optLong("end");
            List<SourceItem> playlist = new ArrayList<>();
            JSONArray playlistArr = json.optJSONArray("playlist");
            int length = playlistArr.length();
            for (int i = 0; i < length; ++i) {
                JSONObject item = playlistArr.optJSONObject(i);
                SourceItem sourceItem = SourceItem.parseFromJson(item);
                String itemUrl = sourceItem.getUrl();
                CacheFile cacheFile = MediaCacheHelper.cachePath(itemUrl);
                // only items whose media is already cached are kept; a document keeps its url, by
                // which DocumentPlayer finds its cached info and pages
                if (cacheFile.exists()) {
                    if (!GroupPlaylist.DOCUMENTS_TYPES.contains(sourceItem.getType())) {
                        sourceItem.setUrl(cacheFile.toPlayUrl(), true);
                    }
                    playlist.add(sourceItem);
                }

            }

            return new OfflineListCfg(start, end, playlist);
        }

    }


}
