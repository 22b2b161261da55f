/*
 * Contract for trimming a cache directory and marking a file as recently used.
 */
package com.britenia.plugin.cache;

import java.io.File;

public interface DiskUsage {
    void tryTrimUsage();
    void touch(File file);
}
