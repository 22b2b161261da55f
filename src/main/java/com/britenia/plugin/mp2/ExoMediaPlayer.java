/*
 * Adapts a SimpleExoPlayer to the IMediaPlayer API of BaseMediaPlayer. setPlaySource turns every
 * VideoItem of a VideoSource into one concatenated media source and prepares it, and start, pause,
 * seek and volume calls pass straight to the player. Player events come back through a
 * Player.EventListener and a VideoListener. These update the cached video size and the prepared
 * flag, then call both the inherited tracking hooks and the optional PlayerListener, while
 * playlist moves are counted in playingIndex. stop, reset and release each run their before and
 * after hooks around the player call and clear the cached state through innerPlayerReset.
 */
package com.britenia.plugin.mp2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.britenia.sunday.plugin.base.Log;
import com.britenia.zlzp.libexo.C;
import com.britenia.zlzp.libexo.DefaultLoadControl;
import com.britenia.zlzp.libexo.ExoPlaybackException;
import com.britenia.zlzp.libexo.LoadControl;
import com.britenia.zlzp.libexo.Player;
import com.britenia.zlzp.libexo.SeekParameters;
import com.britenia.zlzp.libexo.SimpleExoPlayer;
import com.britenia.zlzp.libexo.ext.rtmp.RtmpDataSourceFactory;
import com.britenia.zlzp.libexo.source.ConcatenatingMediaSource;
import com.britenia.zlzp.libexo.source.MediaSource;
import com.britenia.zlzp.libexo.source.ProgressiveMediaSource;
import com.britenia.zlzp.libexo.source.hls.HlsMediaSource;
import com.britenia.zlzp.libexo.trackselection.DefaultTrackSelector;
import com.britenia.zlzp.libexo.trackselection.TrackSelector;
import com.britenia.zlzp.libexo.upstream.DataSource;
import com.britenia.zlzp.libexo.upstream.DefaultBandwidthMeter;
import com.britenia.zlzp.libexo.upstream.DefaultDataSourceFactory;
import com.britenia.zlzp.libexo.util.Util;
import com.britenia.zlzp.libexo.video.VideoListener;

import java.io.IOException;
import java.util.List;

class ExoMediaPlayer extends BaseMediaPlayer {
    private final Context ctx;
    private final SimpleExoPlayer player;
    /**
     * The view last given to setDisplay; it keeps the screen on while screen-on is asked for.
     */
    private View display;

    public ExoMediaPlayer(Context context) {
        this(context, null);
    }

    public ExoMediaPlayer(Context context, IPlayerTracker tracker) {
        super(tracker);
        // beforeCreate runs first and afterCreate last, so the span between them covers building
        // the bandwidth meter, data source factory, track selector, load control and player.
        beforeCreate();
        this.ctx = context;

        // The meter is handed to the data source factory as its transfer listener, so loads made
        // through mediaDataSourceFactory feed its bandwidth estimate.
        final DefaultBandwidthMeter bandwidthMeter =
                new DefaultBandwidthMeter.Builder(context).build();
        // Produces DataSource instances through which media data is loaded.
        this.mediaDataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "zlzp videokit/3.0"),
                bandwidthMeter);

        // Produces TrackSelection instances.
        final TrackSelector trackSelector = new DefaultTrackSelector(context);

        // Default buffering thresholds; no custom buffer sizes are set.
        final LoadControl loadControl = new DefaultLoadControl();

        this.player = new SimpleExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector).build();

        // Registered before any source is prepared, so the first STATE_READY and any early error
        // reach the callbacks built in getListener.
        this.player.addListener(getListener());

        // 使用精确 seek，而不是对齐到关键帧
        this.player.setSeekParameters(SeekParameters.EXACT);

        // 输出视频分辨率一些信息
        this.player.addVideoListener(new VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                // The size is cached before anyone is told, so getVideoWidth and getVideoHeight
                // already return the new values inside the callbacks.
                mVideoWidth = width;
                mVideoHeight = height;
                ExoMediaPlayer.this.onVideoSizeChanged(width, height);
                if (_listener != null) {
                    _listener.onVideoSizeChanged(ExoMediaPlayer.this, width, height);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                // The first rendered frame reaches PlayerListener as the platform's
                // MEDIA_INFO_RENDERING_START with extra 0.
                ExoMediaPlayer.this.onFirstFrame();
                if (_listener != null) {
                    _listener.onInfo(ExoMediaPlayer.this, MediaPlayer.MEDIA_INFO_RENDERING_START, 0);
                }
            }
        });

        afterCreate();
    }


    /**
     * Builds the listener for playlist transitions, playback state, errors and seeks; every
     * PlayerListener call is skipped while _listener is null.
     */
    private Player.EventListener getListener() {

        return new Player.EventListener() {

            @Override
            public void onPositionDiscontinuity(int reason) {
                // Only automatic moves from one playlist item to the next are handled; seeks and
                // other discontinuity reasons are ignored.
                if (reason == Player.DISCONTINUITY_REASON_PERIOD_TRANSITION) {
                    // 播放列表，自动切换事件
                    if (videoSource != null) {
                        // Running the creation hooks again restarts them, so timings measured from
                        // beforeCreate begin anew for the new item.
                        beforeCreate();
                        afterCreate();
                        int oldPlayIndex = playingIndex;
                        // The index wraps after the last item: with three items, index 2 becomes
                        // 3, which is not below size 3, so it goes back to 0.
                        playingIndex += 1;
                        if (videoSource.size() <= playingIndex) {
                            playingIndex = 0;
                        }
                        onSetUrl(videoSource.getUrl(playingIndex));
                        if (_listener != null) {
                            _listener.onPlayItemChanged(ExoMediaPlayer.this, oldPlayIndex, playingIndex);
                        }
                        // The new item is reported as prepared without another prepare call,
                        // because the single concatenated source stays prepared across items.
                        onPrepared();
                        if (_listener != null) {
                            _listener.onPrepared(ExoMediaPlayer.this);
                        }
                    }
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Buffering reports 0 percent, ready reports 100, ended reports completion, and
                // idle reports nothing.
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        onBuffering();

                        if (_listener != null) {
                            _listener.onBufferingUpdate(ExoMediaPlayer.this, 0);
                        }
                        break;
                    case Player.STATE_ENDED:
                        if (_listener != null) {
                            _listener.onCompletion(ExoMediaPlayer.this);
                        }
                        break;
                    case Player.STATE_IDLE:
                        break;
                    case Player.STATE_READY:

                        if (_listener != null) {
                            _listener.onBufferingUpdate(ExoMediaPlayer.this, 100);
                        }
                        // prepared makes onPrepared fire once per prepared source, so later READY
                        // states after buffering or seeking only send the 100 percent update. If
                        // no listener is set at that moment, prepared stays false and the next
                        // READY with a listener fires it.
                        if (_listener != null && !prepared) {
                            prepared = true;
                            onPrepared();
                            _listener.onPrepared(ExoMediaPlayer.this);
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (_listener != null) {
                    // what becomes the failing renderer index (C.INDEX_UNSET when the error is not
                    // from a renderer) and extra the exception type, such as a source or renderer
                    // error.
                    int what = 0;
                    int extra = 0;
                    if (error instanceof ExoPlaybackException) {
                        ExoPlaybackException err = (ExoPlaybackException) error;
                        what = err.rendererIndex;
                        extra = err.type;
                    }
                    _listener.onError(ExoMediaPlayer.this, what, extra);

                    // The inherited onError runs only when a listener is set, and after the
                    // listener has been told.
                    onError(what, extra);
                }
            }

            @Override
            public void onSeekProcessed() {
                if (_listener != null) {
                    _listener.onSeekComplete(ExoMediaPlayer.this);
                }
            }
        };
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Player API
    //
    // ////////////////////////////////////////////////////////////////////////////////////////
    private DefaultDataSourceFactory mediaDataSourceFactory;
    /**
     * Null until setPlayerListener is called; every callback checks it.
     */
    private PlayerListener _listener;
    /**
     * Last size from onVideoSizeChanged; 0 before that and after stop, reset or release.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Set at the first READY with a listener present, cleared by innerPlayerReset.
     */
    private boolean prepared;

    private VideoSource videoSource;            // 播放源信息
    /**
     * Set to 0 by setPlaySource and advanced by one on each period transition.
     */
    private int playingIndex;                   // 正在播放源的playlist index


    /**
     * Builds one child source per VideoItem in list order. rtmp URLs go through the RTMP data
     * source factory, and other URLs are typed by Util.inferContentType, giving an HlsMediaSource
     * for HLS and a progressive source over mediaDataSourceFactory for TYPE_OTHER. Any other type,
     * such as DASH or SmoothStreaming, is logged and left out, so the result can hold fewer items
     * than the VideoSource; an empty list yields an empty concatenation.
     */
    private MediaSource buildMediaSource(VideoSource videoSource) {
        final List<VideoItem> playItems = videoSource.getAll();
        final ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        for (VideoItem item : playItems) {
            final Uri uri = Uri.parse(item.getUrl());
            String scheme = uri.getScheme();
            // Calling equalsIgnoreCase on the literal also covers a URI with no scheme, which
            // gives false.
            if ("rtmp".equalsIgnoreCase(scheme)) {
                final DataSource.Factory dataSourceFactory = new RtmpDataSourceFactory();
                MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                concatenatingMediaSource.addMediaSource(mediaSource);
            } else {
                int type = Util.inferContentType(uri);
                switch (type) {
                    case C.TYPE_OTHER:
                        MediaSource otherSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
                        concatenatingMediaSource.addMediaSource(otherSource);
                        break;
                    case C.TYPE_HLS:
                        MediaSource hlsSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
                        concatenatingMediaSource.addMediaSource(hlsSource);
                        break;
                    default:
                        Log.e("ExoMediaPlayer", "Unsupported type " + type + "  -> " + item.getUrl());
                        break;
                }
            }
        }

        return concatenatingMediaSource;
    }

    @Override
    public void pause() {
        // Keeps the position and buffered media; start resumes by setting play-when-ready again.
        player.setPlayWhenReady(false);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // The wake-lock setting applies even with no display; the view flag only reaches a view
        // already set, and a view given to setDisplay later does not receive it.
        player.setHandleWakeLock(screenOn);
        if (display != null) {
            display.setKeepScreenOn(screenOn);
        }
    }

    @Override
    public void seekTo(int timeInMillis) {
        // The position is taken within the current playlist item.
        player.seekTo(timeInMillis);
    }

    @Override
    public int getCurrentPosition() {
        // An int holds up to 2,147,483,647 ms, about 24.8 days of position.
        return (int) player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // The player returns C.TIME_UNSET while the duration is unknown; that is reported as -1,
        // as the platform MediaPlayer does.
        final long duration = player.getDuration();
        return duration == C.TIME_UNSET ? -1 : (int) duration;
    }

    @Override
    public void setPlaySource(VideoSource videoSource) throws IOException {
        // playingIndex restarts at 0 because prepare below resets the position to the first item.
        this.videoSource = videoSource;
        this.playingIndex = 0;
        videoSource.freeze();

        final MediaSource mediaSource = this.buildMediaSource(videoSource);
        // resetPosition true starts at the beginning of the first item; resetState false keeps the
        // player's other state.
        player.prepare(mediaSource, true, false);
        // REPEAT_MODE_ALL loops the whole concatenation, so the period-transition handler also
        // sees the wrap back to the first item.
        if (videoSource.isLoop()) {
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
        } else {
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        }
        // onSetUrl receives the string form of the whole source, not the URL of one item.
        onSetUrl(videoSource.toString());
    }

    @Override
    public void prepareAsync() {

    }

    @Override
    public void start() {
        player.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        beforeStop();
        // stop without reset keeps the media source; reset passes true so the source and playlist
        // position are cleared as well.
        player.stop();
        innerPlayerReset();
        afterStop();
    }

    @Override
    public void reset() {
        beforeReset();
        player.stop(true);
        innerPlayerReset();
        afterReset();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // 播放器只支持单一音量，取左右声道中较大的值
        player.setVolume(Math.max(leftVolume, rightVolume));
    }

    @Override
    public void release() {
        beforeRelease();
        // The factory is dropped after release, so this instance cannot be given a new source once
        // released.
        player.release();
        innerPlayerReset();
        afterRelease();
        mediaDataSourceFactory = null;
    }

    @Override
    public void setPlayerListener(PlayerListener playerListener) {
        _listener = playerListener;
    }

    @Override
    public void setDisplay(SurfaceView surfaceView) {
        // display is stored even when null, and setScreenOnWhilePlaying then touches no view.
        display = surfaceView;
        if (surfaceView == null) {
            player.setVideoSurfaceHolder(null);
        } else {
            player.setVideoSurfaceHolder(surfaceView.getHolder());
        }
    }

    @Override
    public void setDisplay(TextureView textureView) {
        display = textureView;
        if (textureView == null) {
            player.setVideoSurface(null);
        } else {
            // getSurfaceTexture returns null until the TextureView's texture is available, so the
            // view must be ready before this call.
            player.setVideoSurface(new Surface(textureView.getSurfaceTexture()));
        }
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public boolean isPlaying() {
        // True only while the player is ready with play-when-ready set and nothing suppressing
        // playback.
        return player.isPlaying();
    }


    /**
     * Clears the cached size and the prepared flag, so the next source reports onPrepared again
     * and the size getters return 0 until a new size arrives.
     */
    private void innerPlayerReset() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        prepared = false;
    }
}
