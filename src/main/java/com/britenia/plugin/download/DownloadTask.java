/*
 * Downloads a deduplicated playlist into media cache paths through DownloadCenter and relays its
 * events to one DownloadCallback. The constructor builds one DownloadItem per distinct URL, tagged
 * with its index, and start queues them all. Listener methods turn per-item events into
 * playlist-level ones: progress reports the index and list size, the first error ends all further
 * callbacks, and onFinished fires once every item has finished. cancel sets a flag and nulls the
 * shared fields, and each callback checks both.
 */
package com.britenia.plugin.download;

import com.britenia.libs.downloader.DownloadCenter;
import com.britenia.libs.downloader.DownloadError;
import com.britenia.libs.downloader.DownloadItem;
import com.britenia.plugin.cache.CacheFile;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.sunday.plugin.base.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class DownloadTask implements DownloadItem.DownloadListener {
    private List<String> playlist;
    private DownloadHelper.DownloadCallback callback;
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private List<DownloadItem> items = new ArrayList<>();
    /**
     * Compared against items.size() to detect the whole playlist finishing.
     */
    private AtomicInteger finishedCount = new AtomicInteger(0);

    public DownloadTask(List<String> playlist, DownloadHelper.DownloadCallback callback) {
        // Duplicates are dropped with first-occurrence order kept. For example, ["a","b","a","c"]
        // becomes ["a","b","c"], so "c" is tagged 2 and progress reports a size of 3.
        this.playlist = distinct(playlist);
        this.callback = callback;

        for (int i = 0, len = this.playlist.size(); i < len; i++) {
            String url = this.playlist.get(i);

            CacheFile cacheFile = MediaCacheHelper.cachePath(url);
            File file = cacheFile.toFile();
            File parentFile = file.getParentFile();
            // Missing parent directories are created so the destination path can be written. The
            // mkdirs result is not checked.
            if (null != parentFile && !parentFile.exists()) {
                parentFile.mkdirs();
            }

            // The tag carries the playlist index, which onProgress reads back as an int.
            DownloadItem item = DownloadItem.builder()
                    .url(url)
                    .dest(file.getAbsolutePath())
                    .tag(i)
                    .listener(this)
                    .build();
            items.add(item);
        }
    }

    private static List<String> distinct(List<String> playlist) {
        return new ArrayList<>(new LinkedHashSet<>(playlist));
    }


    /**
     * Idempotent; only the first call clears the state and cancels the items. Listener callbacks
     * return early on the cancelled flag or, if cancel ran after that check, on the nulled field.
     */
    public synchronized void cancel() {
        // getAndSet lets only the first caller through, even apart from the method lock.
        boolean old = cancelled.getAndSet(true);
        if (old) {
            return;
        }

        playlist = null;
        callback = null;
        for (DownloadItem item : items) {
            DownloadCenter.i().cancel(item);
        }
        items = null;
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    private void onStart() {
        DownloadHelper.DownloadCallback callback = this.callback;
        if (null == callback) {
            return;
        }
        callback.onStart();
    }

    private void onFinished() {
        DownloadHelper.DownloadCallback callback = this.callback;
        if (null == callback) {
            return;
        }
        callback.onFinished();
    }

    @Override
    public void finalize() {
        Log.i("DownloadTask", "---------- finalize ---------");
    }

    public void start() {
        // A task cancelled before start never queues its items. The caller's onStart fires before
        // the items are added.
        if (isCancelled()) {
            Log.i(DownloadHelper.TAG, "task is cancelled.");
            return;
        }

        onStart();
        DownloadCenter.i().addItems(items);
    }

    @Override
    public void onStart(DownloadItem item) {
        // Per-item starts are not relayed to the callback.
        if (isCancelled()) {
            return;
        }
    }

    @Override
    public void onError(DownloadItem item, DownloadError error) {
        if (isCancelled()) {
            return;
        }
        // The field is copied to a local, so cancel nulling it after the check cannot cause a null
        // dereference.
        DownloadHelper.DownloadCallback callback = this.callback;
        if (null == callback) {
            return;
        }
        callback.onError(error.getMessage(), error.getCode());
        this.callback = null; //触发一次错误,就停止继续回调
    }

    @Override
    public void onProgress(DownloadItem item, float progress) {
        if (isCancelled()) {
            return;
        }
        int index = (int) item.getTag();
        DownloadHelper.DownloadCallback callback = this.callback;
        // Both fields are read once, because cancel may null them at any moment.
        List<String> playlist = this.playlist;
        if (null == callback || null == playlist) {
            return;
        }
        callback.onProgress(index, playlist.size(), progress);
    }

    @Override
    public void onFinished(DownloadItem item) {
        if (isCancelled()) {
            return;
        }
        // An item that errors and never finishes keeps the count below the size. After an error,
        // the nulled callback also blocks the final onFinished.
        finishedCount.incrementAndGet();
        List<DownloadItem> items = this.items;
        // items is null after cancel, which stops the final notification.
        if (null != items && finishedCount.get() == items.size()) {
            onFinished();
        }
    }
}
