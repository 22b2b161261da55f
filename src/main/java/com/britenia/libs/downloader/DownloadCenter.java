package com.britenia.libs.downloader;

import com.britenia.libs.downloader.documents.DocumentDownloadJob;
import com.britenia.libs.downloader.file.FileDownloadJob;
import com.britenia.libs.downloader.hls.HlsDownloadJob;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queue of download items run on a few worker threads. Each item gets the job its URL asks for: an
 * HLS index (.m3u8) is fetched with all its segments, a document index (.json with "pages") with
 * all its page images, anything else as one file in parts. The outcome goes to the item's
 * listener on the worker thread: onStart, onProgress while parts arrive, then onFinished or
 * onError.
 */
public class DownloadCenter {
    /**
     * Core and maximum pool size are equal, so at most two items run at once and the rest wait in
     * the unbounded queue.
     */
    private static final int MAX_RUNNING_ITEMS = 2;

    private static final DownloadCenter INSTANCE = new DownloadCenter();

    private final ThreadPoolExecutor executor;
    /**
     * Items queued or running, with the future that runs them; an item leaves it when it ends or
     * is cancelled.
     */
    private final Map<DownloadItem, Future<?>> items = new HashMap<>();

    private DownloadCenter() {
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger index = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Downloader-" + index.incrementAndGet());
                // Daemon workers do not keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        };
        executor = new ThreadPoolExecutor(MAX_RUNNING_ITEMS, MAX_RUNNING_ITEMS, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
        // Idle workers end after 30 s, core ones included, and new threads are made on the next
        // submit.
        executor.allowCoreThreadTimeOut(true);
    }

    public static DownloadCenter i() {
        return INSTANCE;
    }

    /**
     * Items run in list order, at most two at a time. An item already queued or cancelled is not
     * added again.
     */
    public void addItems(List<DownloadItem> list) {
        for (final DownloadItem item : list) {
            if (item.isCancelled()) continue;
            synchronized (items) {
                // Duplicates are found through DownloadItem's equals and hashCode.
                if (items.containsKey(item)) continue;
                // Submitting while holding the lock makes download's removal wait until this put
                // is done, so an item that finishes quickly cannot be left behind in the map.
                items.put(item, executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        download(item);
                    }
                }));
            }
        }
    }

    /**
     * A queued item is dropped without any callback. A running one sees its cancel flag, stops,
     * and reports ERROR_CANCEL.
     */
    public void cancel(DownloadItem item) {
        // The flag is set first so that a running job, or one about to start, sees it.
        item.cancel();
        Future<?> future;
        synchronized (items) {
            future = items.remove(item);
        }
        if (future != null) {
            // cancel(false) does not interrupt, so a running job stops only through the flag.
            // purge then drops the cancelled task from the queue.
            future.cancel(false);
            executor.purge();
        }
    }

    private void download(DownloadItem item) {
        DownloadError error;
        try {
            // An item cancelled after dequeue but before starting reports ERROR_CANCEL without
            // calling onStart.
            if (item.isCancelled()) {
                error = DownloadError.ERROR_CANCEL;
            } else {
                item.onStart();
                DownloadJob job = createJob(item.getUrl());
                Logger.info(String.format("[%s]开始下载 %s -> %s", item.getTag(), item.getUrl(), job.getClass().getSimpleName()));
                error = job.startDownload(item);
            }
        } catch (Exception e) {
            Logger.error("下载出现未知异常 " + item, e);
            // An exception thrown after a cancel is reported as a cancel.
            error = item.isCancelled() ? DownloadError.ERROR_CANCEL : DownloadError.ERROR_UNKNOWN;
        } finally {
            // The item is removed even after an exception and before the listener runs, so a
            // listener can add the same item again.
            synchronized (items) {
                items.remove(item);
            }
        }
        Logger.info(String.format("[%s]下载结束: %s", item.getTag(), error));
        // Listeners run outside the lock on the worker thread.
        DownloadItem.DownloadListener listener = item.getListener();
        if (listener == null) return;
        if (error == DownloadError.ERROR_NONE) {
            listener.onFinished(item);
        } else {
            listener.onError(item, error);
        }
    }

    /**
     * Chosen by the URL's path, without query or fragment, ignoring case.
     */
    private static DownloadJob createJob(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) path = path.substring(0, end);
        end = path.indexOf('#');
        if (end >= 0) path = path.substring(0, end);
        path = path.toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8")) {
            return new HlsDownloadJob();
        }
        if (path.endsWith(".json")) {
            return new DocumentDownloadJob();
        }
        return new FileDownloadJob();
    }
}
