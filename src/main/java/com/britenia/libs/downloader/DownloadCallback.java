package com.britenia.libs.downloader;

import java.util.List;

/**
 * Hands a job's start and progress to the item's listener; a missing listener drops them.
 */
public class DownloadCallback {

    /**
     * A listener that is missing simply drops the start.
     */
    public static void doCallbackStart(DownloadItem item) {
        DownloadItem.DownloadListener listener = item.getListener();
        if (listener == null) return;
        listener.onStart(item);
    }

    /**
     * The bytes of all parts are summed into the item, which also updates its average speed. The
     * progress is the share of finished parts in percent, 0 to 100: part lengths are not known
     * here, so one of four parts done gives 25.
     */
    public static void doCallbackProgress(DownloadItem item, List<ItemTask> taskList) {
        long size = 0;
        int done = 0;
        for (ItemTask task : taskList) {
            size += task.getDownloadSize();
            // Only parts that report success count as done. Failed or unfinished parts still add
            // their bytes to the size.
            if (task.success()) done++;
        }
        // The size is stored even without a listener.
        item.setDownloadSize(size);
        DownloadItem.DownloadListener listener = item.getListener();
        if (listener == null) return;
        // An empty task list reports 100 instead of dividing 0 by 0.
        float progress = taskList.isEmpty() ? 100f : done * 100f / taskList.size();
        listener.onProgress(item, progress);
    }
}
