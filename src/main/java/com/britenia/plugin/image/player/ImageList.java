/*
 * Holds an ordered list of image frames and their total play time. Instances come only from
 * create(), which copies the given frames in and then computes the total. locked() marks the list
 * as owned by a player, and after that addFrames only logs a warning.
 */
package com.britenia.plugin.image.player;

import com.britenia.sunday.plugin.base.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片播放列表，可用于ImagePlayer播放。
 */

public class ImageList {
    private static final String TAG = "ImageList";

    private long mDuration = 0;
    private List<ImageFrame> mFrames = new ArrayList<>();
    private boolean isLocked = false;

    private ImageList(){}

    public static ImageList create(List<ImageFrame> frames) {
        ImageList list = new ImageList();
        list.addFrames(frames);
        return list;
    }

    private void addFrames(List<ImageFrame> frames) {
        if (isLocked) {
            Log.w(TAG, "imagelist is locked by player, add frames failed");
            return;
        }
        if (frames != null) {
            this.mFrames.addAll(frames);
        }
        // Here getDuration() recalculates only while the stored total is still zero.
        mDuration = getDuration();
    }

    public long getDuration() {
        // Zero means the total has not been computed yet. For example, frames of 100 and 200 are
        // stored as 300. If every frame lasts zero, the sum is redone on each call.
        if (mDuration == 0 && mFrames.size() > 0) {
            long duration = 0;
            for (ImageFrame frame : mFrames) {
                duration += frame.getDuration();
            }
            mDuration = duration;
        }
        return mDuration;
    }

    public List<ImageFrame> getFrames() {
        return mFrames;
    }

    public void locked() {
        this.isLocked = true;
    }
}
