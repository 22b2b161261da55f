/*
 * Describes one download request: its URL, destination path, tag and optional listener, set up
 * through Builder. It also carries the state that worker threads update while it runs: a cancel
 * flag, start time, bytes done and average speed. onStart stamps the start time before the start
 * callback fires, and setDownloadSize derives the speed from that stamp, so onStart is expected to
 * run first.
 */
package com.britenia.libs.downloader;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadItem {

    private Object tag;
    private String url;
    private String dest;
    private DownloadListener listener;
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private AtomicLong startTime = new AtomicLong(0);
    private long downloadSize;
    private float avgSpeed;

    public void cancel() {
        // The flag is set once and never cleared. Download code polls isCancelled between steps,
        // so a cancel takes effect at the next check.
        cancelled.getAndSet(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public Object getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public String getDest() {
        return dest;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public static Builder builder() {
        return new Builder();
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public void onStart() {
        startTime.set(System.currentTimeMillis());
        DownloadCallback.doCallbackStart(this);
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
        long cursor = System.currentTimeMillis();
        long st = startTime.get();
        // Speed is in bytes per second from a millisecond span: 2,000,000 bytes after 4000 ms
        // gives 500,000.
        long du = cursor - st;
        // A zero or negative span, as when called in the same millisecond as onStart, keeps the
        // previous speed.
        if(du <= 0) return;
        this.avgSpeed = (float)downloadSize * 1000 / du;
    }

    public static class Builder {
        private final DownloadItem item;

        private Builder() {
            this.item = new DownloadItem();
        }

        public Builder tag(Object tag) {
            item.tag = tag;
            return this;
        }

        public Builder url(String url) {
            item.url = url;
            return this;
        }

        public Builder dest(String dest) {
            item.dest = dest;
            return this;
        }

        public Builder listener(DownloadListener listener) {
            item.listener = listener;
            return this;
        }

        public DownloadItem build() {
            // tag, url and dest are required and listener may stay null; build hands back the same
            // instance each time, so one Builder yields one item.
            if(item.tag == null || item.url == null || item.dest == null) {
                throw new IllegalArgumentException("参数不全, name、url、dest都需要设置");
            }
            return item;
        }
    }

    public interface DownloadListener {
        void onStart(DownloadItem item);
        void onProgress(DownloadItem item, float progress);
        void onFinished(DownloadItem item);
        void onError(DownloadItem item, DownloadError error);
    }

    @Override
    public String toString() {
        return String.format("%s [%s]", tag, url);
    }
}
