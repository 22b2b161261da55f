/*
 * Fetches a document's index text from the item URL, has DocumentParser turn it into page paths,
 * and builds one DocumentSegmentTask per page, each saved as dest + "_" + filename. mergeFile then
 * writes the fetched index text to dest itself. On later runs, isAllSegmentExists reads that saved
 * index back as JSON and skips all work when every page file it lists exists and is non-empty.
 * infoContent is shared between buildTasks and mergeFile, so mergeFile relies on buildTasks having
 * fetched the index on the same instance.
 */
package com.britenia.libs.downloader.documents;

import android.net.Uri;
import android.text.TextUtils;

import com.britenia.libs.downloader.CompatSSLFactory;
import com.britenia.libs.downloader.DownloadInfo;
import com.britenia.libs.downloader.DownloadItem;
import com.britenia.libs.downloader.DownloadJob;
import com.britenia.libs.downloader.DownloaderConfig;
import com.britenia.libs.downloader.ItemTask;
import com.britenia.libs.downloader.Logger;
import com.britenia.libs.downloader.util.FilenameUtils;
import com.britenia.libs.downloader.util.IOUtil;
import com.britenia.libs.downloader.util.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实现将多图方式保存到本地存储
 */
public class DocumentDownloadJob extends DownloadJob {

    /**
     * Index text fetched in buildTasks and written out by mergeFile; stays null until a fetch
     * succeeds.
     */
    private String infoContent = null;

    @Override
    public DownloadInfo getDownloadInfo() {
        // Returns a fresh, empty DownloadInfo on every call; no length or range data is fetched
        // for documents.
        return new DownloadInfo();
    }

    @Override
    public List<ItemTask> buildTasks(DownloadItem item) {
        // An empty list here means the saved index and every page are already on disk, so nothing
        // needs downloading.
        if (isAllSegmentExists(item)) {
            Logger.info("文件已经存在 " + item);
            return Lists.emptyList();
        }
        infoContent = getDocumentInfoContent(item);
        if (TextUtils.isEmpty(infoContent)) {
            // Null here, unlike the empty lists elsewhere, marks an index that could not be
            // fetched after every attempt.
            return null;
        }
        List<String> list = DocumentParser.convert(item.getUrl(), infoContent);
        if (list == null || list.isEmpty()) {
            return Lists.emptyList();
        }
        return buildSegmentTasks(item, list);
    }

    private List<ItemTask> buildSegmentTasks(DownloadItem item, List<String> list) {
        int size = list.size();
        List<ItemTask> tasks = new ArrayList<>();
        // The loop index is passed to each task as the page's position in the parsed list.
        for (int i = 0; i < size; i++) {
            String filePath = list.get(i);
            String filename = FilenameUtils.getFilename(filePath);
            // If getFilename yields "p1.jpg" and dest is "/a/doc", the page is saved as
            // "/a/doc_p1.jpg", the same naming isAllSegmentExists probes.
            String dest = item.getDest() + "_" + filename;

            try {
                Uri uri = Uri.parse(item.getUrl());
                // The document URL's imageProcess parameter, followed by ",file_" and the
                // filename, is appended to every page path; any parsing exception leaves the path
                // unchanged.
                String processParam = uri.getQueryParameter("imageProcess");
                if (!TextUtils.isEmpty(processParam)) {
                    filePath = filePath + processParam + ",file_" + filename;
                }
            } catch (Exception ignored) {

            }

            ItemTask task = new DocumentSegmentTask(item, filePath, new File(dest), i);
            tasks.add(task);
        }
        return tasks;
    }

    private String getDocumentInfoContent(DownloadItem item) {
        Logger.info("开始下载文档索引文件: " + item.getUrl());

        String defUrl = item.getUrl();
        // retry counts 2, 1, 0 before the loop ends, giving three attempts in all.
        int retry = 2;
        do {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(defUrl);
                connection = (HttpURLConnection) url.openConnection();
                CompatSSLFactory.ensureHttps(connection);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(DownloaderConfig.getConnectTimeout());//设置连接主机超时（单位：毫秒）
                connection.setReadTimeout(DownloaderConfig.getReadTimeout());//设置从主机读取数据超时（单位：毫秒）
                int checkCode = connection.getResponseCode();
                if (checkCode == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                    // Returns the body on the first 200 response; the finally block still closes
                    // the stream and disconnects before the method returns.
                    return IOUtil.toString(inputStream);
                } else {
                    // Any status other than 200 is only logged, and the loop tries again.
                    Logger.info(String.format("remote file access error [%s]", checkCode));
                }
            } catch (IOException e) {
                Logger.info("fetch file info exception", e);
            } finally {
                IOUtil.close(inputStream);
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
            retry--;
        } while (retry >= 0);
        // Reached only after all three attempts fail.
        return null;
    }

    @Override
    public boolean mergeFile(DownloadItem item, List<ItemTask> tasks) {
        String destFile = item.getDest();

        File file = new File(destFile);
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
            // Truncating first keeps a shorter index from leaving stale bytes from an older one at
            // the end of the file.
            randomAccessFile.setLength(0);
            // The index becomes the dest file itself, which isAllSegmentExists reads back on later
            // runs.
            randomAccessFile.write(infoContent.getBytes(Charset.defaultCharset()));
            return true;
        } catch (IOException e) {
            Logger.error("save info error", e);
            if (file.exists()) {
                // A partly written index is removed so a later run does not read a broken cache.
                file.delete();
            }
        } finally {
            IOUtil.close(randomAccessFile);
        }

        return false;
    }

    private boolean isAllSegmentExists(DownloadItem item) {
        String destFile = item.getDest();

        File file = new File(destFile);
        if (!file.exists()) {
            return false;
        }

        FileInputStream inputStream = null;
        String content;
        try {
            inputStream = new FileInputStream(file);
            content = IOUtil.toString(inputStream);
        } catch (Exception e) {
            Logger.error("读取缓存文件错误", e);
            // An unreadable cache counts as missing, so the document is fetched again.
            return false;
        } finally {
            IOUtil.close(inputStream);
        }

        try {
            JSONObject jsonObject = new JSONObject(content);
            // Expects an object holding a "pages" array of objects, each with a "name"; each
            // page's file is dest + "_" + name.
            JSONArray pages = jsonObject.optJSONArray("pages");
            int pageTotal = pages.length();
            for (int i = 0; i < pageTotal; i++) {
                JSONObject page = pages.optJSONObject(i);
                String name = page.optString("name");
                File pageFile = new File(item.getDest() + "_" + name);
                // One missing or zero-length page is enough to force a full rebuild.
                if (!pageFile.exists() || pageFile.length() <= 0) {
                    return false;
                }
            }
            // An empty pages array also reaches this point and returns true.
            return true;
        } catch (Exception e) {
            // Any parse error, including an absent pages array that makes pages null, ends here
            // and gives false.
            Logger.error("解析文件错误", e);
        }

        return false;
    }
}
