/*
 * Builds per-user cache paths for media under the host storage directory and owns the one disk
 * usage policy shared by every CacheFile it returns.
 */
package com.britenia.plugin.cache;

import android.content.Context;

import com.britenia.plugin.cache.lru.KeepDaysLruDiskUsage;
import com.britenia.plugin.cache.lru.LruDiskUsage;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.FilenameUtil;
import com.britenia.sunday.plugin.base.StorageUtils;

import java.io.File;

public class MediaCacheHelper {
    private static LruDiskUsage diskUsage;

    static {
        // Created once at class load: files are kept at least 2 and at most 30 days, and the
        // storage low-bytes value sets the free-space trigger.
        diskUsage = new KeepDaysLruDiskUsage(getParentFile(),2, 30, getLowBytes());
    }

    public static File getParentFile() {
        Context context = MyPlugin.i().getHostContext();
        String parent = StorageUtils.getStorageDir(context);
        File parentFile = new File(parent, "sync/media");
        return parentFile;
    }

    public static void tryTrim() {
        diskUsage.tryTrimUsage();
    }

    private static long getLowBytes() {
        File parent = getParentFile();
        long size = StorageUtils.getLowBytes(parent.getAbsolutePath());
        return size;
    }

    public static CacheFile cachePath(String url) {
        String extName = FilenameUtil.getExtension(url).toLowerCase();
        return cachePath(url, extName);
    }

    public static CacheFile cachePath(String url, String extName) {
        File parentFile = getParentFile();
        String userId = CacheHelper.getCacheString(MyPlugin.i().getHostContext(), "UserId", "DUSER");
        // The first five characters of the stored user id, or of "DUSER" when none is stored, name
        // a per-user subdirectory.
        String userPrefix = userId.substring(0, 5);
        String cacheName = Utils.build64BitFileName(url);
        // Playlists are cached with a ts extension. Both cases are checked because this overload
        // gets extName from callers unchanged, so "M3U8" also yields name.ts.
        if (extName.equals("m3u8") || extName.equals("M3U8")) {
            extName = "ts";
        }
        File filename =  new File(parentFile, String.format("%s/%s.%s", userPrefix, cacheName, extName));
        return new CacheFile(filename.getAbsolutePath(), MediaCacheHelper.diskUsage);
    }

}
