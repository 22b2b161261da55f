/*
 * Callbacks for the start, end and failure of each frame, and for the end of playback.
 */
package com.britenia.plugin.image.player;

/**
 * 连续播放指定播放列表的回调接口
 */

public interface IImagePlayerListener {
    void onItemStart(ImageFrame item);
    void onItemEnd(ImageFrame item);
    void onItemError(ImageFrame item);
    void onComplete();
}
