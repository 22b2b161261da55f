/*
 * Downloads one byte segment of a file by adding an HTTP Range header to the headers of the base
 * item task.
 */
package com.britenia.libs.downloader.file;

import com.britenia.libs.downloader.DownloadItem;
import com.britenia.libs.downloader.ItemTask;

import java.io.File;
import java.util.Map;

class NormalFileTask extends ItemTask {

    private final long startIndex;
    private final long endIndex;

    public NormalFileTask(DownloadItem item, File destFile, int segIndex, long startIndex, long endIndex) {
        super(item, segIndex, item.getUrl(), destFile.getAbsolutePath());
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // HTTP range ends are inclusive while endIndex is exclusive, so start 0 and end 1024
        // request bytes=0-1023.
        headers.put("Range", String.format("bytes=%s-%s", startIndex, endIndex - 1));
        return headers;
    }
}
