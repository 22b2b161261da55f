/*
 * Holds a media player and its view, handed to each VideoLifeCallBack method; both are fixed in
 * the constructor, have no setters, and may be null.
 */
package com.library.starcor.ad.listener;

import android.view.View;

import com.library.starcor.ad.player.IMediaPlayer;

public class STCVideoAction {
    private IMediaPlayer mediaPlayer = null;
    private View view = null;

    public STCVideoAction(IMediaPlayer mediaPlayer, View view) {
        this.mediaPlayer = mediaPlayer;
        this.view = view;
    }

    public IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public View getView() {
        return view;
    }
}
