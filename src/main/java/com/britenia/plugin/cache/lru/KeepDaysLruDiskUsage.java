/*
 * Trims cached files by age and free space. Files past the most-keep period are always removed,
 * and files past the least-keep period are removed only while free space on the cache volume is
 * below the trigger size.
 */
package com.britenia.plugin.cache.lru;

import com.britenia.sunday.plugin.base.StorageUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class KeepDaysLruDiskUsage extends LruDiskUsage {

    private final long leastKeepMillis;
    private final long mostKeepMillis;
    private final long triggerFreeSize;

    public KeepDaysLruDiskUsage(File cacheDir, int leastKeepDays, int mostKeepDays, long triggerFreeSize) {
        super(cacheDir);
        if (leastKeepDays < 0) {
            throw new IllegalArgumentException("Keep least days must be positive number!");
        }
        if (mostKeepDays < 0) {
            throw new IllegalArgumentException("Keep most days must be positive number!");
        }
        // Zero is accepted for leastKeepDays and triggerFreeSize, but mostKeepDays must be
        // strictly greater than leastKeepDays.
        if (mostKeepDays <= leastKeepDays) {
            throw new IllegalArgumentException("Keep most days must be greater than keep least days");
        }
        if (triggerFreeSize < 0) {
            throw new IllegalArgumentException("Trigger Free Size must be positive number!");
        }

        this.leastKeepMillis = TimeUnit.DAYS.toMillis(leastKeepDays);
        this.mostKeepMillis = TimeUnit.DAYS.toMillis(mostKeepDays);
        this.triggerFreeSize = triggerFreeSize;
    }

    private long diskUsableSize() {
        File cacheDir = cacheDir();
        return StorageUtils.getFree(cacheDir.getAbsolutePath());
    }

    /**
     * Returning false marks the file for trimming. For example, with 2 and 30 days a 10-day-old
     * file is kept while free space is at least triggerFreeSize and trimmed once it drops below,
     * and a 40-day-old file is always trimmed.
     */
    @Override
    public boolean accept(File file, long totalSize, int totalCount) {
        long lastModified = file.lastModified();
        long now = System.currentTimeMillis();
        // if modified before a most period, trim it
        if (lastModified + mostKeepMillis <= now) {
            return false;
        }

        if (diskUsableSize() >= triggerFreeSize) {
            return true;
        }

        return lastModified + leastKeepMillis >= now;
    }
}
