/*
 * Probes the remote file with a ranged GET, records its length, Accept-Ranges value and content
 * type in downloadInfo, then splits the download into NormalFileTasks, each writing to dest + "."
 * + index. When the server advertises byte ranges and a positive length, the file is cut into 10
 * MB parts. Otherwise one task covers the whole file and the break point is reset to 0.
 * getDownloadInfo returns whatever the latest probe stored, so it stays unset when buildTasks
 * returns early.
 */
package com.britenia.libs.downloader.file;

import com.britenia.libs.downloader.CompatSSLFactory;
import com.britenia.libs.downloader.DownloadInfo;
import com.britenia.libs.downloader.DownloadItem;
import com.britenia.libs.downloader.DownloadJob;
import com.britenia.libs.downloader.DownloaderConfig;
import com.britenia.libs.downloader.ItemTask;
import com.britenia.libs.downloader.Logger;
import com.britenia.libs.downloader.util.Lists;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadJob extends DownloadJob {

    /**
     * Set by buildTasks; null before the first probe or after a failed one.
     */
    private DownloadInfo downloadInfo;

    @Override
    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    @Override
    public List<ItemTask> buildTasks(DownloadItem item) {
        String destFile = item.getDest();
        File file = new File(destFile);
        // Any non-empty dest file counts as finished, and the empty list means no work.
        if (file.exists() && file.length() > 0) {
            Logger.info("文件已经存在 " + item);
            return Lists.emptyList();
        }

        downloadInfo = fetchDownloadInfo(item);
        if (downloadInfo == null) {
            Logger.error("获取下载文件信息失败.");
            // Null marks a failed probe, as opposed to the empty list for a file that is already
            // present.
            return null;
        }
        List<ItemTask> tasks = new ArrayList<>();

        // Both conditions are needed: without a known length the loop below could not bound the
        // parts.
        if ("bytes".equals(downloadInfo.getAcceptRanges()) && downloadInfo.getLength() > 0) {
            long fileLen = downloadInfo.getLength();
            // 每段 10MB
            long partLen = 10485760L;
            int i = 0;
            long start;
            // For fileLen 26214400 (25 MB) this gives start/end pairs (0, 10485760), (10485760,
            // 20971520) and (20971520, 26214400), so three tasks.
            while ((start = i * partLen) < fileLen) {
                long end = Math.min(start + partLen, fileLen);
                NormalFileTask task = buildDownloadPartTask(item, i, start, end);
                tasks.add(task);
                i++;
            }
        } else {
            // With no range support, a single task starts at 0; its end may be 0 when
            // content-length was missing.
            downloadInfo.setBreakPoint(0);
            long fileLen = downloadInfo.getLength();
            long start = 0;
            long end = fileLen;
            NormalFileTask task = buildDownloadPartTask(item, 0, start, end);
            tasks.add(task);
        }

        return tasks;
    }

    private NormalFileTask buildDownloadPartTask(DownloadItem item, int i, long start, long end) {
        String dest = item.getDest();
        // Part files are named dest.0, dest.1 and so on, and the parent directories are created so
        // the task can write there.
        File tempFile = new File(dest + "." + i);
        if (!tempFile.exists()) {
            if (tempFile.getParentFile() != null) {
                tempFile.getParentFile().mkdirs();
            }
        }

        return new NormalFileTask(item, tempFile, i, start, end);
    }

    private DownloadInfo fetchDownloadInfo(DownloadItem item) {
        Logger.info("开始获取下载信息: " + item);

        String defUrl = item.getUrl();

        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setPath(defUrl);

        // retry counts 2, 1, 0, so there are at most three attempts.
        int retry = 2;
        DownloadInfo result = null;
        do {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(defUrl);
                connection = (HttpURLConnection) url.openConnection();
                CompatSSLFactory.ensureHttps(connection);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(DownloaderConfig.getConnectTimeout());//设置连接主机超时（单位：毫秒）
                connection.setReadTimeout(DownloaderConfig.getReadTimeout());//设置从主机读取数据超时（单位：毫秒）
                // Requests bytes from 0 onward; both 206 and a plain 200 are accepted below.
                connection.setRequestProperty("Range", "bytes=" + 0 + "-");
                int checkCode = connection.getResponseCode();
                if (checkCode == HttpURLConnection.HTTP_PARTIAL || checkCode == HttpURLConnection.HTTP_OK) {
                    String content_length = connection.getHeaderField("content-length");
                    long length = 0;
                    try {
                        // A missing or non-numeric content-length leaves the length at 0, which
                        // forces the single-task path.
                        length = Long.parseLong(content_length);
                    } catch (Exception ignored) {
                    }
                    downloadInfo.setLength(length);

                    String accept_ranges = connection.getHeaderField("accept-ranges");
                    if (accept_ranges != null) {
                        downloadInfo.setAcceptRanges(accept_ranges);
                    }

                    String contentType = connection.getContentType();
                    if (contentType != null) {
                        downloadInfo.setContentType(contentType);
                    }
                    // The break skips the retry decrement, and the finally block still
                    // disconnects.
                    result = downloadInfo;
                    break;
                } else {
                    Logger.info(String.format("remote file access error [%s]", checkCode));
                }
            } catch (IOException e) {
                Logger.info("fetch file info exception", e);
            } finally {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
            retry--;
        } while (retry >= 0);

        Logger.info("下载信息：" + result);
        // Null when all three attempts failed.
        return result;
    }

}
