/*
 * Every handler but onError is empty, and onError returns true. Subclasses override only the
 * player events they need to handle.
 */
package com.britenia.libs.player;

import com.britenia.libs.player.decoder.IMediaPlayer;

public class PlayerListener {
    public void onCompletion(IMediaPlayer mp) {
    }

    public boolean onError(IMediaPlayer mp, int what, int extra) {
        return true;
    }

    public void onPrepared(IMediaPlayer mp) {
    }

    public void onSeekComplete(IMediaPlayer mp) {
    }

    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
    }

    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
    }

    public void onPlayItemChanged(IMediaPlayer mp, int oldIndex, int newIndex) {
    }

    public void onRenderedFirstFrame(IMediaPlayer mp) {
    }
}
