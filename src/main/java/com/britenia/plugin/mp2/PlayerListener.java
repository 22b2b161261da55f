/*
 * Optional player-event callbacks, each an empty default so callers override only what they need;
 * onError and onInfo return true.
 */
package com.britenia.plugin.mp2;

public class PlayerListener {
    public void onPrepared(IMediaPlayer mp) {
    }

    public void onCompletion(IMediaPlayer mp) {

    }

    public boolean onError(IMediaPlayer mp, int what, int extra) {
        return true;
    }

    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        return true;
    }

    public void onSeekComplete(IMediaPlayer mp) {

    }

    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        // percent: 缓冲百分比（0 表示开始缓冲，100 表示缓冲完成）
    }

    public void onVideoSizeChanged(IMediaPlayer mp, int videoWidth, int videoHeight) {

    }

    /**
     * playedIndex is the item just left and playingIndex the item now playing.
     */
    public void onPlayItemChanged(IMediaPlayer mp, int playedIndex, int playingIndex) {

    }
}
