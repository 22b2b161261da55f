/*
 * Abstract base for player implementations that holds a media source and one listener, and turns
 * playback events into listener calls. Each submit method returns quietly when no listener is set;
 * otherwise it passes itself and the event's values to the matching callback. Subclasses call
 * these as playback progresses, and because setPlayerListener is final, replacing the listener is
 * the only way to change where events go.
 */
package com.britenia.libs.player.decoder;

import com.britenia.libs.player.PlayerListener;
import com.britenia.libs.player.source.MediaSource;

public abstract class BaseMediaPlayer implements IMediaPlayer{

    protected MediaSource mediaSource;
    /**
     * Package-private and null until setPlayerListener runs; a second call replaces the first
     * listener, so only one receives events.
     */
    PlayerListener mPlayerListener = null;

    @Override
    public final void setPlayerListener(PlayerListener playerListener) {
        mPlayerListener = playerListener;
    }

    //
    // 以下是事件回调函数
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    public void submitEventVideoSizeChanged(int videoWidth, int videoHeight) {
        if (null == mPlayerListener) {
            return;
        }
        mPlayerListener.onVideoSizeChanged(this, videoWidth, videoHeight);
    }

    public void submitEventRenderedFirstFrame() {
        if (null == mPlayerListener) {
            return;
        }
        mPlayerListener.onRenderedFirstFrame(this);
    }

    public void submitEventPlayItemChanged(int from, int to){
        if (null == mPlayerListener) {
            return;
        }
        mPlayerListener.onPlayItemChanged(this, from, to);
    }

    public void submitEventPrepared() {
        if (null == mPlayerListener) {
            return;
        }
        mPlayerListener.onPrepared(this);
    }

    /**
     * The percent value is forwarded unchanged, with no range check here.
     */
    public void submitEventBuffering(int percent){
        if (null == mPlayerListener) {
            return;
        }
        mPlayerListener.onBufferingUpdate(this, percent);
    }

    public void submitEventCompleted(){
        if (null == mPlayerListener) {
            return;
        }
        mPlayerListener.onCompletion(this);
    }

    public void submitEventSeekCompleted(){
        if (null == mPlayerListener) {
            return;
        }
        mPlayerListener.onSeekComplete(this);
    }

    /**
     * The listener's boolean result from onError is discarded here.
     */
    public void submitError(int what, int extra){
        if (null == mPlayerListener) {
            return;
        }
        mPlayerListener.onError(this, what, extra);
    }
}
