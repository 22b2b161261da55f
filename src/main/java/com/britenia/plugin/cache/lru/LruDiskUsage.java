package com.britenia.plugin.cache.lru;

import com.britenia.plugin.cache.DiskUsage;
import com.britenia.sunday.plugin.base.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Least-recently-used cache folder: a use touches a file's modification time, and a trim walks
 * every file under the folder, oldest first, deleting each one the subclass does not accept.
 */
public abstract class LruDiskUsage implements DiskUsage {
    private static final String TAG = "LruDiskUsage";

    private final File cacheDir;

    public LruDiskUsage(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    protected File cacheDir() {
        return cacheDir;
    }

    /**
     * Returns true to keep the file. totalSize and totalCount are the bytes and files still in the
     * cache, the candidate included; they shrink as files are deleted.
     */
    protected abstract boolean accept(File file, long totalSize, int totalCount);

    @Override
    public synchronized void tryTrimUsage() {
        // Files are collected recursively, and directories themselves are never deleted.
        List<File> files = new ArrayList<>();
        collectFiles(cacheDir, files);
        long totalSize = 0;
        for (File file : files) {
            totalSize += file.length();
        }
        int totalCount = files.size();
        // Modification times are read once, so the order cannot change while sorting.
        final Map<File, Long> modified = new HashMap<>();
        for (File file : files) {
            modified.put(file, file.lastModified());
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Collections.sort is stable, so files with equal times keep their listing order.
                return Long.compare(modified.get(o1), modified.get(o2));
            }
        });
        for (File file : files) {
            // Example: with files of 40, 30 and 30 MB oldest first, a subclass that keeps files
            // only while totalSize is at most 60 MB deletes the 40 MB file, then keeps the rest.
            if (accept(file, totalSize, totalCount)) continue;
            // The length is read before delete, because afterwards it would be 0.
            long size = file.length();
            if (file.delete()) {
                // Totals drop only on a successful delete, so accept sees what is really left.
                totalSize -= size;
                totalCount--;
                Log.i(TAG, "trim cache file " + file.getAbsolutePath());
            } else {
                Log.w(TAG, "fail to trim cache file " + file.getAbsolutePath());
            }
        }
    }

    @Override
    public void touch(File file) {
        // touch never creates a missing file.
        if (!file.exists()) return;
        if (!file.setLastModified(System.currentTimeMillis())) {
            Log.w(TAG, "fail to touch " + file.getAbsolutePath());
        }
    }

    private static void collectFiles(File dir, List<File> out) {
        if (dir == null) return;
        File[] children = dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and that folder is
        // skipped.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, out);
            } else {
                out.add(child);
            }
        }
    }
}
