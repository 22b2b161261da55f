/*
 * Downloads one part of an item over HTTP into its own file, and is run as a Callable by the job's
 * thread pool. Bytes go to a .downloading temp file, which is renamed to the part path only when
 * the byte count equals the announced length, so an existing part file marks a finished part and
 * call skips it. Each attempt opens a fresh connection, follows 301, 302 and 303 redirects, and
 * maps every failure to a DownloadError. Retry repeats attempts until success, cancel or the
 * limit. getHeaders is the hook subclasses override to add headers to every request, redirect hops
 * included.
 */
package com.britenia.libs.downloader;

import com.britenia.libs.downloader.exception.TooManyRedirectsException;
import com.britenia.libs.downloader.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ItemTask implements Callable<DownloadError> {

    private final DownloadItem item;
    private final int index;
    private final String url;
    private final String destFile;
    /**
     * Updated after every buffer written so other threads can read progress through
     * getDownloadSize; it restarts from 0 with each attempt.
     */
    private AtomicLong downloadSize = new AtomicLong(0);

    public ItemTask(DownloadItem item, int index, String url, String destFile) {
        this.item = item;
        this.index = index;
        this.url = url;
        this.destFile = destFile;
    }

    private File buildTmpFile() {
        return new File(destFile + ".downloading");
    }

    private File buildDestFile() {
        return new File(destFile);
    }

    public File getFile() {
        return buildDestFile();
    }

    /**
     * True only after the temp file was renamed, which happens only after a transfer of the full
     * announced length.
     */
    public boolean success() {
        return getFile().exists();
    }

    public long getDownloadSize() {
        return downloadSize.get();
    }

    public Map<String, String> getHeaders() {
        // The default adds no headers; a new map is requested for every connection opened.
        return new HashMap<>();
    }

    @Override
    public String toString() {
        return "ItemTask:\n" +
                "destFile: " + destFile + "\n" +
                "url:" + url;
    }

    @Override
    public DownloadError call() {
        File file = buildDestFile();
        if(file.exists()) {
            // A part finished in an earlier run reports its file length as its downloaded size.
            downloadSize.set(file.length());
            Logger.info(String.format("文件[%s - 分片 - %s]已下载.", item.getTag(), index));
            return DownloadError.ERROR_NONE;
        }
        // A retry count of 3 means up to four attempts; see Retry.
        DownloadError error = downloadWithRetry(3);
        // Cancel overrides whatever the attempts returned.
        if(item.isCancelled()) {
            return DownloadError.ERROR_CANCEL;
        }
        return error;
    }

    private DownloadError downloadWithRetry(int retryNum) {
        Retry retry = new Retry(this, retryNum);
        return retry.start();
    }

    private DownloadError download() {
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            Logger.error("下载地址错误：" + url, e);
            return DownloadError.ERROR_URL;
        }
        HttpURLConnection conn = null;
        try {
            // getConnection returns null when cancelled during the handshake; the cancel check
            // below returns before that null is used.
            conn = getConnection(u);
        } catch (TooManyRedirectsException e) {
            Logger.error("重定向次数超过阈值", e);
            return DownloadError.ERROR_SERVER_UNKNOWN_ERROR;
        } catch (IOException e) {
            Logger.error("建立连接出现IO异常", e);
            return DownloadError.ERROR_OPEN_CONNECTION;
        }
        if(item.isCancelled()) return DownloadError.ERROR_CANCEL;
        try {
            return doDownloadData(conn);
        } catch (Exception e) {
            Logger.error("下载文件出现未知异常", e);
            return DownloadError.ERROR_UNKNOWN;
        } finally {
            if(conn != null) {
                try{conn.disconnect();} catch (Exception e){/*ignore*/}
            }
        }
    }

    private DownloadError doDownloadData(HttpURLConnection conn) {
        long contentLength;
        InputStream in;
        try {
            int code = conn.getResponseCode();
            if(code == HttpURLConnection.HTTP_NOT_FOUND) {
                Logger.warning("服务器返回文件不存在");
                return DownloadError.ERROR_FILE_NOT_FOUND;
            }
            // Both 206 partial and 200 full responses are accepted; 404 has its own error, and
            // every other code, including an unfollowed redirect, counts as a server error.
            if(code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK) {
                Logger.warning(String.format("服务器返回错误 [%s]", code));
                return DownloadError.ERROR_SERVER_UNKNOWN_ERROR;
            }
            contentLength = parseContentLength(conn);
            // 0 also stands for a missing or unparsable header, since parseContentLength returns 0
            // on any failure.
            if(contentLength == 0) {
                Logger.error("Content-Length返回错误或者未返回.");
                return DownloadError.ERROR_SERVER_UNKNOWN_ERROR;
            }
            in = conn.getInputStream();
        } catch (IOException e) {
            Logger.error("建立连接出现IO异常", e);
            return DownloadError.ERROR_OPEN_CONNECTION;
        }

        File tmpFile = buildTmpFile();
        File destFile = buildDestFile();
        RandomAccessFile out;
        try {
            out = new RandomAccessFile(tmpFile, "rw");
        } catch (FileNotFoundException e) {
            return DownloadError.ERROR_LOCAL_FILE_SYSYEM;
        }
        int downloadLen = 0;
        try {
            out.setLength(0);
            byte[] buffer = new byte[512 * 1024];
            int reads;
            while ((reads = in.read(buffer)) != -1)
            {
                // A cancel after a read skips that write and leaves a partial temp file.
                if (item.isCancelled()) return DownloadError.ERROR_CANCEL;
                out.write(buffer, 0, reads);
                downloadLen += reads;
                downloadSize.set(downloadLen);
            }
            // A short or long body is treated as a network error and the temp file is kept; the
            // next try reopens it, truncates it and writes from offset 0.
            if(downloadLen != contentLength) {
                Logger.error("文件流的实际长度和申明长度不一致");
                return DownloadError.ERROR_NETWORK;
            }
            // The rename result is ignored; a finished part is recognised later only by its file
            // existing.
            tmpFile.renameTo(destFile);
            Logger.info(String.format("[%s - 分片 - %s]下载成功", item.getTag(), index));
            return DownloadError.ERROR_NONE;
        } catch (IOException e) {
            String message = e.getMessage();
            // Disk-full is detected only from the message text; any other IOException in the
            // transfer counts as a network error, which Retry tries again.
            if(message != null && message.contains("No space left")) {
                Logger.error("本地空间不足", e);
                return DownloadError.ERROR_LOCAL_NO_SPACE;
            }
            Logger.error("网络IO错误", e);
            return DownloadError.ERROR_NETWORK;
        } finally {
            // Closes the body stream and the temp file on every exit, including cancel and a
            // length mismatch.
            IOUtil.close(in, out);
        }
    }

    private HttpURLConnection getConnection(URL url) throws IOException {
        HttpURLConnection conn;
        boolean redirect = false;
        int numRedirect = 0;
        // Each hop opens a new connection with the same method, timeouts and headers;
        // getResponseCode sends the request and waits for the status.
        do {
            Logger.info("Open connection: " + url);
            conn = (HttpURLConnection) url.openConnection();
            CompatSSLFactory.ensureHttps(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(DownloaderConfig.getConnectTimeout());
            conn.setReadTimeout(DownloaderConfig.getReadTimeout());
            Map<String, String> headers = getHeaders();
            if(headers != null && !headers.isEmpty()) {
                Set<String> keySet = headers.keySet();
                for (String key : keySet) {
                    if(key == null) continue;
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            int responseCode = conn.getResponseCode();
            if(item.isCancelled()) {
                conn.disconnect();
                return null;
            }
            // Only 301, 302 and 303 are followed; any other status ends the loop and is judged by
            // doDownloadData.
            redirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER;
            if (redirect) {
                String location = conn.getHeaderField("Location");
                // Location may be relative; it is resolved against the URL just requested.
                url = new URL(url, location);
                numRedirect++;
                conn.disconnect();
            }
            // The limit counts redirects, not requests: with a limit of 5, the sixth redirect
            // throws.
            if (numRedirect > DownloaderConfig.getMaxRedirects()) {
                throw new TooManyRedirectsException("Too many redirects: " + numRedirect);
            }
        } while (redirect);
        // The returned connection has already sent its request and holds the final response.
        return conn;
    }

    private long parseContentLength(HttpURLConnection conn) {
        if(conn == null) return 0;
        try {
            String contentLengthString = conn.getHeaderField("Content-Length");
            // Without Content-Length, the figure after the last slash of Content-Range is used, so
            // bytes 0-99/1000 yields 1000.
            if(contentLengthString == null) {
                contentLengthString = conn.getHeaderField("Content-Range");
                if(contentLengthString != null) {
                    int index = contentLengthString.lastIndexOf("/");
                    if(index >= 0) {
                        contentLengthString = contentLengthString.substring(index + 1);
                    }
                }
            }
            // A null or non-numeric string throws and is caught below as 0.
            return Long.parseLong(contentLengthString);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Runs download up to retryCount+1 times.
     */
    public static class Retry {
        private final ItemTask task;
        private final int retryCount;
        public Retry(ItemTask task, int retryCount) {
            this.task = task;
            this.retryCount = retryCount;
        }
        public DownloadError start() {
            DownloadError error;
            int count = retryCount;
            // With retryCount 3, a failure is logged with count 3, 2, 1 and then 0 before --count
            // drops below 0, so download runs four times.
            do{
                error = task.download();
                if(error == DownloadError.ERROR_NONE) return error;
                // Only success and cancel stop early; every other error, a malformed URL included,
                // is attempted again.
                if(error == DownloadError.ERROR_CANCEL) return error;
                Logger.warning("下载失败：" + error);
                Logger.warning(String.format("retry(%s/%s) -> %s", count, retryCount, task));
            } while (--count >= 0);
            // After the last attempt the final error is returned.
            return error;
        }
    }

}
