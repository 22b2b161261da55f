/*
 * Keeps a list of VideoItem entries under a lock, with a cursor that starts at -1. The first
 * getCurrentItem or getNextVideoItem call therefore yields element 0, and later getNextVideoItem
 * calls step forward, wrapping only when looping is on. After the package-private freeze, add,
 * addList and setLoop throw, but reads and cursor movement still work. The loop flag and toString
 * are read without taking the lock.
 */
package com.britenia.plugin.mp2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoSource {
    private Object lock;
    private List<VideoItem> playlist;
    private int curIndex;
    private boolean loop;
    /**
     * Once set it is never cleared in this class.
     */
    private AtomicBoolean frozen;

    public VideoSource(final VideoItem... playItems) {
        lock = new Object();
        playlist = new ArrayList<>();
        this.curIndex = -1;
        this.loop = false;
        this.frozen = new AtomicBoolean(false);

        // A null or empty array leaves the playlist empty; null elements are kept as given.
        if (playItems != null && playItems.length != 0) {
            synchronized (lock) {
                for (int i = 0; i < playItems.length; i++) {
                    playlist.add(playItems[i]);
                }
            }
        }
    }

    public static VideoSource fromUrl(String url) {
        VideoItem playItem = VideoItem.fromUrl(url);
        VideoSource videoSource = new VideoSource(playItem);
        return videoSource;
    }

    void freeze() {
        frozen.getAndSet(true);
    }

    public void setLoop(boolean loop) {
        if (frozen.get()) {
            throw new IllegalStateException("play source is already frozen");
        }
        this.loop = loop;
    }

    public boolean isLoop() {
        return loop;
    }

    /**
     * Returns a copy, so callers cannot change the playlist through it.
     */
    public List<VideoItem> getAll() {
        synchronized (lock) {
            return new ArrayList<>(playlist);
        }
    }

    public void add(VideoItem item) {
        if (frozen.get()) {
            throw new IllegalStateException("play source is already frozen");
        }
        synchronized (lock) {
            playlist.add(item);
        }
    }

    public void addList(List<VideoItem> items) {
        if (frozen.get()) {
            throw new IllegalStateException("play source is already frozen");
        }
        synchronized (lock) {
            playlist.addAll(items);
        }
    }

    public VideoItem getCurrentItem() {
        synchronized (lock) {
            if (playlist.isEmpty()) {
                return null;
            }
            // A cursor past the end returns null without moving; a cursor of -1 is first moved to
            // 0.
            if (curIndex < playlist.size()) {
                if (curIndex < 0) {
                    curIndex = 0;
                }
                return playlist.get(curIndex);
            }
        }
        return null;
    }

    public VideoItem getNextVideoItem() {
        synchronized (lock) {
            // Example: with 2 items and the cursor at 1, it becomes 2. Without looping this
            // returns null and leaves curIndex at 2; with looping it resets to 0 and returns item
            // 0. The loop body runs at most twice on a non-empty list.
            curIndex++;
            while (!playlist.isEmpty()) {
                if (curIndex < playlist.size()) {
                    return playlist.get(curIndex);
                }
                if (!isLoop()) {
                    return null;
                }
                curIndex = 0;
            }
            return null;
        }
    }

    @Override
    public String toString() {
        if (playlist.isEmpty()) {
            return "EMPTY";
        }
        if (playlist.size() == 1) {
            return playlist.get(0).getUrl();
        }
        List<String> urls = new ArrayList<>();
        for (VideoItem item : playlist) {
            urls.add(item.toString());
        }
        String string = String.join(",", urls);
        return string;
    }

    public int size() {
        synchronized (lock) {
            return playlist.size();
        }
    }

    /**
     * Throws IndexOutOfBoundsException for any index outside 0 to size-1.
     */
    public String getUrl(int index) {
        synchronized (lock) {
            VideoItem item = playlist.get(index);
            return item.getUrl();
        }
    }
}
