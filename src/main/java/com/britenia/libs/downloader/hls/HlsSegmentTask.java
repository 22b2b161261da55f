/*
 * Makes one HLS segment an ItemTask, passing the segment index, its source URL and the save
 * directory's absolute path.
 */
package com.britenia.libs.downloader.hls;

import com.britenia.libs.downloader.DownloadItem;
import com.britenia.libs.downloader.ItemTask;

import java.io.File;

public class HlsSegmentTask extends ItemTask {

    public HlsSegmentTask(DownloadItem item, String sourceUrl, File saveDir, int segIndex) {
        super(item, segIndex, sourceUrl, saveDir.getAbsolutePath());
    }
}
