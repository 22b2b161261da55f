/*
 * Forwards each MediaPlayerBase call it overrides to a host player, returning false, 0, null or
 * the base-class volume once the host is null. Events flow the other way through an inner filter:
 * the host is given the filter rather than the caller's listener, and the filter relays each
 * callback to whatever _eventHandler holds at that moment. destroy destroys the host and drops it,
 * after which every call returns those fallback values.
 */
package com.britenia.plugin.player.impl.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.player.impl.MediaPlayerBase;

public class ProxyPlayer extends MediaPlayerBase {

    /**
     * Set to null by destroy; every method checks it before forwarding.
     */
    protected MediaPlayerBase _hostPlayer = null;
    /**
     * This initializer runs during construction, before any subclass constructor body, so an
     * overriding createEventFilter cannot rely on subclass fields being set.
     */
    private MediaPlayerEvents _eventFilter = createEventFilter();
    protected MediaPlayerEvents _eventHandler = null;

    public ProxyPlayer(MediaPlayerBase host) {
        _hostPlayer = host;
    }

    /**
     * Subclasses can override this to return a filter that alters or swallows events before they
     * reach _eventHandler.
     */
    protected MediaPlayerEvents createEventFilter() {
        return new MediaPlayerEventFilter();
    }

    /**
     * Each callback returns false, or does nothing, when no handler is set, and otherwise returns
     * the handler's result. The xmp argument is whatever the host passes, so handlers receive the
     * host instance rather than this proxy.
     */
    public class MediaPlayerEventFilter implements MediaPlayerEvents {

        @Override
        public boolean onError(MediaPlayerBase xmp, int what, String extra) {
            return (_eventHandler == null) ? false : _eventHandler.onError(xmp, what, extra);
        }

        @Override
        public boolean onPrepared(MediaPlayerBase xmp) {
            return (_eventHandler == null) ? false : _eventHandler.onPrepared(xmp);
        }

        @Override
        public boolean onSeekComplete(MediaPlayerBase xmp, long pos) {
            return (_eventHandler == null) ? false : _eventHandler.onSeekComplete(xmp, pos);
        }

        @Override
        public boolean onComplete(MediaPlayerBase xmp) {
            return (_eventHandler == null) ? false : _eventHandler.onComplete(xmp);
        }

        @Override
        public boolean onBuffering(MediaPlayerBase xmp, boolean buffering, float percentage) {
            return (_eventHandler == null) ? false : _eventHandler.onBuffering(xmp, buffering, percentage);
        }

        @Override
        public boolean onProgress(MediaPlayerBase xmp, long pos) {
            return (_eventHandler == null) ? false : _eventHandler.onProgress(xmp,pos);
        }

        @Override
        public void onDestroy(MediaPlayerBase xmp) {
            if (_eventHandler == null) return;
            _eventHandler.onDestroy(xmp);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayerBase xmp, int mVideoWidth, int mVideoHeight) {
            if (_eventHandler == null) return;
            _eventHandler.onVideoSizeChanged(xmp, mVideoWidth, mVideoHeight);
        }

        @Override
        public boolean onFirstFrame(MediaPlayerBase xmp) {
            return (_eventHandler == null) ? false : _eventHandler.onFirstFrame(xmp);
        }
    }

    @Override
    public View init(Context ctx, ViewGroup parent) {
        // Without a host the caller gets no view.
        if (_hostPlayer == null)
            return null;
        return _hostPlayer.init(ctx, parent);
    }

    @Override
    public boolean setScaleMode(int mode) {
        if (_hostPlayer == null)
            return false;
        return _hostPlayer.setScaleMode(mode);
    }

    @Override
    public long getDuration() {
        if (_hostPlayer == null)
            return 0;
        return _hostPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        if (_hostPlayer == null)
            return 0;
        return _hostPlayer.getCurrentPosition();
    }

    @Override
    public boolean seekTo(long msec) {
        if (_hostPlayer == null)
            return false;
        return _hostPlayer.seekTo(msec);
    }

    @Override
    public boolean stop() {
        if (_hostPlayer == null)
            return false;
        return _hostPlayer.stop();
    }

    @Override
    public boolean pause() {
        if (_hostPlayer == null)
            return false;
        return _hostPlayer.pause();
    }

    @Override
    public boolean play() {
        if (_hostPlayer == null)
            return false;
        return _hostPlayer.play();
    }

    @Override
    public boolean open(String url) {
        if (_hostPlayer == null)
            return false;
        return _hostPlayer.open(url);
    }

    /**
     * Nulling the host makes a second destroy a no-op and stops all forwarding.
     */
    @Override
    public void destroy() {
        if (_hostPlayer == null) return;
        _hostPlayer.destroy();
        _hostPlayer = null;
    }

    @Override
    public void updateProgress() {
        if (_hostPlayer == null) return;
        _hostPlayer.updateProgress();
    }

    @Override
    public boolean sendCommand(String command, Bundle extInfo) {
        if (_hostPlayer == null)
            return false;
        return _hostPlayer.sendCommand(command, extInfo);
    }

    /**
     * The handler is stored even without a host. The host receives the filter, or null when
     * listener is null, so clearing the listener also unhooks the filter from the host.
     */
    @Override
    public void setEventListener(MediaPlayerEvents listener) {
        _eventHandler = listener;
        if (_hostPlayer == null) return;
        _hostPlayer.setEventListener(listener == null ? null : _eventFilter);
    }

    @Override
    public boolean isPlaying() {
        if (_hostPlayer == null) return false;
        return _hostPlayer.isPlaying();
    }

    @Override
    public Bitmap getBitmap() {
        if (_hostPlayer == null) return null;
        return _hostPlayer.getBitmap();
    }

    @Override
    public void setTag(String tag) {
        if (_hostPlayer == null) return;
        _hostPlayer.setTag(tag);
    }

    @Override
    public String getTag() {
        return (_hostPlayer == null) ? null : _hostPlayer.getTag();
    }

    @Override
    public void setMuted(boolean muted) {
        if (_hostPlayer == null) return;
        _hostPlayer.setMuted(muted);
    }

    @Override
    public void setLooping(boolean looping) {
        if (_hostPlayer == null) return;
        _hostPlayer.setLooping(looping);
    }

    @Override
    public float getVolume() {
        // Falls back to the base-class volume when no host remains.
        return (_hostPlayer == null) ? super.getVolume() : _hostPlayer.getVolume();
    }

    @Override
    public void setVolume(float volume) {
        if (_hostPlayer == null) return;
        _hostPlayer.setVolume(volume);
    }
}
