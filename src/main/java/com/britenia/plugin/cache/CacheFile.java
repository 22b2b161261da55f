/*
 * Wraps an absolute cache path and the DiskUsage that tracks it, turning the path into a File or a
 * file Uri for playback.
 */
package com.britenia.plugin.cache;

import android.net.Uri;

import java.io.File;

public class CacheFile {
    private final String path;
    private final DiskUsage diskUsage;

    public CacheFile(String path, DiskUsage diskUsage) {
        this.path = path;
        this.diskUsage = diskUsage;
    }

    public File toFile() {
        return new File(path);
    }

    public boolean exists() {
        File file = toFile();
        return file.exists();
    }

    public Uri toPlayUri() {
        File file = toFile();
        try {
            return Uri.fromFile(file);
        } finally {
            // This runs in finally, so the file is marked as used even if building the Uri throws.
            this.diskUsage.touch(file);
        }
    }

    public String toPlayUrl() {
        return toPlayUri().toString();
    }

    @Override
    public String toString() {
        return path;
    }

}
