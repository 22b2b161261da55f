/*
 * Adapts a Media3 ExoPlayer to the BaseMediaPlayer interface: commands go to the wrapped player,
 * and its listener callbacks become submitEvent and submitError calls. setMediaSource converts the
 * items of the library's MediaSource into Media3 sources, picked by URI scheme or inferred content
 * type. It joins them into one playlist and prepares it, and start then sets play-when-ready. The
 * listener and the commands share playingIndex, the cached video size and the prepared flag;
 * innerPlayerReset clears the last two, and the released flag makes most callbacks skip their
 * events once release has run.
 */
package com.britenia.libs.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.rtmp.RtmpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import com.britenia.libs.player.decoder.BaseMediaPlayer;
import com.britenia.libs.player.source.MediaItem;
import com.britenia.libs.player.source.MediaSource;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class ExoMediaPlayer extends BaseMediaPlayer {
    private final ExoPlayer player;
    private final Context ctx;
    /**
     * Set on the first READY state so prepared is sent once per source; cleared by
     * innerPlayerReset.
     */
    private boolean prepared;
    /**
     * Position of the current item within mediaSource; setMediaSource resets it to 0 and each
     * automatic transition advances it.
     */
    private int playingIndex;
    private DefaultDataSource.Factory mediaDataSourceFactory;
    private MediaSource mediaSource;
    private AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Last video size reported by the player; both stay 0 until the first size change and after
     * any reset.
     */
    private int mVideoW;
    private int mVideoH;

    public ExoMediaPlayer(Context ctx) {
        this.ctx = ctx;
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(ctx)
                .build();
        // The bandwidth meter listens to HTTP transfers to estimate throughput, and redirects
        // between http and https are followed.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        httpDataSourceFactory.setUserAgent(Util.getUserAgent(ctx, "zlzp videokit/3.0"));
        httpDataSourceFactory.setTransferListener(bandwidthMeter);
        httpDataSourceFactory.setAllowCrossProtocolRedirects(true);
        // DefaultDataSource sends http and https URIs to the HTTP factory and handles local
        // schemes such as file, asset and content itself.
        mediaDataSourceFactory = new DefaultDataSource.Factory(ctx, httpDataSourceFactory);
        TrackSelector trackSelector = new DefaultTrackSelector(ctx);
        LoadControl loadControl = new DefaultLoadControl();
         player = new ExoPlayer.Builder(ctx)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .build();
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                if (videoSize != null && !released.get()) {
                    mVideoW = videoSize.width;
                    mVideoH = videoSize.height;
                    submitEventVideoSizeChanged(mVideoW, mVideoH);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                if (released.get()) {
                    return;
                }
                submitEventRenderedFirstFrame();
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                if (released.get()) {
                    return;
                }
                // On an automatic move to the next item the index advances and wraps past the end,
                // e.g. with 3 items index 2 becomes 0 when the loop restarts; prepared is sent
                // again for the new item.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && mediaSource != null) {
                    int oldIdx = playingIndex;
                    int newIdx = playingIndex + 1;
                    if (mediaSource.size() <= newIdx) {
                        newIdx = 0;
                    }
                    playingIndex = newIdx;
                    submitEventPlayItemChanged(oldIdx, newIdx);
                    submitEventPrepared();
                } else if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    submitEventSeekCompleted();
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // BUFFERING maps to 0 percent and READY to 100; no intermediate percentages are
                // reported.
                if (playbackState == Player.STATE_BUFFERING) {
                    submitEventBuffering(0);
                } else {
                    if (playbackState == Player.STATE_READY) {
                        submitEventBuffering(100);
                        // Only the first READY after a reset sends prepared, so reaching READY
                        // again after rebuffering or seeking does not repeat it.
                        if (!prepared) {
                            prepared = true;
                            submitEventPrepared();
                        }
                    }
                    // With REPEAT_MODE_ALL the player does not reach ENDED, so a looping source
                    // never reports completion.
                    if (playbackState == Player.STATE_ENDED) {
                        submitEventCompleted();
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // A null error is reported with code 1 and extra 0; otherwise the Media3 error
                // code is forwarded as the first argument.
                if (error == null) {
                    submitError(1, 0);
                    return;
                } else {
                    // Errors arriving after release are dropped silently.
                    if (!released.get()) {
                        int code = error.errorCode;
                        submitError(code, 0);
                    }
                }
            }
        });
        // EXACT seeks land on the requested position rather than the nearest sync frame, which can
        // make seeking slower.
        player.setSeekParameters(SeekParameters.EXACT);
    }

    /**
     * Converts each library MediaItem into a Media3 source and joins them in order into one
     * ConcatenatingMediaSource, so the player sees a single playlist.
     */
    private androidx.media3.exoplayer.source.MediaSource buildMediaSource(MediaSource videoSource){
        List<MediaItem> playItems = videoSource.getAll();
        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        for (MediaItem item : playItems) {
            Uri uri = Uri.parse(item.getUrl());
            androidx.media3.common.MediaItem mediaItem = androidx.media3.common.MediaItem.fromUri(uri);
            String scheme = uri.getScheme();
            // RTMP is matched by scheme, case-insensitively, before content type inference, and
            // loads through a progressive source over an RTMP data source.
            if ("rtmp".equalsIgnoreCase(scheme)) {
                RtmpDataSource.Factory dataSourceFactory = new RtmpDataSource.Factory();
                ProgressiveMediaSource rtmpMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);
                concatenatingMediaSource.addMediaSource(rtmpMediaSource);
                continue;
            }
            androidx.media3.exoplayer.source.MediaSource mediaSource = null;
            // The type is inferred from the URI, e.g. an .m3u8 path gives HLS and an rtsp scheme
            // gives RTSP; unrecognised URIs are TYPE_OTHER and play as progressive files.
            int type = Util.inferContentType(uri);
            switch (type) {
                case C.TYPE_HLS:
                    mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                            .createMediaSource(mediaItem);
                    break;
                case C.TYPE_RTSP:
                    mediaSource = new RtspMediaSource.Factory()
                            .createMediaSource(mediaItem);
                    break;
                case C.TYPE_OTHER:
                    mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                            .createMediaSource(mediaItem);
                    break;
                // Other types, such as DASH or SmoothStreaming, are logged and left out of the
                // playlist.
                default:
                    Log.e("ExoMediaPlayer", "Unsupported type " + type + "  -> " + item.getUrl());
                    break;
            }
            if (mediaSource != null) {
                concatenatingMediaSource.addMediaSource(mediaSource);
            }
        }
        return concatenatingMediaSource;
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setWakeMode(screenOn ? C.WAKE_MODE_LOCAL : C.WAKE_MODE_NONE);
    }

    @Override
    public void seekTo(int timeInMillis) {
        player.seekTo(timeInMillis);
    }

    @Override
    public int getCurrentPosition() {
        // Position and duration are narrowed to int; an unknown duration (C.TIME_UNSET, e.g. a
        // live stream) is reported as 0.
        return (int) player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? 0 : (int) duration;
    }

    @Override
    public void setMediaSource(MediaSource videoSource) {
        this.mediaSource = videoSource;
        playingIndex = 0;
        // Replaces the previous playlist; the prepare flags reset the position to the start
        // without resetting player state.
        androidx.media3.exoplayer.source.MediaSource mediaSource = buildMediaSource(videoSource);
        player.prepare(mediaSource, true, false);
        if (videoSource.isLoop()) {
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
        } else {
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        }
    }

    /**
     * Empty because setMediaSource already prepares the player.
     */
    @Override
    public void prepareAsync() {
    }

    @Override
    public void start() {
        player.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        // Stops loading and playback but keeps the media items, so the player can be prepared
        // again.
        player.stop();
        innerPlayerReset();
    }

    @Override
    public void reset() {
        released.set(false);
        // Unlike stop, this also removes all media items, so a new source starts from an empty
        // playlist.
        player.stop();
        player.clearMediaItems();
        innerPlayerReset();
    }

    @Override
    public void setVolume(float left, float right) {
        // Media3 has one volume for both channels, so the louder side is used, e.g. left 0.2 and
        // right 0.8 gives 0.8.
        player.setVolume(Math.max(left,right));
    }

    @Override
    public void release() {
        // The flag is set before releasing so callbacks arriving from this point on skip their
        // events.
        released.set(true);
        player.release();
        innerPlayerReset();
        mediaDataSourceFactory = null;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        // Null detaches the current holder from the player.
        if (sh == null) {
            player.setVideoSurfaceHolder(null);
        } else {
            player.setVideoSurfaceHolder(sh);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (surface == null) {
            player.setVideoSurface(null);
        } else {
            player.setVideoSurface(surface);
        }
    }

    @Override
    public int getVideoWidth() {
        return mVideoW;
    }

    @Override
    public int getVideoHeight() {
        return mVideoH;
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Clears per-source state shared with the listener; stop, reset and release all call it.
     */
    private void innerPlayerReset() {
        mVideoW = mVideoH = 0;
        prepared = false;
    }
}
