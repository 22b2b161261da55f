/*
 * A SurfaceView that sizes itself through a RenderMeasure and hands its SurfaceHolder to a player.
 * updateAspectRatio and updateVideoSize store the new value and request a layout, so the next
 * onMeasure applies it. An inner holder callback keeps mSurfaceCreated in step with the surface
 * and forwards each event to the RenderCallback, which may be null. bindPlayer acts only between
 * surfaceCreated and surfaceDestroyed, and only before release.
 */
package com.britenia.libs.player;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.britenia.libs.player.decoder.IMediaPlayer;
import com.britenia.libs.player.render.AspectRatio;
import com.britenia.libs.player.render.Render;

/**
 * SurfaceView render target; the player draws into the view's SurfaceHolder once its surface
 * exists, and surface lifecycle is passed on through RenderCallback.
 */
final class RenderSurfaceView extends SurfaceView implements Render {
    /**
     * The hash code tells the logs of several instances apart.
     */
    final String TAG = "RenderSurfaceView@" + hashCode();

    private RenderMeasure mRenderMeasure;
    private RenderCallback mRenderCallback;
    /**
     * One callback object is kept in a field, so release removes the same instance the constructor
     * added.
     */
    private final SurfaceHolder.Callback mHolderCallback = new InternalSurfaceHolderCallback();
    private boolean mSurfaceCreated;
    private boolean isReleased;

    public RenderSurfaceView(Context context, boolean mediaOverlay) {
        super(context);
        mRenderMeasure = new RenderMeasure();
        // Set in the constructor, before the view is attached to a window, which the platform
        // requires for this call to take effect.
        setZOrderMediaOverlay(mediaOverlay);
        getHolder().addCallback(mHolderCallback);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mRenderMeasure.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mRenderMeasure.getMeasureWidth(), mRenderMeasure.getMeasureHeight());
    }

    @Override
    public void setRenderCallback(RenderCallback renderCallback) {
        mRenderCallback = renderCallback;
    }

    @Override
    public void updateAspectRatio(AspectRatio aspectRatio) {
        mRenderMeasure.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    public void updateVideoSize(int videoWidth, int videoHeight) {
        Log.i(TAG, "onUpdateVideoSize : videoWidth = " + videoWidth + " videoHeight = " + videoHeight);
        // A zero or negative width or height makes RenderMeasure fall back to the whole offered
        // size.
        mRenderMeasure.setVideoSize(videoWidth, videoHeight);
        requestLayout();
    }

    @Override
    public View getRenderView() {
        return this;
    }

    @Override
    public void release() {
        // After release the view stops receiving holder callbacks and bindPlayer becomes a no-op.
        getHolder().removeCallback(mHolderCallback);
        isReleased = true;
    }

    @Override
    public boolean isReleased() {
        return isReleased;
    }

    @Override
    public void bindPlayer(IMediaPlayer player) {
        // The holder is handed over only once its surface exists; onSurfaceCreated binds again.
        if (player == null || !mSurfaceCreated || isReleased()) {
            return;
        }
        try {
            // Errors from the player are logged rather than thrown, so a failed bind does not
            // reach the caller.
            player.setDisplay(getHolder());
            Log.i(TAG, "****bindSurfaceHolder****");
        } catch (Exception err) {
            Log.e(TAG, "bindPlayer error", err);
        }
    }

    private class InternalSurfaceHolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "surfaceCreated");
            // Set before the callback, so a bindPlayer called from onSurfaceCreated passes its
            // check.
            mSurfaceCreated = true;
            if (mRenderCallback != null) {
                // The size passed is the view's current layout size, not the surface's size.
                mRenderCallback.onSurfaceCreated(RenderSurfaceView.this, getWidth(), getHeight());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "surfaceChanged : width = " + width + " height = " + height);
            if (mRenderCallback != null) {
                mRenderCallback.onSurfaceChanged(RenderSurfaceView.this, format, width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "surfaceDestroyed");
            // Cleared before the callback, so bindPlayer calls during or after destruction do
            // nothing.
            mSurfaceCreated = false;
            if (mRenderCallback != null) {
                mRenderCallback.onSurfaceDestroy(RenderSurfaceView.this);
            }
        }
    }
}
