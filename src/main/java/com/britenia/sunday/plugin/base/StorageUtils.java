/*
 * Picks a writable directory for the app's files and caches its path in a static field, so later
 * calls skip all checks. The order of preference is a removable SD volume (only when a cached flag
 * enables it), then the app's external cache dir, then the internal cache dir, then a private
 * backup dir. Each candidate is checked by writing and deleting a probe file. DeviceManager lists
 * mounted storage volumes, sorts them by path substrings, and rebuilds those lists when media
 * broadcasts arrive; one instance is created lazily on the first SD lookup.
 */
package com.britenia.sunday.plugin.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageUtils {

    private final static String TAG = "StorageUtils";
    /**
     * Once this holds a non-empty path, getStorageDir returns it without looking at the context or
     * the directory again, even if the volume later goes away.
     */
    private static String storageDir = null;
    /**
     * Created by getExternalSdCardDir from the first context it receives; the instance keeps that
     * context in mContext for its refreshes.
     */
    public static DeviceManager manager = null;

    private StorageUtils() {
    }

    public static String getStorageDir(Context context) {
        if (!TextUtils.isEmpty(storageDir)) {
            return storageDir;
        }

        if (context == null) {
            return null;
        }

        File sdDir = null;
        // The SD card is tried only when the cached "sdcard_storage" flag is true; it defaults to
        // false.
        boolean useSDCard = CacheHelper.getCacheBoolean(context, "sdcard_storage", false);
        if (useSDCard) {
            sdDir = getExternalSdCardDir(context);
        }

        // Reached when the flag is off or no removable volume had a writable cache dir.
        if (sdDir == null) {
            sdDir = context.getExternalCacheDir();
        }

        if (sdDir != null) {
            if (!sdDir.exists()) {
                sdDir.mkdirs();
            }

            // mkdirs can fail without throwing, so existence is checked again before probing.
            if (sdDir.exists()) {
                boolean canWrite = testStorageCanWrite(sdDir);
                if (canWrite) {
                    storageDir = sdDir.getAbsolutePath();
                    createNoMediaFile(storageDir);
                    return storageDir;
                }
            }
        }

        // Fallback when no external dir was usable; the internal cache dir is probed first.
        File cacheDir = context.getCacheDir();
        boolean canWrite = testStorageCanWrite(cacheDir);
        if (!canWrite) {
            File cacheBackup = context.getDir("cache_backup", Context.MODE_PRIVATE);
            cacheBackup.mkdirs();
            canWrite = testStorageCanWrite(cacheBackup);
            if (canWrite) {
                cacheDir = cacheBackup;
                Log.i(TAG, "use cache_backup dir");
            } else {
                Log.w(TAG, "this device have no dir to cache.");
            }
        }

        // If even the backup dir fails, the internal cache path is still cached and returned, so
        // callers get a path rather than null.
        storageDir = cacheDir.getAbsolutePath();
        createNoMediaFile(storageDir);
        return storageDir;
    }

    /**
     * A .nomedia file tells the Android media scanner to skip the directory; failures to create it
     * are ignored.
     */
    private static void createNoMediaFile(String storageDir) {
        File nomedia = new File(storageDir, ".nomedia");
        if (nomedia.exists()) {
            return;
        }

        try {
            nomedia.createNewFile();
        } catch (IOException e) {
            // ignore.
        }
    }

    /**
     * Returns true only if a probe file can be created, written, flushed and closed, and still
     * exists afterwards.
     */
    private static boolean testStorageCanWrite(File path) {
         if (path == null) {
             return false;
         }

         if (!path.exists()) {
             return false;
         }

         // The timestamp in the name keeps the probe from matching a real file; a leftover file
         // with the same name is removed first.
         File testFile = new File(path, ".test_" + System.currentTimeMillis());
         if (testFile.exists()) {
             testFile.delete();
         }

         FileOutputStream output = null;

         try {
             testFile.createNewFile();
             output = new FileOutputStream(testFile);
             output.write((System.currentTimeMillis() + "").getBytes());
             output.flush();
             // Closing inside the try makes the existence check run after the data is written;
             // setting output to null turns the close in finally into a no-op.
             close(output);
             output = null;
             if (testFile.exists()) {
                 Log.i(TAG, "test file success: %s", path.getAbsolutePath());
                 return true;
             }
         } catch (IOException e) {
             // ignore.
         } finally {
             // Runs on success and failure alike, so the probe file is deleted whatever the
             // result.
             close(output);
             testFile.delete();
         }

         Log.w(TAG, "test file failed: %s", path.getAbsolutePath());
         return false;
     }

    private static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Exception e) {
            // ignore.
        }
    }


    /**
     * Scans mounted volumes, skips internal ones, and returns the first writable
     * <volume>/Android/data/<package>/cache, creating it if missing; returns null if none
     * qualifies.
     */
    public static File getExternalSdCardDir(Context context) {
        if (manager == null) {
            manager = new DeviceManager(context);
        }

        ArrayList<String> paths = manager.getMountedDevicesList();
        if (Collections.isEmpty(paths)) {
            return null;
        }

        for (String path : paths) {
            if (manager.isInternalPath(path)) {
                continue;
            }
            File suggestDir = new File(path);
            File cacheDir = buildPath(suggestDir, "Android", "data", context.getPackageName(), "cache");
            // Short-circuit: mkdirs is called only when the dir is missing, and a failed mkdirs
            // moves on to the next volume.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                Log.i(TAG, "%s not exists and mkdirs false.", cacheDir.getAbsolutePath());
                continue;
            }
            if (!testStorageCanWrite(cacheDir)) {
                Log.i(TAG, "%s cannot write file.", cacheDir.getAbsolutePath());
                continue;
            }
            return cacheDir;
        }
        return null;
    }

    /**
     * Used bytes are total minus usable, e.g. 32 GiB total with 20 GiB usable gives 12 GiB.
     */
    public static long getUsage(String path) {
        File file = new File(path);
        return file.getTotalSpace() - file.getUsableSpace();
    }

    public static long getFree(String path) {
        File file = new File(path);
        return file.getUsableSpace();
    }


    private final static int DEFAULT_THRESHOLD_PERCENTAGE = 6;
    // 最大剩余空间为 500MB
    private final static long DEFAULT_THRESHOLD_MAX_BYTES = DataUnit.MEBIBYTES.toBytes(500 + 20/*预留20M空间*/);

    /***
     * 内部低内存阈值
     */
    public static long getLowBytes(String path) {
       // 阈值定为6%，且不超过 DEFAULT_THRESHOLD_MAX_BYTES.
        File file = new File(path);
        // Example: a 4096 MiB volume gives 4096*6/100 ≈ 245.8 MiB, below the cap; a 32 GiB volume
        // gives about 1.9 GiB, which is capped at 520 MiB.
        long lowBytes = file.getTotalSpace() * DEFAULT_THRESHOLD_PERCENTAGE / 100;
        return Math.min(lowBytes, DEFAULT_THRESHOLD_MAX_BYTES);
    }

    /**
     * A null base makes the first segment a relative File; e.g. buildPath(new File("/mnt/x"),
     * "Android", "data") yields /mnt/x/Android/data.
     */
    public static File buildPath(File base, String ... segments) {
        File cur = base;
        for (String segment : segments) {
            if (cur == null) {
                cur = new File(segment);
            } else {
                cur = new File(cur, segment);
            }
        }
        return cur;
    }

    /**
     * True only for one specific Build.PRODUCT value; on that product the reflective
     * StorageManager calls are skipped.
     */
    private static boolean hiddenApiForbidden() {
        if ("p291_iptv".equalsIgnoreCase(Build.PRODUCT)) {
            return true;
        }
        return false;
    }

    /**
     * Holds four path lists filled by init; the query methods compare a path only against these
     * lists, by exact string.
     */
    public static class DeviceManager {

        private static String TAG = "DeviceManager";
        //本地外部存储
        private ArrayList<String> localDevicesList;
        //内部存储
        private ArrayList<String> internalDevicesList;
        //SD卡存储
        private ArrayList<String> sdDevicesList;
        //USB存储
        private ArrayList<String> usbDevicesList;
        //SATA存储
        private ArrayList<String> sataDevicesList;

        private StorageManager manager;

        private Context mContext;

        public DeviceManager(Context context) {
            this.mContext = context;

            // Lists are built before the receiver is registered, so they are ready before any
            // broadcast arrives.
            init(context);
            listenVolumeStateChange(context);
        }

        private BroadcastReceiver listenVolumeStateChange(Context context) {

            IntentFilter volumeFilter = new IntentFilter();
            volumeFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            volumeFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            volumeFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry file: URIs, and the filter matches them only when this scheme
            // is added.
            volumeFilter.addDataScheme("file");
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each mount, removal or bad-removal event rebuilds every list from scratch,
                    // using the context stored at construction.
                    init(mContext);
                }
            };
            try {
                // If registration throws, the lists are never refreshed and stay as the
                // constructor built them.
                context.registerReceiver(receiver, volumeFilter);
            } catch (Exception e) {
                // ignore.
            }
            return receiver;

        }

        /**
         * 初始化
         */
        private void init(Context context) {

            // New list objects are created on each call, replacing the old ones instead of being
            // cleared.
            localDevicesList = new ArrayList<>();
            manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            List<String> volumePaths = getVolumePaths(context, manager);
            localDevicesList.addAll(volumePaths);

            // 内部储存路径
            String innerDevice = Environment.getExternalStorageDirectory().getPath();

            internalDevicesList = new ArrayList<>();
            internalDevicesList.add(innerDevice);

            //initialise
            sdDevicesList = new ArrayList<>();
            usbDevicesList = new ArrayList<>();
            sataDevicesList = new ArrayList<>();

            for (int i = 0; i < localDevicesList.size(); i++) {
                String path = localDevicesList.get(i);// 路径
                // The internal path is kept in localDevicesList but excluded from the three typed
                // lists.
                if (TextUtils.equals(path, innerDevice)) {
                    continue;
                }
                // Order matters: a path containing both "sd" and "usb" is counted as SD. A path
                // matching none of the three substrings is only in localDevicesList.
                if (path.contains("sd")) {
                    sdDevicesList.add(path);
                } else if (path.contains("usb")) {
                    usbDevicesList.add(path);
                } else if (path.contains("sata")) {
                    sataDevicesList.add(path);
                }
            }
        }

        /**
         * On R and above the public API is used, skipping primary volumes and volumes with no
         * directory. Below R the hidden getVolumePaths method is called by reflection and may
         * include the primary path; an empty list is returned if that call is blocked or fails.
         */
        private List<String> getVolumePaths(Context context, StorageManager manager) {
            List<String> volumePaths = new ArrayList<String>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<StorageVolume> volumes = manager.getStorageVolumes();
                for (StorageVolume volume : volumes) {
                    boolean primary = volume.isPrimary();
                    if (primary) {
                        continue;
                    }
                    File file = volume.getDirectory();
                    if (file == null) {
                        continue;
                    }
                    volumePaths.add(file.getAbsolutePath());
                }
                return volumePaths;
            } else {
                if (hiddenApiForbidden()) {
                    return volumePaths;
                }

                try {
                    Method getVolumePathsMethod = manager.getClass().getMethod("getVolumePaths");
                    Object paths = getVolumePathsMethod.invoke(manager);
                    if (paths instanceof String[]) {
                        // Arrays.asList gives a fixed-size view; init copies it with addAll, so
                        // the list itself is never modified.
                        volumePaths = Arrays.asList((String[]) paths);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "getVolumePaths error", e);
                }
                return volumePaths;
            }
        }

        /**
         * Any failure, or the blocked product, yields MEDIA_UNKNOWN, which getMountedDevicesList
         * treats as not mounted.
         */
        private String getVolumeState(StorageManager manager, String mountPoint) {
            if (hiddenApiForbidden()) {
                return Environment.MEDIA_UNKNOWN;
            }

            try {
                Method getVolumeStateMethod = manager.getClass().getMethod("getVolumeState", new Class[]{String.class});
                Object state = getVolumeStateMethod.invoke(manager, mountPoint);
                if (state instanceof String) {
                    return (String) state;
                }
            } catch (Exception e) {
                Log.w(TAG, "getVolumeState error", e);
            }
            return Environment.MEDIA_UNKNOWN;
        }

        //获取已挂载存储设备的路径列表
        public ArrayList<String> getMountedDevicesList() {

            ArrayList<String> devices = new ArrayList<>();
            try {
                for (int i = 0; i < localDevicesList.size(); i++) {
                    String state = null;
                    // From Lollipop on, the public per-path state query is used instead of the
                    // hidden method.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        state = Environment.getExternalStorageState(new File(localDevicesList.get(i)));
                    } else {
                        state = getVolumeState(manager, localDevicesList.get(i));
                    }
                    // A null state throws here; the catch below then ends the loop and returns the
                    // paths collected so far.
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        devices.add(localDevicesList.get(i));
                    }
                }
            } catch (Exception e) {
                //We don't know why the device throw exception !
            }
            return devices;
        }

        /**
         * Matches the exact string only, so "/storage/emulated/0/" with a trailing slash is not
         * treated as internal.
         */
        public boolean isInternalPath(String path) {
            if (internalDevicesList.contains(path)) {
                return true;
            }
            return false;
        }

        public boolean isSdStoragePath(String path) {
            if (sdDevicesList.contains(path)) {
                return true;
            }
            return false;
        }

        public boolean isUsbStoragePath(String path) {
            if (usbDevicesList.contains(path)) {
                return true;
            }
            return false;
        }

        public boolean isSataStoragePath(String path) {
            if (sataDevicesList.contains(path)) {
                return true;
            }
            return false;
        }
    }
}
