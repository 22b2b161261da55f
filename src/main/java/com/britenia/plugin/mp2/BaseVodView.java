/*
 * Video view that owns one display view, either a SurfaceView or a TextureView picked by
 * surfaceType, and a media player supplied by the subclass through getMediaPlayer(). A player is
 * opened only once both a source and a live surface exist. The surface callbacks open the player
 * when a surface appears and release it when the surface goes away, keeping position and state in
 * BreakInfo so they can be restored. mCurrentState holds what the player has reached and
 * mTargetState holds what callers asked for, which lets start, pause and seek calls made too early
 * take effect in onPrepared. The internal mListener updates these states first and then forwards
 * each event to outListener.
 */
package com.britenia.plugin.mp2;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.britenia.plugin.player.MyPlugin;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.zlzp.libexo.util.Util;

import java.io.IOException;

abstract class BaseVodView extends VodView {
    /**
     * STATE_ERROR, STATE_IDLE and STATE_PREPARING are the states in which isInPlaybackState
     * refuses player commands.
     */
    private final static int STATE_ERROR = -1;
    private final static int STATE_IDLE = 0;
    private final static int STATE_PREPARING = 1;
    private final static int STATE_PREPARED = 2;
    private final static int STATE_PLAYING = 3;
    private final static int STATE_PAUSED = 4;
    private final static int STATE_PLAYBACK_COMPLETED = 5;
    private static final String VERSION_SLASHY = "ZlzpVodView/" + MyPlugin.i().version();
    private String TAG = this.getClass().getSimpleName();
    /**
     * 0 selects a SurfaceView and 1 a TextureView. It is fixed before createSurface runs, and
     * openVideo casts the display view by this value.
     */
    private int surfaceType = 0;
    private final Context mContext;
    /**
     * Actual state of the player. mTargetState below is the requested one, so a start() made
     * during preparation is remembered and carried out when preparation ends.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    private View mSurfaceView;
    private SurfaceHolder mSurfaceHolder = null;
    private SurfaceTexture mSurfaceTexture = null;
    private IMediaPlayer mMediaPlayer = null;
    /**
     * Position and state saved when the surface is destroyed. The next surface creation seeks
     * back, restores the target state and clears it.
     */
    private BreakInfo breakInfo = null;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Surface size, compared with the video size before playback starts on its own.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Seek in milliseconds requested while the player could not take it. 0 means none, so a seek
     * to 0 is never deferred.
     */
    private int mSeekWhenPrepared;
    private int mCurrentBufferPercentage;
    private VideoSource mVideoSource;
    private PlayerListener outListener;
    /**
     * Last volume applied through setVolume; setMuted(false) returns to it.
     */
    private float volume = 1.0f;
    /**
     * "fill" (any case) stretches the display view to the parent, and any other value fits it to
     * the video's aspect ratio.
     */
    private String fillMode = "auto";

    public BaseVodView(Context context) {
        this(context, 0);
    }

    public BaseVodView(Context context, int surfaceType) {
        super(context);
        Log.i(TAG, "Init " + Integer.toHexString(System.identityHashCode(this)) + " [" + VERSION_SLASHY + "] [" + Util.DEVICE_DEBUG_INFO + "] [" + playerTypeInfo(surfaceType) + "]");
        mContext = context;
        this.mVideoWidth = 0;
        this.mVideoHeight = 0;
        this.surfaceType = surfaceType;
        // The surface is created before any source is set, so its callbacks may fire first and
        // openVideo then waits for a source.
        createSurface();
        setFocusable(false);
        setFocusableInTouchMode(false);
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    private String playerTypeInfo(int surfaceType) {
        return this.getClass().getSimpleName() + " " + (surfaceType == 0 ? "SurfaceView" : "TextureView");
    }

    /**
     * Builds the display view at most once. The display view is added full size and centred, and
     * its callbacks drive openVideo and release.
     */
    private void createSurface() {
        if (mSurfaceView != null) {
            return;
        }
        if (surfaceType == 1) {
            mSurfaceView = new TextureView(getContext());
            ((TextureView) mSurfaceView).setSurfaceTextureListener(mSurfaceTextureListener);
        } else {
            mSurfaceView = new SurfaceView(getContext());
            ((SurfaceView) mSurfaceView).setZOrderOnTop(false);
            ((SurfaceView) mSurfaceView).setZOrderMediaOverlay(true);
            SurfaceHolder holder = ((SurfaceView) mSurfaceView).getHolder();
            holder.addCallback(mCallback);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        flp.gravity = Gravity.CENTER;
        addView(mSurfaceView, flp);
    }

    /**
     * Sizes the display view for a video of width x height inside the parent's current size. For
     * example, a 1920x1080 parent (ratio 1.78) with a 640x480 video (ratio 1.33) gives parentRatio
     * > ratio, so the width becomes (int)(1080 * 1.333) = 1440 and the height stays 1080, centred
     * by the gravity set in createSurface.
     */
    private void setFixedSize(int width, int height) {
        Rect mParentRect = getParentRect();
        int parentWidth = mParentRect.width();
        int parentHeight = mParentRect.height();
        if (mSurfaceView instanceof SurfaceView) {
            ((SurfaceView) mSurfaceView).getHolder().setFixedSize(width, height);
        } else if (mSurfaceView instanceof TextureView) {
            // TextureView has no buffer-size call, so the size is recorded here; onPrepared then
            // finds it equal to the video size.
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        }
        if ("fill".equalsIgnoreCase(fillMode)) {
            ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
            layoutParams.width = parentWidth;
            layoutParams.height = parentHeight;
            mSurfaceView.setLayoutParams(layoutParams);
            return;
        }
        // With a 0x0 parent (not yet laid out or not a ViewGroup), parentRatio is NaN, the
        // comparison is false and both sizes come out as 0.
        float parentRatio = parentWidth * 1f / parentHeight;
        float ratio = width * 1f / height;
        int layoutWidth = parentWidth;
        int layoutHeight = parentHeight;
        if (parentRatio > ratio) {
            layoutWidth = (int) (layoutHeight * ratio);
        } else {
            layoutHeight = (int) (layoutWidth / ratio);
        }
        ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
        layoutParams.width = layoutWidth;
        layoutParams.height = layoutHeight;
        mSurfaceView.setLayoutParams(layoutParams);
    }

    /**
     * Parent bounds at the origin, or an empty rect when the parent is not a ViewGroup.
     */
    private Rect getParentRect() {
        Rect mParentRect;
        ViewParent mParentView = getParent();
        if (mParentView instanceof ViewGroup) {
            mParentRect = new Rect();
            mParentRect.set(0, 0, ((ViewGroup) mParentView).getWidth(), ((ViewGroup) mParentView).getHeight());
        } else {
            mParentRect = new Rect(0, 0, 0, 0);
        }
        return mParentRect;
    }

    TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.i(TAG, String.format("onSurfaceTextureAvailable %s * %s", width, height));
            BaseVodView.this.mSurfaceTexture = surface;
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            // A source set before the surface existed starts opening here.
            openVideo();
            if (breakInfo != null) {
                // The new player is still preparing, so this seek is only stored in
                // mSeekWhenPrepared and applied in onPrepared.
                BaseVodView.this.seekTo(breakInfo.position);
                // Restores the state saved on destruction; for example, a player that was playing
                // gets a playing target again and restarts after preparation.
                BaseVodView.this.mTargetState = breakInfo.state;
                breakInfo = null;
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.i(TAG, "onSurfaceTextureSizeChanged");
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            boolean isValidState = (mTargetState == STATE_PLAYING);
            // Playback starts here only when the surface already matches the video size.
            boolean hasValidSize = (mVideoWidth == width && mVideoHeight == height);
            if (mMediaPlayer != null && isValidState && hasValidSize) {
                if (mSeekWhenPrepared != 0) {
                    seekTo(mSeekWhenPrepared);
                }
                start();
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.i(TAG, "onSurfaceTextureDestroyed");
            mSurfaceTexture = null;
            // The position is saved before release, because getCurrentPosition returns 0 once the
            // player is gone.
            breakInfo = new BreakInfo();
            breakInfo.position = BaseVodView.this.getCurrentPosition();
            breakInfo.state = mCurrentState;
            // release(true) also clears the target state, which breakInfo restores on the next
            // surface.
            release(true);
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.i(TAG, "surfaceChanged");
            mSurfaceWidth = w;
            mSurfaceHeight = h;
            boolean isValidState = (mTargetState == STATE_PLAYING);
            // For a SurfaceView, the holder.setFixedSize call in setFixedSize leads to this
            // callback with the video size, and playback can start here.
            boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
            if (mMediaPlayer != null && isValidState && hasValidSize) {
                if (mSeekWhenPrepared != 0) {
                    seekTo(mSeekWhenPrepared);
                }
                start();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "surfaceCreated");
            mSurfaceHolder = holder;
            openVideo();
            if (breakInfo != null) {
                BaseVodView.this.seekTo(breakInfo.position);
                BaseVodView.this.mTargetState = breakInfo.state;
                breakInfo = null;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "surfaceDestroyed");
            mSurfaceHolder = null;
            breakInfo = new BreakInfo();
            breakInfo.position = BaseVodView.this.getCurrentPosition();
            breakInfo.state = mCurrentState;
            release(true);
        }
    };

    /**
     * Does nothing until there is both a source and a surface of either kind, and whichever
     * arrives later calls it again. A previous player is dropped with release(false), so a pending
     * start survives the reopen.
     */
    private void openVideo() {
        if (mVideoSource == null || (mSurfaceHolder == null && mSurfaceTexture == null)) {
            return;
        }
        release(false);
        try {
            mMediaPlayer = getMediaPlayer();
            mMediaPlayer.setPlayerListener(mListener);
            mCurrentBufferPercentage = 0;
            mMediaPlayer.setPlaySource(mVideoSource);
            Log.i(TAG, "setDataSource " + mVideoSource.toString());
            if (surfaceType == 0) {
                mMediaPlayer.setDisplay((SurfaceView) mSurfaceView);
            } else if (surfaceType == 1) {
                mMediaPlayer.setDisplay((TextureView) mSurfaceView);
            }
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException ex) {
            Log.e(TAG, "Unable to open content: " + mVideoSource, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Open failures are reported as 2001, with extra -1 for I/O and -2 for an illegal
            // argument. They pass through mListener, so the states become error and the outer
            // listener is told.
            mListener.onError(mMediaPlayer, 2001, -1);
            return;
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Unable to open content: " + mVideoSource, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mListener.onError(mMediaPlayer, 2001, -2);
            return;
        }
    }

    /**
     * 释放自己管理的 MediaPlayer 组件
     */
    private void release(boolean cleartargetstate) {
        // Tears down in stop, reset, release order. false keeps the requested target state (used
        // by openVideo), and true also clears it (used on surface loss).
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate)
                mTargetState = STATE_IDLE;
        }
    }

    /**
     * True only with a player present in PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    @Override
    public void start() {
        if (isInPlaybackState()) {
            try {
                mMediaPlayer.start();
            } catch (Exception ex) {
                mListener.onError(mMediaPlayer, 2003, -1);
            }
            mCurrentState = STATE_PLAYING;
        }
        // The target is recorded even when the player is not ready, so onPrepared or a matching
        // surface change starts playback later.
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        if (isInPlaybackState()) {
            // Only a player that is actually playing is paused, yet the target still becomes
            // paused, which cancels a pending start.
            if (mMediaPlayer.isPlaying()) {
                try {
                    mMediaPlayer.pause();
                } catch (Exception ex) {
                    mListener.onError(mMediaPlayer, 2002, -1);
                }
                mCurrentState = STATE_PAUSED;
            }
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getDuration();
        }
        // -1 means no duration is available yet.
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            try {
                mMediaPlayer.seekTo(msec);
            } catch (Exception ex) {
                mListener.onError(mMediaPlayer, 2004, -1);
            }
            mSeekWhenPrepared = 0;
        } else {
            // Deferred until onPrepared, which reads it and calls seekTo again.
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * Sets video path.
     *
     * @param path the path of the video.
     */
    @Override
    public void setVideoPath(String path) {
        VideoSource source = VideoSource.fromUrl(path);
        setVideoSource(source);
    }

    /**
     * Sets video source.
     */
    @Override
    public void setVideoSource(VideoSource source) {
        mVideoSource = source;
        // A pending seek from the previous source is cleared, and the source opens at once if a
        // surface exists.
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    @Override
    public void stop() {
        // Unlike release, this skips the player's stop(), turns off the screen-on flag and always
        // clears the target state.
        if (mMediaPlayer != null) {
            mMediaPlayer.setScreenOnWhilePlaying(false);
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    private PlayerListener mListener = new PlayerListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (outListener != null) {
                outListener.onCompletion(mp);
            }
        }

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            mCurrentBufferPercentage = percent;
            if (outListener != null) {
                outListener.onBufferingUpdate(mp, percent);
            }
        }

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.e(TAG, "Error: " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (outListener != null) {
                outListener.onError(mp, what, extra);
            }
            return true;
        }

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (outListener != null) {
                outListener.onInfo(mp, what, extra);
            }
            // The base listener's result is returned after forwarding.
            return super.onInfo(mp, what, extra);
        }

        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
            // The size is read from the player, not from the arguments; a zero dimension skips the
            // layout change.
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                setFixedSize(mVideoWidth, mVideoHeight);
                requestLayout();
            }
            if (outListener != null) {
                outListener.onVideoSizeChanged(mp, width, height);
            }
        }

        @Override
        public void onPrepared(IMediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            if (outListener != null) {
                outListener.onPrepared(mp);
            }
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            int seekToPosition = mSeekWhenPrepared; /* mSeekWhenPrepared may be changed after seekTo() call */
            if (seekToPosition != 0) {
                Log.i(TAG, "mSeekWhenPrepared " + seekToPosition);
                // The state is now PREPARED, so this seek goes straight to the player and resets
                // mSeekWhenPrepared.
                seekTo(seekToPosition);
            }
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                setFixedSize(mVideoWidth, mVideoHeight);
                // For example, a 1280x720 video on a TextureView sets mSurfaceWidth and
                // mSurfaceHeight to 1280 and 720 in setFixedSize, so they match and playback
                // starts here. A SurfaceView usually starts in surfaceChanged instead.
                if (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight) {
                    if (mTargetState == STATE_PLAYING) {
                        Log.i(TAG, "start when prepared. ");
                        start();
                    }
                }
            } else {
                // A video reporting no size still starts at once if requested.
                if (mTargetState == STATE_PLAYING) {
                    Log.i(TAG, "start when prepared. ");
                    start();
                }
            }
        }

        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            if (outListener != null) {
                outListener.onSeekComplete(mp);
            }
        }

        @Override
        public void onPlayItemChanged(IMediaPlayer mp, int oldIndex, int newIndex) {
            // Going back to preparing makes commands wait until the next onPrepared.
            mCurrentState = STATE_PREPARING;
            if (outListener != null) {
                outListener.onPlayItemChanged(mp, oldIndex, newIndex);
            }
        }
    };

    @Override
    public void setPlayerListener(PlayerListener playerListener) {
        outListener = playerListener;
    }

    @Override
    public void setMuted(boolean mute) {
        // Without a player, muting is not applied.
        if (mMediaPlayer == null) {
            return;
        }
        if (mute) {
            mMediaPlayer.setVolume(0, 0);
        } else {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void releasePointerCapture() {
        super.releasePointerCapture();
    }

    @Override
    public void setVolume(float volume) {
        // Without a player the volume is neither applied nor stored.
        if (mMediaPlayer == null) {
            return;
        }
        this.volume = volume;
        mMediaPlayer.setVolume(volume, volume);
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setLooping(boolean loop) {
        // 此组件不支持 setLooping
        Log.w("VodView", "setLooping is not supported.");
    }

    /**
     * Surface-loss snapshot: playback position in milliseconds and the state reached.
     */
    private class BreakInfo {
        private int position;
        private int state;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.i(TAG, "finalize " + Integer.toHexString(System.identityHashCode(this)) + " [" + VERSION_SLASHY + "] [" + Util.DEVICE_DEBUG_INFO + "]");
    }

    @Override
    public void forceLayout() {
        // Re-fits the display view to the parent's current size whenever the video size is known.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            setFixedSize(mVideoWidth, mVideoHeight);
        }
    }

    @Override
    public void setFillMode(String fillMode) {
        this.fillMode = fillMode;
    }

    /**
     * openVideo calls this on each open, after releasing the previous player, and attaches the
     * listener, source and display to what it returns.
     */
    public abstract IMediaPlayer getMediaPlayer();
}
