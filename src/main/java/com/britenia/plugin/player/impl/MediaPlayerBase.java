/*
 * Defines the abstract contract every player implementation fulfils: a view created by init, a
 * playback lifecycle of open, play, pause, seekTo, stop and destroy, and status queries, with
 * results pushed back to one MediaPlayerEvents listener. A few methods carry harmless defaults so
 * subclasses only override what they support. The PS_* constants give subclasses state bits, and
 * PLAYERTAG is the log tag shared by the class and its subclasses.
 */
package com.britenia.plugin.player.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract Class of MediaPlayer
 */
public abstract class MediaPlayerBase {
	/**
	 * Same value as the Android MediaPlayer info code that subclasses treat as the first rendered
	 * frame.
	 */
	public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

	/**
	 * Each PS_* value is a distinct single bit (bits 0 to 4 and 11 to 17), so several states can
	 * be OR'd into one int and tested with a mask.
	 */
	static protected final int PS_UNINITIALIZED = 1 << 15;
	static protected final int PS_RELEASED = 1 << 14;
	static protected final int PS_PREPARED = 1 << 13;
	static protected final int PS_REBUILD = 1 << 17;

	static protected final int PS_ERROR = 1 << 11;

	static protected final int PS_STOPPED = 1 << 12;
	static protected final int PS_PREPARING = 2; // 1 << 1
	static protected final int PS_PLAYING = 1; // 1 << 0
	static protected final int PS_BUFFERING = 1 << 2;
	static protected final int PS_SEEKING = 1 << 3;
	static protected final int PS_SEEK_AGAIN = 1 << 4;
	static protected final int PS_SURFACE_LOST = 1 << 16;

	protected String tag;
	//for log
	protected String PLAYERTAG = "britenia_player_";

	public abstract View init(Context ctx, ViewGroup parent);
	public abstract void setEventListener(MediaPlayerEvents listener);
	public abstract long getDuration();
	public abstract long getCurrentPosition();
	public abstract boolean seekTo(long pos);
	public abstract boolean stop();
	public abstract boolean pause();
	public abstract boolean play();
	public abstract boolean open(String url);
	public abstract void destroy();
	/**
	 * Default reports the command as not handled by returning false; subclasses override to accept
	 * commands.
	 */
	public boolean sendCommand(String command, Bundle extInfo){return false;}
	public abstract boolean isPlaying();
	public abstract Bitmap getBitmap();

	public abstract void setLooping(boolean looping);
	public abstract void setMuted(boolean mute);

	/**
	 * Each call appends to PLAYERTAG, so setting a tag twice yields a log tag holding both values,
	 * e.g. "britenia_player_ab" after "a" then "b".
	 */
	public void setTag(String tag) {
		this.tag = tag;

		PLAYERTAG += tag;
	}

	public String getTag() {
		return tag;
	}

	public void refreshSurface(boolean isForce) {
	}

	public abstract void updateProgress();

	public void setVolume(float volume) {
	}

	/**
	 * Default reports full volume; subclasses that track volume override this together with
	 * setVolume.
	 */
	public float getVolume() {
		return 1.0f;
	}

	public boolean setScaleMode(int mode) {
		return false;
	}

	/**
	 * Callbacks a player raises on the listener set through setEventListener; the player passes
	 * itself as the first argument so one listener can serve several players.
	 */
	public interface MediaPlayerEvents {
		boolean onError(MediaPlayerBase player, int what, String extra);
		/**
		 * video size changed
		 * @param player
		 * @param videoWidth
		 * @param videoHeight
		 */
		void onVideoSizeChanged(MediaPlayerBase player, int videoWidth, int videoHeight);
		boolean onComplete(MediaPlayerBase player);
		boolean onPrepared(MediaPlayerBase player);
		boolean onSeekComplete(MediaPlayerBase player, long seekTo);
		boolean onBuffering(MediaPlayerBase player, boolean starting, float progress);
		boolean onProgress(MediaPlayerBase player, long currentMillis);
		boolean onFirstFrame(MediaPlayerBase player);
		void onDestroy(MediaPlayerBase player);
	}
}
