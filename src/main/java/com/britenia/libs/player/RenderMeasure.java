package com.britenia.libs.player;

import android.view.View;

import com.britenia.libs.player.render.AspectRatio;

/**
 * Measured size of a render view: AR_MATCH_PARENT takes the whole size offered by the parent,
 * AR_FIT_PARENT the largest size of the video's aspect ratio inside it (the parent centres it).
 * While the video size is unknown the whole offered size is used.
 */
final class RenderMeasure {
    private int mVideoWidth;
    private int mVideoHeight;
    private int mMeasureWidth;
    private int mMeasureHeight;
    private AspectRatio mAspectRatio = AspectRatio.AR_FIT_PARENT;

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getSize ignores the spec mode, so AT_MOST and EXACTLY both give the full offered size.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Any other aspect ratio, or a video size of zero, keeps the full offered size.
        if (mAspectRatio == AspectRatio.AR_FIT_PARENT && mVideoWidth > 0 && mVideoHeight > 0) {
            // e.g. a 640x480 video in 1920x1080 gives 1440x1080, in 1080x1920 gives 1080x810.
            if ((long) width * mVideoHeight > (long) height * mVideoWidth) {
                // Cross products are compared in long to avoid int overflow, and the division
                // truncates.
                width = (int) ((long) height * mVideoWidth / mVideoHeight);
            } else {
                height = (int) ((long) width * mVideoHeight / mVideoWidth);
            }
        }
        mMeasureWidth = width;
        mMeasureHeight = height;
    }

    public int getMeasureWidth() {
        return mMeasureWidth;
    }

    public int getMeasureHeight() {
        return mMeasureHeight;
    }
}
