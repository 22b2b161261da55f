/*
 * Video view whose getMediaPlayer builds a new ExoMediaPlayer with its own PlayerTracker labelled
 * ExoVideoView on every call; the one-argument constructor uses surface type 0.
 */
package com.britenia.plugin.mp2;

import android.content.Context;

public class ExoVideoView extends BaseVodView {

    public ExoVideoView(Context context) {
        this(context, 0);
    }

    public ExoVideoView(Context context, int surfaceType) {
        super(context, surfaceType);
    }


    @Override
    public IMediaPlayer getMediaPlayer() {
        return new ExoMediaPlayer(getContext(), new PlayerTracker("ExoVideoView"));
    }
}
