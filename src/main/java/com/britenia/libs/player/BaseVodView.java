/*
 * Hosts a video render view and drives a player obtained from the subclass's getMediaPlayer.
 * Setting a media source rebuilds the render when needed, opens the player and prepares it
 * asynchronously. start, pause and seekTo act at once only in a playback state; otherwise they
 * record a target state or a pending seek, which onPrepared applies. mCurrentState and
 * mTargetState, shared between the public methods and the internal PlayerListener, carry this
 * handshake, and the events that listener handles are forwarded to the one set through
 * setPlayerListener.
 */
package com.britenia.libs.player;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.media3.common.util.Util;

import com.britenia.libs.player.decoder.IMediaPlayer;
import com.britenia.libs.player.render.AspectRatio;
import com.britenia.libs.player.render.Render;
import com.britenia.libs.player.source.MediaSource;

import java.io.IOException;

abstract class BaseVodView extends VodView {
	/**
	 * Built from the runtime class, so log lines carry the concrete subclass name.
	 */
	private String TAG = getSimpleName();
	private final static String VERSION_SLASHY = "ZlzpVodView/" + BuildConfig.VERSION_NAME;
	private int mRenderType = Render.RENDER_TYPE_SURFACE_VIEW;
	private Render mRender;
	private MediaSource mMediaSource;
	private IMediaPlayer mMediaPlayer = null;
	private AspectRatio mAspectRatio = AspectRatio.AR_FIT_PARENT;
	/**
	 * The player is bound when the render's surface exists, and its display is cleared when the
	 * surface is destroyed.
	 */
	private Render.RenderCallback mRenderCallback = new Render.RenderCallback() {
		@Override
		public void onSurfaceCreated(Render renderer, int width, int height) {
			Log.i(TAG, "onSurfaceCreated: width = " + width + ", height = " + height);
			bindRender();
		}

		@Override
		public void onSurfaceChanged(Render renderer, int format, int width, int height) {
			Log.i(TAG, "onSurfaceChanged: width = " + width + ", height = " + height);
		}

		@Override
		public void onSurfaceDestroy(Render renderer) {
			Log.i(TAG, "onSurfaceDestroy");
			if (mMediaPlayer != null) {
				mMediaPlayer.setDisplay(null);
			}
		}
	};
	/**
	 * mCurrentState is what the player is in now, and mTargetState is what the caller asked for,
	 * applied once preparation finishes.
	 */
	private int mCurrentState = STATE_IDLE;
	private int mTargetState = STATE_IDLE;
	private int mSeekWhenPrepared;  // recording the seek position while preparing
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
			if (outListener != null) {
				outListener.onBufferingUpdate(mp, percent);
			}
		}

		@Override
		public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
			Log.e(TAG, "Error: " + framework_err + "," + impl_err);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			if (outListener != null) {
				outListener.onError(mp, framework_err, impl_err);
			}
			return true;
		}

		@Override
		public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
			// Uses the size reported by the player rather than the callback arguments, and a zero
			// dimension leaves the render size unchanged; the outside listener still gets the
			// original arguments.
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				setFixedSize(mVideoWidth, mVideoHeight);
			}
			if (outListener != null) {
				outListener.onVideoSizeChanged(mp, width, height);
			}
		}

		@Override
		public void onPrepared(IMediaPlayer mp) {
			// The state becomes prepared first, so the seekTo and start calls below pass
			// isInPlaybackState.
			mCurrentState = STATE_PREPARED;
			bindRender();

			if (outListener != null) {
				outListener.onPrepared(mp);
			}
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();

			int seekToPosition = mSeekWhenPrepared;  // mSeekWhenPrepared may be changed after seekTo() call
			if (seekToPosition != 0) {
				Log.i(TAG, "mSeekWhenPrepared " + seekToPosition);
				// seekTo in a playback state resets mSeekWhenPrepared to 0, so a pending seek is
				// applied only once.
				seekTo(seekToPosition);
			}
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				setFixedSize(mVideoWidth, mVideoHeight);
			}
			// Starts only if start() was called while preparing, which left mTargetState at
			// playing.
			if (mTargetState == STATE_PLAYING) {
				Log.i(TAG, "start when prepared. ");
				start();
			}
		}

		@Override
		public void onSeekComplete(IMediaPlayer mp) {
			if (outListener != null) {
				outListener.onSeekComplete(mp);
			}
		}

		@Override
		public void onPlayItemChanged(IMediaPlayer mp, int windowIndex, int lastPlayedWindowIndex) {
			// A new item is being prepared, so isInPlaybackState is false and playback calls are
			// deferred again.
			mCurrentState = STATE_PREPARING;
			if (outListener != null) {
				outListener.onPlayItemChanged(mp, windowIndex, lastPlayedWindowIndex);
			}
		}

		@Override
		public void onRenderedFirstFrame(IMediaPlayer mp) {
			if (outListener != null) {
				outListener.onRenderedFirstFrame(mp);
			}
		}

	};
	private PlayerListener outListener;
	/**
	 * The last volume given to setVolume, restored on unmute; it starts at full volume.
	 */
	private float volume = 1;
	/**
	 * Only "fill" stretches the video to the parent; any other value, including this default, fits
	 * it inside.
	 */
	private String fillMode = "auto";
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Passed to each new SurfaceView render and changed by updateRenderMediaOverlay.
	 */
	private boolean mediaOverlay = true;
	/**
	 * isInPlaybackState treats every state except error, idle and preparing as a playback state.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	public BaseVodView(Context context) {
		this(context, Render.RENDER_TYPE_SURFACE_VIEW);
	}

	/**
	 * The render view is created here, so the view hierarchy exists before any media source is
	 * set.
	 */
	public BaseVodView(Context context, int renderType) {
		super(context);
		Log.i(TAG, "Init " + Integer.toHexString(System.identityHashCode(this)) + " [" + VERSION_SLASHY + "] [" + Util.DEVICE_DEBUG_INFO + "] [" + playerTypeInfo(renderType) + "]");

		mVideoWidth = 0;
		mVideoHeight = 0;

		setRenderType(renderType);
		setFocusable(false);
		setFocusableInTouchMode(false);
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
	}

	/**
	 * Called from both surface creation and onPrepared, because either one may happen last and
	 * binding needs both a render and a player; fill mode is re-applied each time.
	 */
	private void bindRender() {
		if (mRender != null && mMediaPlayer != null) {
			mRender.bindPlayer(mMediaPlayer);
		}
		setFillMode(fillMode);
	}

	private String playerTypeInfo(int renderType) {
		return getSimpleName() + " " + (renderType == Render.RENDER_TYPE_SURFACE_VIEW ? "SurfaceView" :
				"TextureView");
	}

	private void releaseRender() {
		if (mRender != null) {
			mRender.release();
			mRender = null;
		}
	}

	/**
	 * Returns early only when the type is unchanged and the current render is still alive;
	 * otherwise the old render is released and a fresh one is built.
	 */
	public void setRenderType(int renderType) {
		boolean isChange = mRenderType != renderType;
		if (!isChange && mRender != null && !mRender.isReleased()) {
			return;
		}

		releaseRender();

		// RENDER_TYPE_SURFACE_VIEW selects the SurfaceView render, any other value the TextureView render
		switch (renderType) {
			case Render.RENDER_TYPE_SURFACE_VIEW: {
				mRenderType = Render.RENDER_TYPE_SURFACE_VIEW;
				mRender = new RenderSurfaceView(getContext(), mediaOverlay);
				break;
			}
			default: {
				mRenderType = Render.RENDER_TYPE_TEXTURE_VIEW;
				mRender = new RenderTextureView(getContext());
				((RenderTextureView) mRender).setTakeOverSurfaceTexture(true);
				break;
			}
		}

		// The player's display is cleared so it stays unbound from the released render; the new
		// render's surface callback binds it again.
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
		}
		mRender.updateAspectRatio(mAspectRatio);
		mRender.setRenderCallback(mRenderCallback);
		mRender.updateVideoSize(mVideoWidth, mVideoHeight);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		// Clearing first keeps exactly one render view as this layout's child.
		removeAllViews();
		addView(mRender.getRenderView(), lp);
	}

	private void setFixedSize(int width, int height) {
		if (mRender != null) {
			mRender.updateVideoSize(width, height);
		}
	}

	private void openVideo() {
		if (mMediaSource == null) {
			// not ready for playback just yet
			return;
		}

		// we shouldn't clear the target state, because somebody might have
		// called start() previously
		release(false);

		try {
			// With player reuse, release(false) only reset the existing instance, so it is kept;
			// otherwise release nulled the player and a new one is obtained.
			if (mMediaPlayer == null) {
				mMediaPlayer = getMediaPlayer();
			}
			mMediaPlayer.setPlayerListener(mListener);
			mMediaPlayer.setMediaSource(mMediaSource);
			Log.i(TAG, "setDataSource " + mMediaSource.toString());

			mMediaPlayer.prepareAsync();
			// The starting volume comes from the global value in VideoPlayer, not from the volume
			// field.
			float vodVolume = VideoPlayer.getCurrentGlobalVolume();
            mMediaPlayer.setVolume(vodVolume,vodVolume);

			// we don't set the target state here either, but preserve the
			// target state that was there before.
			mCurrentState = STATE_PREPARING;
		} catch (IOException ex) {
			Log.e(TAG, "Unable to open content: " + mMediaSource, ex);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			// Routed through the internal listener so the outside listener is told as well.
			mListener.onError(mMediaPlayer, 2001, -1);
			return;
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, "Unable to open content: " + mMediaSource, ex);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			mListener.onError(mMediaPlayer, 2001, -2);
			return;
		}
	}

	/**
	 * With reusePlayer the player is stopped and reset but kept; otherwise it is also released and
	 * dropped. Passing false keeps mTargetState, so a pending start survives.
	 */
	private void release(boolean cleartargetstate) {
		if (mMediaPlayer != null && reusePlayer) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mCurrentState = STATE_IDLE;
			if (cleartargetstate) {
				mTargetState = STATE_IDLE;
			}
		} else if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCurrentState = STATE_IDLE;
			if (cleartargetstate) {
				mTargetState = STATE_IDLE;
			}
		}
	}

	private boolean isInPlaybackState() {
		return (mMediaPlayer != null &&
				mCurrentState != STATE_ERROR &&
				mCurrentState != STATE_IDLE &&
				mCurrentState != STATE_PREPARING);
	}

	/**
	 * mTargetState is set even before preparation, so onPrepared starts playback later.
	 */
	public void start() {
		if (isInPlaybackState()) {
			try {
				mMediaPlayer.start();
			} catch (Exception e) {
				mListener.onError(mMediaPlayer, 2003, -1);
			}
			mCurrentState = STATE_PLAYING;
		}
		mTargetState = STATE_PLAYING;
	}

	/**
	 * Pauses only when actually playing, but the paused target still keeps onPrepared from
	 * starting playback.
	 */
	public void pause() {
		if (isInPlaybackState()) {
			if (mMediaPlayer.isPlaying()) {
				try {
					mMediaPlayer.pause();
				} catch (Exception e) {
					mListener.onError(mMediaPlayer, 2002, -1);
				}
				mCurrentState = STATE_PAUSED;
			}
		}
		mTargetState = STATE_PAUSED;
	}

	public int getDuration() {
		if (isInPlaybackState()) {
			return mMediaPlayer.getDuration();
		}

		// -1 means no duration is available outside a playback state, whereas getCurrentPosition
		// returns 0 in that case.
		return -1;
	}

	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * Outside a playback state the position is stored and applied by onPrepared; a stored 0 means
	 * no pending seek.
	 */
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			try {
				mMediaPlayer.seekTo(msec);
			} catch (Exception e) {
				mListener.onError(mMediaPlayer, 2004, -1);
			}
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	public void setVideoPath(String path) {
		MediaSource mediaSource = MediaSource.fromUrl(path);
		setMediaSource(mediaSource);
	}

	/**
	 * A new source discards any pending seek. Without player reuse, or when the render is missing
	 * or released, the render is rebuilt before the player is opened.
	 */
	public void setMediaSource(MediaSource mediaSource) {
		mMediaSource = mediaSource;
		mSeekWhenPrepared = 0;

		if (!reusePlayer || mRender == null || mRender.isReleased()) {
			releaseRender();
			setRenderType(mRenderType);
		}
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * Unlike release, this always drops both the player and the render and clears both states;
	 * without a player it does nothing.
	 */
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.setScreenOnWhilePlaying(false);
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;

			releaseRender();

			mCurrentState = STATE_IDLE;
			mTargetState = STATE_IDLE;
		}
	}

	public void setPlayerListener(PlayerListener listener) {
		outListener = listener;
	}

	/**
	 * Unmuting restores the stored volume; without a player nothing happens.
	 */
	public void setMuted(boolean mute) {
		if (mMediaPlayer == null) {
			return;
		}
		if (mute) {
			mMediaPlayer.setVolume(0, 0);
		} else {
			mMediaPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * The stored volume changes only while a player exists.
	 */
	public void setVolume(float percent) {
		if (mMediaPlayer == null) {
			return;
		}
		volume = percent;
		mMediaPlayer.setVolume(volume, volume);
	}

	public float getVolume() {
		return volume;
	}

	public void setLooping(boolean booleanValue) {
		Log.w("VodView", "setLooping is not supported.");
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
		Log.i(TAG, "finalize " + Integer.toHexString(System.identityHashCode(this)) + " [" + VERSION_SLASHY + "] [" + Util.DEVICE_DEBUG_INFO + "]");
	}

	/**
	 * The mode is stored so bindRender can apply it again to a render created later.
	 */
	public void setFillMode(String mode) {
		fillMode = mode;
		if (mRender != null) {
			mRender.updateAspectRatio("fill".equals(mode) ? AspectRatio.AR_MATCH_PARENT :
					AspectRatio.AR_FIT_PARENT);
		}
	}

	public abstract IMediaPlayer getMediaPlayer();

	public String getSimpleName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void updateRenderMediaOverlay(boolean mediaOverlay) {
		this.mediaOverlay = mediaOverlay;
		if (mRender != null && !mRender.isReleased()) {
			if (mRender instanceof SurfaceView) {
				((SurfaceView) mRender).setZOrderMediaOverlay(this.mediaOverlay);
			}
		}
	}

}
