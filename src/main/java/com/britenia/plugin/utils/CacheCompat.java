/*
 * Resolves writable directories, falling back from external storage to app-internal storage and
 * finally to a private "cache_backup" directory. getDiskCacheDir and getExternalStorage each read
 * the media state, pick a candidate, then prove it writable with checkCacheAvailable before
 * returning it. getCacheDir and getExternalDir only append a child name to those results. No state
 * is kept between calls, so every call probes the storage again.
 */
package com.britenia.plugin.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class CacheCompat {

    private static final String TAG = "CacheCompat";

    /**
     * The returned child directory is not created here; callers such as the splash helper call
     * mkdirs themselves.
     */
    public static File getCacheDir(Context context, String dirName) {
        String diskCacheDirPath = getDiskCacheDir(context);

        return new File(diskCacheDirPath, dirName);
    }

    /**
     * Only the "britenia" parent is created; the child named by dirName is returned without being
     * made.
     */
    public static File getExternalDir(Context context, String dirName) {
        File externalStorage = getExternalStorage(context);
        File briteniaPublicDir = new File(externalStorage, "britenia");
        if (!briteniaPublicDir.exists()) {
            briteniaPublicDir.mkdirs();
        }

        return new File(briteniaPublicDir, dirName);
    }

    /**
     * Order of preference is the external cache, then the internal cache, then the backup
     * directory. The backup is used whenever the chosen path is null or cannot hold a new
     * subdirectory.
     */
    public static String getDiskCacheDir(Context context) {
        boolean externalStorageAvailable;
        // Any exception while reading the state counts as unmounted, so the internal cache is
        // tried instead of failing.
        try {
            externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            externalStorageAvailable = false;
            Log.e(TAG, "read external storage state exception ", e);
        }

        String diskCachePath;
        if (externalStorageAvailable) {
            diskCachePath = getExternalCacheDir(context);
            if (diskCachePath == null) {
                Log.w(TAG, "external cache dir invalid. try internal cache dir");
                diskCachePath = getInternalCacheDir(context);
            }
        } else {
            Log.w(TAG, "no external storage mounted.");
            diskCachePath = getInternalCacheDir(context);
        }

        if (!checkCacheAvailable(diskCachePath)) {
            Log.w(TAG, "external and internal cache dir invalid, use backup dir.");
            diskCachePath = getBackUpPath(context);
        }

        return diskCachePath;
    }

    private static String getExternalCacheDir(Context context) {
        File result = context.getExternalCacheDir();
        if (result == null) {
            return null;
        }

        // mkdirs returns false when the directory already exists, so the exists check separates
        // "already there" from "could not create".
        if (!result.mkdirs() && !result.exists()) {
            return null;
        }
        return result.getPath();
    }

    private static String getInternalCacheDir(Context context) {
        File result = context.getCacheDir();
        if (!result.mkdirs() && !result.exists()) {
            return null;
        }

        return result.getPath();
    }

    /**
     * @param path 指定的文件夹
     * @return true表示已存在或者创建成功
     */
    private static boolean checkCacheAvailable(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // Creating a "test" subdirectory proves the path is writable, and it stays on disk
        // afterwards.
        String dir = "test";
        File file = new File(path, dir);
        if (file.exists()) {
            return true;
        } else {
            // A null or empty path fails here, which sends callers to the backup directory.
            return file.mkdirs() && file.exists();
        }
    }

    /**
     * The backup path is returned without being checked again, because it is the last fallback.
     */
    private static String getBackUpPath(Context context) {
        File backUpDir = context.getDir("cache_backup", Context.MODE_PRIVATE);
        if (!backUpDir.exists()) {
            backUpDir.mkdirs();
        }

        return backUpDir.getAbsolutePath();
    }

    /**
     * This mirrors getDiskCacheDir but prefers the shared Documents directory, and it falls back
     * to getFilesDir instead of the cache.
     */
    private static File getExternalStorage(Context context) {
        boolean externalStorageAvailable;
        try {
            externalStorageAvailable = Environment
                    .getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            externalStorageAvailable = false;
            Log.e(TAG, "read external storage state exception ", e);
        }

        File result;
        if (externalStorageAvailable) {
            result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (result == null) {
                Log.w(TAG, "external storage dir invalid. try internal storage dir");
                result = context.getFilesDir();
            }
        } else {
            Log.w(TAG, "no external storage mounted.");
            result = context.getFilesDir();
        }

        // The check creates "test" inside whichever directory was chosen, and the backup is used
        // if that fails.
        if (!checkCacheAvailable(result.getAbsolutePath())) {
            Log.w(TAG, "external and internal file dir invalid, use backup dir.");
            result = new File(getBackUpPath(context));
        }

        return result;
    }
}
