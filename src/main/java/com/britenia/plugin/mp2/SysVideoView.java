/*
 * Supplies BaseVodView with a SysMediaPlayer whose tracker is labelled "SysVideoView"; the
 * one-argument constructor defaults to TYPE_SURFACE_VIEW.
 */
package com.britenia.plugin.mp2;

import android.content.Context;

/**
 * 系统MediaPlayer实现的视频view
 */
public class SysVideoView extends BaseVodView {

    public SysVideoView(Context context) {
        this(context, VodView.TYPE_SURFACE_VIEW);
    }

    /**
     * @param displayType 视图方式，指定TYPE_SURFACE_VIEW或TYPE_TEXTURE_VIEW
     */
    public SysVideoView(Context context, int displayType) {
        super(context, displayType);
    }

    @Override
    public IMediaPlayer getMediaPlayer() {
        return new SysMediaPlayer(new PlayerTracker("SysVideoView"));

    }
}
