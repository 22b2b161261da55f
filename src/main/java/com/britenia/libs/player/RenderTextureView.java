/*
 * A TextureView render target that sizes itself through RenderMeasure and hands a Surface to a
 * media player. When the view's SurfaceTexture becomes available, the listener wraps it in a
 * Surface and notifies the render callback; bindPlayer later passes that Surface to the player.
 * With take-over enabled, a destroyed texture is kept and the framework is told not to release it,
 * so bindPlayer can reattach it or wrap it in a fresh Surface. release frees the kept texture and
 * Surface and detaches the listener; detaching from the window triggers it only on KitKat and
 * older.
 */
package com.britenia.libs.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.britenia.libs.player.decoder.IMediaPlayer;
import com.britenia.libs.player.render.AspectRatio;
import com.britenia.libs.player.render.Render;

final class RenderTextureView extends TextureView implements Render {
    /**
     * The instance hash tells apart the log lines of different views.
     */
    final String TAG = "RenderTextureView@" + hashCode();

    private RenderMeasure mRenderMeasure;
    private RenderCallback mRenderCallback;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * When true, a destroyed SurfaceTexture is kept for reuse instead of being released by the
     * framework.
     */
    private boolean mTakeOverSurfaceTexture;
    /**
     * Set by release and never cleared; once true, bindPlayer does nothing.
     */
    private boolean isReleased;

    public RenderTextureView(Context context) {
        this(context, null);
    }

    public RenderTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderMeasure = new RenderMeasure();
        setSurfaceTextureListener(new InternalSurfaceTextureListener());
    }

    public void setTakeOverSurfaceTexture(boolean takeOverSurfaceTexture) {
        this.mTakeOverSurfaceTexture = takeOverSurfaceTexture;
    }

    public boolean isTakeOverSurfaceTexture() {
        return mTakeOverSurfaceTexture;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes from RenderMeasure, which updateAspectRatio and updateVideoSize feed before
        // calling requestLayout so that measuring runs again.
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
        mRenderMeasure.setVideoSize(videoWidth, videoHeight);
        requestLayout();
    }

    @Override
    public View getRenderView() {
        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "onTextureViewAttachedToWindow");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "onTextureViewDetachedFromWindow");
        // Only on KitKat and older is the view released on detach; on newer versions detaching
        // leaves the kept texture, Surface and listener in place.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            release();
        }
    }

    @Override
    public void release() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // Removing the listener stops later texture callbacks from creating a new Surface or
        // reaching the render callback.
        setSurfaceTextureListener(null);
        isReleased = true;
    }

    @Override
    public boolean isReleased() {
        return isReleased;
    }

    @Override
    public void bindPlayer(IMediaPlayer player) {
        // A Surface exists only after onSurfaceTextureAvailable, so binding before the texture is
        // ready does nothing.
        if (player == null || mSurface == null || isReleased()) {
            return;
        }
        final SurfaceTexture ownSurfaceTexture = getOwnSurfaceTexture();
        final SurfaceTexture useSurfaceTexture = getSurfaceTexture();
        boolean ownTextureReleased = false;
        // SurfaceTexture.isReleased needs API 26; on older versions a kept texture is assumed to
        // be alive.
        if (ownSurfaceTexture != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ownTextureReleased = ownSurfaceTexture.isReleased();
        }
        boolean ownTextureAvailable = ownSurfaceTexture != null && !ownTextureReleased;
        // With take-over, a kept texture the view is not showing is reattached first, without
        // binding the player; once the view is using it, the old Surface is released and a new one
        // wrapping the texture goes to the player.
        if (isTakeOverSurfaceTexture() && ownTextureAvailable) {
            if (!ownSurfaceTexture.equals(useSurfaceTexture)) {
                setSurfaceTexture(ownSurfaceTexture);
                Log.i(TAG, "****setSurfaceTexture****");
            } else {
                Surface surface = getSurface();
                if (surface != null) {
                    surface.release();
                }
                surface = new Surface(ownSurfaceTexture);
                setSurface(surface);
                try {
                    player.setSurface(surface);
                    Log.i(TAG, "****bindSurface****");
                } catch (Throwable err) {
                    Log.e(TAG, "bindPlayer error", err);
                }
            }
        } else {
            // Without a usable kept texture, the Surface made in onSurfaceTextureAvailable goes to
            // the player.
            Surface surface = getSurface();
            if (surface != null) {
                setSurface(surface);
                try {
                    player.setSurface(surface);
                    Log.i(TAG, "****bindSurface****");
                } catch (Exception err) {
                    Log.e(TAG, "bindPlayer error", err);
                }
            }
        }
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public SurfaceTexture getOwnSurfaceTexture() {
        return mSurfaceTexture;
    }

    public class InternalSurfaceTextureListener implements SurfaceTextureListener {
        private InternalSurfaceTextureListener() {
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.i(TAG, "onSurfaceTextureAvailable: width = " + width + " height = " + height);
            // Wraps the texture in a Surface for bindPlayer before telling the callback.
            setSurface(new Surface(surface));
            if (mRenderCallback != null) {
                mRenderCallback.onSurfaceCreated(RenderTextureView.this, width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.i(TAG, "onSurfaceTextureSizeChanged : width = " + width + " height = " + height);
            if (mRenderCallback != null) {
                mRenderCallback.onSurfaceChanged(RenderTextureView.this, 0, width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.i(TAG, "onSurfaceTextureDestroyed");
            if (mRenderCallback != null) {
                mRenderCallback.onSurfaceDestroy(RenderTextureView.this);
            }
            // Keeping the texture lets bindPlayer reattach it later, so frames keep going into the
            // same texture.
            if (mTakeOverSurfaceTexture) {
                mSurfaceTexture = surface;
            }
            // Returning false leaves releasing the texture to this class, while true lets
            // TextureView release it; KitKat and older always return false, otherwise take-over
            // decides.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                return false;
            }
            return !mTakeOverSurfaceTexture;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
