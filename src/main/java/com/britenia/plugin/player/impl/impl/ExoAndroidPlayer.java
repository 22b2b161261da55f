/*
 * Wraps a SimpleExoPlayer behind the MediaPlayerBase interface. init adds an ExoPlayerView to the
 * parent and builds the player, open turns a URL into a media source and prepares it, and the
 * transport and volume methods forward to the player when one exists. Two inner listeners turn
 * player and video callbacks into MediaPlayerEvents calls on the single registered listener. The
 * prepared flag is cleared by each open and set on the next STATE_READY, so onPrepared fires once
 * per opened URL. open builds a player itself if none exists, but only init attaches a view to
 * show it.
 */
package com.britenia.plugin.player.impl.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britenia.plugin.exo.CustomLoadControl;
import com.britenia.plugin.exo.DebugTextViewHelper;
import com.britenia.plugin.exo.ExoPlayerView;
import com.britenia.plugin.player.impl.MediaPlayerBase;
import com.britenia.zlzp.libexo.C;
import com.britenia.zlzp.libexo.ExoPlaybackException;
import com.britenia.zlzp.libexo.LoadControl;
import com.britenia.zlzp.libexo.Player;
import com.britenia.zlzp.libexo.SimpleExoPlayer;
import com.britenia.zlzp.libexo.ext.rtmp.RtmpDataSourceFactory;
import com.britenia.zlzp.libexo.source.ExtractorMediaSource;
import com.britenia.zlzp.libexo.source.MediaSource;
import com.britenia.zlzp.libexo.source.ProgressiveMediaSource;
import com.britenia.zlzp.libexo.source.hls.HlsMediaSource;
import com.britenia.zlzp.libexo.trackselection.AdaptiveTrackSelection;
import com.britenia.zlzp.libexo.trackselection.DefaultTrackSelector;
import com.britenia.zlzp.libexo.trackselection.TrackSelection;
import com.britenia.zlzp.libexo.trackselection.TrackSelector;
import com.britenia.zlzp.libexo.upstream.DataSource;
import com.britenia.zlzp.libexo.upstream.DefaultBandwidthMeter;
import com.britenia.zlzp.libexo.upstream.DefaultDataSourceFactory;
import com.britenia.zlzp.libexo.util.Util;
import com.britenia.zlzp.libexo.video.VideoListener;

public class ExoAndroidPlayer extends MediaPlayerBase {

    /**
     * Captured at construction; init and initPlayer use this Context rather than the one passed to
     * init.
     */
    private final Context ctx;
    private ExoPlayerView view;

    /**
     * Built with the bandwidth meter, so loads through it feed bandwidth estimates;
     * buildMediaSource uses it for both progressive and HLS sources.
     */
    private DefaultDataSourceFactory mediaDataSourceFactory;
    /**
     * Same user agent as the media factory but built without a bandwidth meter.
     */
    private DefaultDataSourceFactory manifestDataSourceFactory;
    private DebugTextViewHelper debugTextViewHelper;
    private SimpleExoPlayer player;
    private MediaPlayerEvents _listener;
    /**
     * Cleared by open and set on the first STATE_READY after it, so later READY transitions only
     * report the end of buffering.
     */
    private boolean prepared = false;
    /**
     * Private and never reassigned in this class; while false, injectDebugInfoView adds nothing.
     */
    private boolean DEBUG = false;

    public ExoAndroidPlayer(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * initPlayer calls this first, so rebuilding releases any previous player and debug helper
     * before they are replaced.
     */
    @Override
    public void destroy() {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>destroy");
        if (player != null) {
            // stop(true) also resets the player, dropping its source and position, before release
            // frees its resources.
            player.stop(true);
            player.release();
        }
        if (debugTextViewHelper != null) {
            debugTextViewHelper.release();
            debugTextViewHelper = null;
        }
    }

    /**
     * The view is added to parent before initPlayer runs, so initPlayer can attach the player to
     * it and the debug overlay can find the view's parent. The ctx argument is not used.
     */
    @Override
    public View init(Context ctx, ViewGroup parent) {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>init");
        view = new ExoPlayerView(this.ctx);
        parent.addView(view);
        initPlayer(this.ctx);
        return this.view;
    }

    /**
     * Only when DEBUG is set: adds a green-on-translucent-black TextView, 200 pixels tall, to the
     * player view's parent and binds a DebugTextViewHelper to the current player.
     */
    private void injectDebugInfoView() {
        if (this.view == null) {
            return;
        }
        Context ctx = this.view.getContext();
        // The cast relies on the view already sitting in a ViewGroup, which init guarantees before
        // initPlayer runs.
        ViewGroup parent = (ViewGroup) this.view.getParent();
        if (DEBUG) {
            TextView tv = new TextView(ctx);
            tv.setTextSize (20);
            tv.setTextColor (Color.GREEN);
            tv.setBackgroundColor(Color.parseColor("#7F000000"));
            parent.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
            // Releases the earlier helper so it stops updating before the new one starts.
            if (debugTextViewHelper != null) {
                debugTextViewHelper.release();
            }
            debugTextViewHelper = new DebugTextViewHelper(player, tv);
            debugTextViewHelper.start();
            // Keeps the overlay drawn above the player view that was added before it.
            tv.bringToFront();
        }
    }

    @Override
    public void setEventListener(MediaPlayerEvents listener) {
        _listener = listener;
    }

    /**
     * Assembles a fresh player from a bandwidth meter feeding the media data source factory, an
     * adaptive track selector and CustomLoadControl. Listeners are attached before the player is
     * handed to the view and the debug overlay, so every later state change reaches
     * MediaPlayerEvents.
     */
    private void initPlayer(Context ctx) {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>initPlayer");
        destroy();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(ctx).build();
        mediaDataSourceFactory = new DefaultDataSourceFactory(ctx, Util.getUserAgent(ctx, "ZLZP Sunday/3.0"), bandwidthMeter);
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        manifestDataSourceFactory = new DefaultDataSourceFactory(ctx, Util.getUserAgent(ctx, "ZLZP Sunday/3.0"));
        TrackSelector trackSelector = new DefaultTrackSelector(ctx, videoTrackSelectionFactory);
        LoadControl loadControl = new CustomLoadControl.Builder().createCustomLoadControl();
        player = new SimpleExoPlayer.Builder(ctx)
                 .setLoadControl(loadControl)
                 .setTrackSelector(trackSelector)
                 .build();
        player.addVideoListener(new MyVideoListener());
        player.addListener(new MyEventListener());
        // The view is null when open creates the player without a prior init.
        if (view != null) {
            view.setPlayer(player);
        }
        injectDebugInfoView();
    }

    @Override
    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * Reports true whether or not a player exists; the seek result arrives later through
     * onSeekProcessed as onSeekComplete.
     */
    @Override
    public boolean seekTo(long msec) {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>seekTo");
        if (player != null) {
            player.seekTo(msec);
        }
        return true;
    }

    @Override
    public boolean stop() {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>stop");
        if (player != null) {
            // The reset clears the source, so playback resumes only after another open.
            player.stop(true);
        }
        return true;
    }

    @Override
    public boolean pause() {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>pause");
        if (player != null) {
            // Only clears playWhenReady; the player keeps its source and position.
            player.setPlayWhenReady(false);
        }
        return true;
    }

    @Override
    public boolean play() {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>play");
        if (player != null) {
            // Sets playWhenReady; sound and picture start once the player reaches STATE_READY,
            // which is also what isPlaying checks.
            player.setPlayWhenReady(true);
        }
        return true;
    }

    /**
     * Returns true unless buildMediaSource throws; load and playback failures arrive later through
     * onPlayerError.
     */
    @Override
    public boolean open(String url) {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>open url=" + url);
        prepared = false;
        Uri uri = Uri.parse(url);
        if (player == null){
            initPlayer(ctx);
        }
        MediaSource mediaSource = buildMediaSource(uri);
        // The player is created before the media source is built, so the data source factories
        // exist; an unsupported URI throws IllegalStateException. The second argument resets the position
        // to the start of the new source.
        player.prepare(mediaSource, true, false);
        return true;
    }
    /**
     * rtmp is matched by scheme before content-type inference and is played as a progressive
     * stream over an RTMP data source. Other URIs are classified by Util.inferContentType, for
     * example a path ending in .m3u8 yields TYPE_HLS and an HLS source, while a plain file URL
     * yields TYPE_OTHER and an extractor source; any other inferred type throws.
     */
    private MediaSource buildMediaSource(Uri uri) {
        String scheme = uri.getScheme();
        if ("rtmp".equals(scheme)) {
            DataSource.Factory rtmpDataSourceFactory = new RtmpDataSourceFactory();
            return new ProgressiveMediaSource.Factory(rtmpDataSourceFactory).createMediaSource(uri);
        }
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    @Override
    public void updateProgress() {

    }

    /**
     * False without a player, and false while buffering, idle, ended or paused; only READY with
     * playWhenReady set counts.
     */
    @Override
    public boolean isPlaying() {
        if (player != null) {
            return (player.getPlaybackState() == Player.STATE_READY)
                    && player.getPlayWhenReady();
        }
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public void setLooping(boolean looping) {

    }

    @Override
    public void setMuted(boolean muted) {
        if (player != null) {
            // Unmuting sets volume 1, not any level set earlier through setVolume.
            player.setVolume(muted ? 0f : 1f);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public float getVolume() {
        // Without a player this reports 1, the same as the unmuted level.
        return player != null ? player.getVolume() : 1.f;
    }

    /**
     * Forwards each state change to the debug helper when present, then maps it to
     * MediaPlayerEvents; STATE_IDLE has no case and produces no event.
     */
    private class MyEventListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (debugTextViewHelper != null) {
                debugTextViewHelper.onPlayerStateChanged(playWhenReady, playbackState);
            }
            switch (playbackState) {
                case Player.STATE_READY:
                    if (_listener != null) {
                        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>buffered");
                        // Buffering percentage is passed as 0 in both buffering reports.
                        _listener.onBuffering(ExoAndroidPlayer.this,false,0f);
                    }
                    // prepared stays false while no listener is set, so a listener attached later
                    // still gets onPrepared on the next READY.
                    if (_listener != null && !prepared) {
                        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>prepared");
                        prepared = true;
                        _listener.onPrepared(ExoAndroidPlayer.this);
                    }
                    break;
                case Player.STATE_ENDED:
                    Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>complete");
                    if (_listener != null) {
                        _listener.onComplete(ExoAndroidPlayer.this);
                    }
                    break;
                case Player.STATE_BUFFERING:
                    Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>buffering");
                    if (_listener != null) {
                        _listener.onBuffering(ExoAndroidPlayer.this,true,0f);
                    }
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>onPlayerError");
            if (_listener != null) {
                // The exception's type becomes the what code and its localized message the extra
                // text.
                _listener.onError(ExoAndroidPlayer.this,e.type, e.getLocalizedMessage());
            }
        }

        @Override
        public void onSeekProcessed() {
            Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>onSeekProcessed");
            if (_listener != null) {
                // Reports the position read at callback time, not the requested seek target.
                _listener.onSeekComplete(ExoAndroidPlayer.this,player.getCurrentPosition());
            }
        }
    }

    private class MyVideoListener implements VideoListener {
        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>onSurfaceSizeChanged "
                    + width + "x" + height);
            if (player != null && view != null) {
                view.setPlayer(player);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height,
                                       int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>onVideoSizeChanged " +
                    width + "x" + height);
            if (_listener != null) {
                _listener.onVideoSizeChanged(ExoAndroidPlayer.this,width, height);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>onRenderedFirstFrame");
            if (_listener != null) {
                _listener.onFirstFrame(ExoAndroidPlayer.this);
            }
        }
    }
}
