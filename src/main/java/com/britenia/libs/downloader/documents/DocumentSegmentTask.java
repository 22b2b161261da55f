/*
 * Makes one document segment an ItemTask, handing it the segment index, its source URL and the
 * save directory as an absolute path.
 */
package com.britenia.libs.downloader.documents;

import com.britenia.libs.downloader.DownloadItem;
import com.britenia.libs.downloader.ItemTask;

import java.io.File;

public class DocumentSegmentTask extends ItemTask {

    public DocumentSegmentTask(DownloadItem item, String sourceUrl, File saveDir, int segIndex) {
        super(item, segIndex, sourceUrl, saveDir.getAbsolutePath());
    }
}
