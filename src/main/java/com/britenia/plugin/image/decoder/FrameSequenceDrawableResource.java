/*
 * Wraps a FrameSequenceDrawable as a Glide resource so the cache can size it and release its
 * native frames.
 */
package com.britenia.plugin.image.decoder;

import android.support.rastermill.FrameSequenceDrawable;

import com.bumptech.glide.load.engine.Resource;

public class FrameSequenceDrawableResource implements Resource<FrameSequenceDrawable> {
    private final FrameSequenceDrawable drawable;

    public FrameSequenceDrawableResource(FrameSequenceDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public Class<FrameSequenceDrawable> getResourceClass() {
        return FrameSequenceDrawable.class;
    }

    @Override
    public FrameSequenceDrawable get() {
        return drawable;
    }

    /**
     * For example, a 100x50 animation counts as 4*100*50*2 = 40,000 bytes.
     */
    @Override
    public int getSize() {
        // 4 bytes per pixel, two bitmaps held at once
        return 4 * drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 2;
    }

    @Override
    public void recycle() {
        // The drawable is stopped before destroy() frees its frame sequence.
        drawable.stop();
        drawable.destroy();
    }
}
