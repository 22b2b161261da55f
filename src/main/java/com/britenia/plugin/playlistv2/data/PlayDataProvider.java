/*
 * Keeps the playlist and a cursor into it; reads and replacement of the list take mLock. getItem
 * returns the item at the cursor and wraps an out-of-range cursor to 0, so change2Next only
 * increments and the wrap happens on the next read. replaceList swaps in a new list and either
 * keeps the playing item's place, matched by id, or jumps to startIndex, with skipNextChanged
 * turning the following change2Next into a no-op.
 */
package com.britenia.plugin.playlistv2.data;

import android.text.TextUtils;

import com.britenia.plugin.playlistv2.Logger;
import com.britenia.plugin.playlistv2.model.PlayItem;

import java.util.ArrayList;
import java.util.List;

public class PlayDataProvider {
    private List<PlayItem> playlist = new ArrayList<>();
    private Object mLock = new Object();
    private int mIndex = -1;
    private boolean skipNextChanged;

    public int getIndex() {
        // While the skip is pending the cursor has not yet been stepped onto, so -1 is reported.
        if (skipNextChanged) {
            return -1;
        }
        return mIndex;
    }

    /**
     * 获得当前要播放的项
     */
    public PlayItem getItem() {
        synchronized (mLock) {
            if (playlist.isEmpty()) {
                return null;
            }
            // Example: three items, cursor 2, change2Next makes it 3; this read resets it to 0. A
            // cursor of -1 also lands on 0.
            if (mIndex < 0 || mIndex >= playlist.size()) {
                mIndex = 0;
            }
            return playlist.get(mIndex);
        }
    }

    /**
     * 获得下一个要播放的项
     */
    public PlayItem getNextItem() {
        synchronized (mLock) {
            if (playlist.isEmpty()) {
                return null;
            }

            // Only previews; the cursor is not moved. From -1 or the last index the preview is
            // item 0.
            int previewIndex = mIndex + 1;
            if (previewIndex < 0 || previewIndex >= playlist.size()) {
                previewIndex = 0;
            }
            return playlist.get(previewIndex);
        }
    }

    /**
     * 修改为播放下一个
     */
    public void change2Next() {
        if (skipNextChanged) {
            skipNextChanged = false;
            return;
        }

        mIndex += 1;
    }

    /**
     * @param startIndex where the next change2Next lands, for a list that starts now; a negative
     *                   value keeps the playing item's place in the new list instead.
     */
    public void replaceList(List<PlayItem> list, int startIndex) {
        synchronized (mLock) {
            // 尽量保持当前播放项在新列表中的位置，找不到则从0项开始
            PlayItem previous = this.getItem();
            int newIndex = tryGetIndexOf(previous, list);
            this.playlist.clear();
            this.playlist.addAll(list);
            this.mIndex = newIndex;
            if (startIndex >= 0) {
                // The list starts now: the following change2Next stays on startIndex.
                this.mIndex = startIndex;
                this.skipNextChanged = true;
            }
            Logger.log("PlayDataProvider", "replace playlist, total: %d, startIndex: %s",
                    this.playlist.size(), this.mIndex);
        }
    }

    private static int tryGetIndexOf(PlayItem item, List<PlayItem> list) {
        if (item == null) {
            return 0;
        }
        int size = list.size();
        for (int index = 0; index < size; index++) {
            PlayItem sample = list.get(index);
            // TextUtils.equals treats two null ids as equal; the first match wins.
            if (TextUtils.equals(item.getId(), sample.getId())) {
                return index;
            }
        }
        return 0;
    }
}
