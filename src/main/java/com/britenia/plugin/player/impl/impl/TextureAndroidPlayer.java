/*
 * Wraps an Android MediaPlayer that draws into a TextureView and tracks its lifecycle in one bit
 * mask, _playerState, which every public call and player callback reads and updates. init adds the
 * view and creates the MediaPlayer. open sets the data source but holds back prepareAsync until
 * the texture surface is available; then _onInitialized clears PS_UNINITIALIZED and starts
 * preparing. play, pause and seekTo record intent as bits even before preparation, and _onPrepared
 * and _onSeekComplete act on that intent once the player can. A static weak reference links each
 * new instance to the one built before it, so a single-player instance can release its
 * predecessor's MediaPlayer.
 */
package com.britenia.plugin.player.impl.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.player.impl.MediaPlayerBase;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class TextureAndroidPlayer extends MediaPlayerBase {

    /**
     * Compared with the what code in _onInfo to report the first rendered frame together with the
     * video size.
     */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    private static final String TAG = TextureAndroidPlayer.class.getSimpleName();

    /**
     * The most recently constructed instance, held weakly so it can still be collected; each
     * constructor copies it into _previousPlayer before replacing it.
     */
    private static WeakReference<TextureAndroidPlayer> _currentPlayer;
    private Context _ctx;

    /**
     * The current MediaPlayer. Every callback compares against it, so events from a replaced or
     * released player are ignored. _createMediaPlayer replaces it, and _disposePlayer and destroy
     * set it to null.
     */
    private MediaPlayer _mp;


    private boolean _singlePlayer = false;
    private boolean _disposablePlayer = false;

    private TextureView _surface;

    /**
     * While true, dispatchDraw keeps posting an invalidate 20 ms ahead, so the view redraws
     * continuously.
     */
    private boolean _refreshSurface = false;

    /**
     * Surface wrapping the latest SurfaceTexture, kept so that a MediaPlayer created later is
     * attached to it; it is null after the texture is destroyed.
     */
    private Surface _surfaceHolder;
    private ViewGroup _parent;

    private String _url;
    /**
     * Holds the last requested seek position or the last position read, in milliseconds;
     * getCurrentPosition returns it while buffering or seeking.
     */
    private long _seekTarget;

    private MediaPlayerEvents _listener;

    /**
     * 播放状态位:
     * 1 请求播放, 2 准备中, 4 缓冲中, 8 跳转中, 16 跳转完成后需再次跳转,
     * 2048 出错, 4096 已停止, 8192 已准备好可播放, 16384 播放器已被释放,
     * 32768 等待界面初始化, 65536 等待界面恢复, 131072 需要重新创建MediaPlayer
     **/
    int _playerState = PS_UNINITIALIZED;

    private WeakReference<TextureAndroidPlayer> _previousPlayer;
    /**
     * Clears the remove bits before setting the add bits, so a bit named in both ends up set.
     * Example: with PLAYING|PREPARING, _changeState(PS_PREPARING, PS_PREPARED) leaves
     * PLAYING|PREPARED.
     */
    private void _changeState(int remove, int add)
    {
        _playerState &= ~remove;
        _playerState |= add;
    }
    /**
     * True only if every bit of state is set, so two ORed flags ask for both of them.
     */
    private boolean _hasState(int state)
    {
        return (_playerState & state) == state;
    }
    /**
     * True if at least one bit of state is set.
     */
    private boolean _hasAnyState(int state)
    {
        return (_playerState & state) != 0;
    }
    /**
     * 为TexturePlayer构建构造器
     * singPlayer 指定当前播放器是否单独播放，如果为true, 创建MediaPlayer时释放上一个播放器的MediaPlayer
     * disposablePlayer 指定停止或重新打开时是否释放当前MediaPlayer
     **/
    public TextureAndroidPlayer(boolean singlePlayer, boolean disposablePlayer)
    {
        _singlePlayer = singlePlayer;
        _disposablePlayer = disposablePlayer;
        // The order matters: _previousPlayer must read the static field before it is overwritten
        // with this instance.
        _previousPlayer = _currentPlayer;
        _currentPlayer = new WeakReference<>(this);
    }
    public TextureAndroidPlayer(boolean singlePlayer)
    {
        this(singlePlayer,false);
    }
    public TextureAndroidPlayer()
    {
        this(false);
    }

    /**
     * 创建TexturePlayer的视图
     * parent 表示当前播放引擎的parent，内部会将生成的控件添加至parent内
     **/
    @Override
    public View init(Context ctx, ViewGroup parent) {
        Log.i(PLAYERTAG,">>>>>>>>>>>>>>>init");
        _ctx = ctx;
        this._parent = parent;
        // The override posts another invalidate at each draw while _refreshSurface is true, giving
        // a redraw loop that ends once refreshSurface(false) is called.
        _surface = new TextureView(ctx){
            @Override
            protected void dispatchDraw(Canvas canvas) {
                if(_refreshSurface==true)
                    _surface.postInvalidateDelayed(20);
                super.dispatchDraw(canvas);
            }
        };
        // The player is created before the texture listener is set and the view added, so the
        // surface callbacks find _mp already set.
        _createMediaPlayer();

        _surface.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Each available or resized texture is wrapped in a new Surface and passed to
                // _onInitialized. The first call leaves the uninitialized state; later calls count
                // as a restore.
                _onInitialized(new Surface(surface));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log.i(PLAYERTAG, String.format(">>>>>>>>>>>>>>>init->surfaceChanged,,width=%d,height=%d", width, height));
                _onInitialized(new Surface(surface));
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>init->surfaceDestroyed");
                _onSurfaceDestroyed();
                // Returning true means the view releases the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        // Adding the view to the parent lets it attach, and only then can
        // onSurfaceTextureAvailable arrive.
        _parent.addView(_surface);
        return _surface;
    }

    @Override
    public void refreshSurface(boolean _refreshSurface){
        Log.i(TAG, ">>>>>>>>>>>>>>>SurfaceView refresh");
        // Passing true starts the redraw loop in dispatchDraw, and the invalidate posted here sets
        // it going.
        this._refreshSurface = _refreshSurface;
        if(_surface != null) {
            _surface.postInvalidateDelayed(20);
        }
    }

    private void _createMediaPlayer()
    {
        Log.i(PLAYERTAG,">>>>>>>>>>>>>>>_createMediaPlayer");
        // With _singlePlayer set, the instance constructed just before this one has its
        // MediaPlayer disposed. It is marked PS_RELEASED|PS_REBUILD, so its next open() builds a
        // new player.
        if(_singlePlayer==true) {
            if (_previousPlayer != null) {
                TextureAndroidPlayer prevPlayer = _previousPlayer.get();
                if (prevPlayer != null)
                    prevPlayer._disposePlayer();
            }
        }
        MediaPlayer mp = new MediaPlayer();

        mp.setScreenOnWhilePlaying(true);


        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i(PLAYERTAG,">>>>>>>>>>>>>>>_createMediaPlayer->onPrepared");
                // The listeners drop events from any MediaPlayer other than the current _mp, such
                // as one already replaced.
                if(_mp!=mp)
                    return;
                _onPrepared(mp);
            }
        });

        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Log.i(PLAYERTAG,">>>>>>>>>>>>>>>_createMediaPlayer->onSeekComplete");
                if(_mp!=mp)
                    return;
                _onSeekComplete(mp);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i(PLAYERTAG,">>>>>>>>>>>>>>>_createMediaPlayer->onCompletion");

                if(_mp!=mp)
                    return;
                _onCompletion(mp);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i(PLAYERTAG,String.format(">>>>>>>>>>>>>>>_createMediaPlayer->onError,what=%d,extra=%d",what,extra));
                // For a stale player the error is reported as handled by returning true, so
                // MediaPlayer does not go on to call onCompletion.
                if(_mp!=mp)
                    return true;
                return _onError(mp,what,extra);
            }
        });

        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.i(PLAYERTAG,String.format(">>>>>>>>>>>>>>>_createMediaPlayer->onInfo,what=%d,extra=%d",what,extra));
                if(_mp!=mp)
                    return true;
                return _onInfo(mp,what,extra);
            }
        });
        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int mVideoWidth, int mVideoHeight) {
                Log.i(PLAYERTAG,String.format(">>>>>>>>>>>>>>>_createMediaPlayer->onVideoSizeChanged,mVideoWidth=%d,mVideoHeight=%d",mVideoWidth,mVideoHeight));
                if(_mp!=mp)
                    return;
                _onVideoSizeChanged(mp, mVideoWidth, mVideoHeight);
            }
        });

        // The new player is stored before the old one is released. It is attached to the existing
        // surface, if there is one, so a player rebuilt after the texture exists renders straight
        // away.
        MediaPlayer oldMediaPlayer = _mp;
        _mp = mp;
        if(oldMediaPlayer!=null)
            oldMediaPlayer.release();
        if(_surfaceHolder!=null)
            mp.setSurface(_surfaceHolder);

    }
    private void _disposePlayer()
    {
        Log.i(PLAYERTAG,">>>>>>>>>>>>>>>_disposePlayer");
        // _mp is cleared first, so late callbacks from the released player fail the identity
        // check.
        MediaPlayer mp = _mp;
        _mp = null;
        if(mp!=null)
        {

            mp.setOnErrorListener(null);
            mp.setOnBufferingUpdateListener(null);
            mp.setOnSeekCompleteListener(null);
            mp.setOnCompletionListener(null);
            mp.setOnPreparedListener(null);
            mp.setOnInfoListener(null);
            mp.setDisplay(null);
            // Drops the playback bits and marks the instance released and in need of a rebuild;
            // open() checks these bits to create a fresh MediaPlayer.
            _changeState(PS_PLAYING | PS_PREPARING | PS_ERROR | PS_STOPPED | PS_PREPARED, PS_RELEASED | PS_REBUILD);
            mp.release();
        }

    }

    private boolean _onInfo(MediaPlayer mp, int what, int extra){
        // Info events are ignored unless a prepared source is active.
        if(isMediaStopped())
            return false;
        MediaPlayerEvents listener = this._listener;
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // Buffering start and end are reported only when the bit changes, so repeated events
            // give one callback each, with 0 at the start and 100 at the end.
            if (!_hasState(PS_BUFFERING)) {
                _changeState(0,PS_BUFFERING);
                if (listener != null) {
                    listener.onBuffering(this, true, 0);
                }
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (_hasState(PS_BUFFERING)) {
                _changeState(PS_BUFFERING,0);
                if (listener != null) {
                    listener.onBuffering(this, false, 100);
                }
            }
        }


        // The first rendered frame is also reported with the MediaPlayer's current video size.
        if (what == MEDIA_INFO_VIDEO_RENDERING_START) {
            Log.d("playVideo", "video first frame");
            if(listener!=null)
                listener.onFirstFrame(this);
            if(listener!=null)
                listener.onVideoSizeChanged(this,mp.getVideoWidth(),mp.getVideoHeight());
        }
        // Returns false, so the info counts as not handled.
        return false;
    }

    private boolean _onError(MediaPlayer mp,int what, int extra)
    {
        // Also reached with what -1 and extra -10000 when prepareAsync throws
        // IllegalStateException.
        _changeState(0,PS_ERROR);
        // After the media server died the player must be rebuilt, so the next open() creates a new
        // MediaPlayer.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED){
            _changeState(0,PS_REBUILD);
        }
        MediaPlayerEvents listener = this._listener;
        // The listener's answer is passed back to MediaPlayer; without a listener the error counts
        // as handled.
        if(listener!=null)
            return listener.onError(this,what,String.valueOf(extra));

        return true;
    }
    private void _onCompletion(MediaPlayer mp)
    {
        if(isMediaStopped())
            return;
        MediaPlayerEvents listener = this._listener;
        if(listener!=null)
            listener.onComplete(this);
    }
    private void _onSeekComplete(MediaPlayer mp)
    {
        // A seek requested while another was running is chained here: the pending target is
        // sought, and the listener hears nothing until that second seek completes.
        if(_hasAnyState(PS_SEEK_AGAIN))
        {
            _changeState(PS_SEEK_AGAIN,0);
            this._mp.seekTo((int) this._seekTarget);
            return;
        }
        _changeState(PS_SEEKING,0);
        // Playback resumes after the seek only if play() was requested and stop() has not been
        // called since.
        if(!_hasState(PS_STOPPED) && _hasState(PS_PLAYING))this._mp.start();

        if(isMediaStopped())
            return;
        MediaPlayerEvents listener = this._listener;
        if(listener!=null)
            listener.onSeekComplete(this, getCurrentPosition());
    }
    private boolean isMediaStopped()
    {
        // Counts as stopped when the source is not prepared, or when it is stopped, released or
        // still waiting for the view.
        return !_hasState(PS_PREPARED) || _hasAnyState(PS_STOPPED | PS_RELEASED | PS_UNINITIALIZED);
    }
    private void _onPrepared(MediaPlayer mp)
    {
        // PREPARING becomes PREPARED, then the recorded intent is applied. A pending seek takes
        // priority, and playback then starts in _onSeekComplete; otherwise a pending play starts
        // now.
        _changeState(PS_PREPARING, PS_PREPARED);

        if(!_hasState(PS_STOPPED))
        {
            if(_hasState(PS_SEEKING))
                this._mp.seekTo((int) this._seekTarget);
            else if(_hasState(PS_PLAYING))
                this._mp.start();
        }
        TextureView surface = _surface ;
        if ( surface != null ) {
            // Asks the view to lay out again now that the video is ready.
            surface.requestLayout();
        }

        MediaPlayerEvents listener = this._listener;
        if(listener!=null)
            listener.onPrepared(this);
    }
    private void _onInitialized(Surface holder)
    {
        _surfaceHolder = holder;
        MediaPlayer mp = _mp;
        if(mp!=null && holder != null) mp.setSurface(holder);
        // Only the first surface call, while PS_UNINITIALIZED is set, may start preparation; later
        // calls go to _onSurfaceRestored.
        if(!_hasState(PS_UNINITIALIZED))
        {
            _onSurfaceRestored();
            return;
        }
        _changeState(PS_UNINITIALIZED,0);
        // open() sets PREPARING but skips prepareAsync while the view is uninitialized, so that
        // preparation happens here.
        if(_hasState(PS_PREPARING))
        {
            try {
                this._mp.prepareAsync();
            } catch (IllegalStateException e) {
                _onError(_mp, -1, -10000);
            }
        }
    }
    private void _onSurfaceRestored()
    {
        // There is nothing to resume unless _onSurfaceDestroyed marked the surface as lost.
        if(!_hasState(PS_SURFACE_LOST))
            return;
        _changeState(PS_SURFACE_LOST,0);
        // A new surface does not restart playback in error or stopped.
        boolean isStopped = _hasAnyState(PS_ERROR | PS_STOPPED);
        // A player in error or stopped stays idle even when a new surface arrives.
        if(isStopped)return;
        if(_hasState(PS_PLAYING))
            this._mp.start();
    }
    private void _onSurfaceDestroyed()
    {
        _surfaceHolder = null;
        MediaPlayer mp = _mp;
        if (mp == null)
            return;
        mp.setDisplay(null);
        // Before the first surface nothing can be playing, so the lost flag is not set.
        if (_hasState(PS_UNINITIALIZED)) return;

        // Pauses only a prepared player that is not in error, stopped or waiting for the view;
        // the surface-lost flag makes _onSurfaceRestored resume it.
        if(_hasState(PS_PREPARED) && !_hasAnyState(PS_ERROR | PS_STOPPED | PS_UNINITIALIZED) )mp.pause();
        _changeState(0,PS_SURFACE_LOST);
    }
    @Override
    public long getDuration() {
        // Duration and position are read only once the source is prepared; before that both report
        // 0.
        if(_hasState(PS_PREPARED))
            return _mp.getDuration();
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        if(_hasState(PS_PREPARED))
        {
            // While buffering or seeking the position reported is the last
            // known target, so progress does not jump back.
            if(_hasAnyState(PS_BUFFERING | PS_SEEKING))
                return this._seekTarget;
            int pos = _mp.getCurrentPosition();
            // A position at or past the duration returns the stored value instead. Example: with
            // _seekTarget at 5000 and the player reporting its full duration, 5000 is returned.
            if(pos>=_mp.getDuration())
                return this._seekTarget;
            // Otherwise the position is stored in _seekTarget and returned.
            return this._seekTarget =pos;
        }
        return 0;
    }

    @Override
    public boolean seekTo(long pos) {
        Log.i(PLAYERTAG,">>>>>>>>>>>>>>>seekTo pos="+pos);
        // 已准备好且正在跳转时，记下目标，等当前跳转完成后再跳
        if(_hasState(PS_SEEKING | PS_PREPARED))
        {
            this._seekTarget = pos;
            _changeState(0,PS_SEEK_AGAIN);
            return true;
        }
        // Marks a seek. Before preparation only the target is stored, and _onPrepared performs the
        // seek.
        _changeState(0,PS_SEEKING);
        this._seekTarget = pos;
        if(_hasState(PS_PREPARED))
            this._mp.seekTo((int) pos);
        return true;
    }

    @Override
    public boolean stop() {
        Log.i(PLAYERTAG,">>>>>>>>>>>>>>>stop");
        // A disposable player releases its MediaPlayer instead of resetting it, and open()
        // rebuilds one later.
        if(_disposablePlayer==true && _hasAnyState(PS_PREPARING | PS_ERROR | PS_PREPARED))
        {
            _disposePlayer();
            return true;
        }
        MediaPlayer mp = _mp;
        if(mp==null)
            return false;
        // If a rebuild is pending, every bit except released and rebuild is cleared. Otherwise
        // every bit is cleared, PS_STOPPED is set and the MediaPlayer is reset.
        if(_hasAnyState(PS_RELEASED | PS_REBUILD))
            _changeState(_playerState&(~(PS_RELEASED | PS_REBUILD)), 0);
        else
        {
            _changeState(_playerState, PS_STOPPED);
            mp.reset();
        }
        return true;
    }

    @Override
    public boolean pause() {
        Log.i(PLAYERTAG,">>>>>>>>>>>>>>>pause");
        // PLAYING is cleared even before preparation, so _onPrepared will not start playback.
        _changeState(PS_PLAYING,0);
        if(_hasState(PS_PREPARED))
            this._mp.pause();
        return true;
    }

    @Override
    public boolean play() {
        Log.i(PLAYERTAG,">>>>>>>>>>>>>>>play");
        // Clearing STOPPED and setting PLAYING records intent; an unprepared player starts later
        // in _onPrepared or _onSeekComplete.
        _changeState(PS_STOPPED,PS_PLAYING);
        if(_hasState(PS_PREPARED))
            this._mp.start();
        return true;
    }

    @Override
    public boolean open(String url) {
        // A seek still running on a prepared source is dropped; one asked for before a source was
        // prepared is kept for the new one.
        if(_hasState(PS_PREPARED))
            _changeState(PS_SEEKING | PS_SEEK_AGAIN,0);
        if(_disposablePlayer==true && _hasAnyState(PS_PREPARING | PS_ERROR | PS_PREPARED))
            _disposePlayer();
        // After a release or a server-died error, all source state is cleared and a new
        // MediaPlayer is built before the data source is set.
        if(_hasAnyState(PS_RELEASED | PS_REBUILD))
        {
            _changeState(PS_PREPARING | PS_ERROR | PS_STOPPED | PS_PREPARED | PS_RELEASED | PS_REBUILD, 0);
            _createMediaPlayer();
        }
        MediaPlayer mp = _mp;
        if(mp==null)
            return false;
        try {
            _url = url;
            Log.d(TAG, "playUrl = " + _url);
            Log.i(PLAYERTAG,">>>>>>>>>>>>>>>open _url=" + _url );
            // A player that already has a source is reset first, because setDataSource is allowed
            // only on an idle player.
            if(_hasAnyState(PS_PREPARING | PS_PREPARED))
                mp.reset();

            mp.setDataSource(_ctx,  Uri.parse(_url));
            // Drops prepared, buffering and error from the previous source and marks it as preparing.
            _changeState(PS_BUFFERING | PS_ERROR | PS_PREPARED,PS_PREPARING);

            // While the view is uninitialized, preparation waits for _onInitialized.
            if (!_hasState(PS_UNINITIALIZED)) {
                try {
                    mp.prepareAsync();
                } catch (IllegalStateException e) {
                    _onError(_mp, -1, -10000);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG,e.getMessage());
            Log.e(PLAYERTAG,">>>>>>>>>>>>>>>"+e);
            return false;
        }

    }

    @Override
    public void destroy() {
        Log.i(PLAYERTAG,">>>>>>>>>>>>>>>destroy");
        // Leaves only PS_UNINITIALIZED set, so later callbacks see a stopped player and isPlaying
        // returns false.
        _changeState(_playerState,PS_UNINITIALIZED);
        MediaPlayer mp = _mp;
        _mp = null;
        if(mp!=null)
        {
            // A playing player is reset before it is released.
            if(mp.isPlaying())mp.reset();
            mp.setDisplay(null);
            mp.release();
        }

        TextureView surface = _surface;
        _surface = null;
        if(surface!=null) {
            // The view is detached from its parent and the parent reference dropped.
            _parent.removeView(surface);
            _parent = null;
        }
    }

    @Override
    public void updateProgress() {
        MediaPlayer player = _mp;
        MediaPlayerEvents listener = this._listener;
        if(player==null || listener==null)
            return;
        // No progress is sent while seeking, stopped, released or waiting for the view.
        if(_hasAnyState(PS_SEEKING | PS_STOPPED | PS_RELEASED | PS_UNINITIALIZED))
            return;
        // Progress is sent only when play was requested and the source is prepared.
        if(!_hasState(PS_PLAYING | PS_PREPARED))
            return;
        listener.onProgress(this, this.getCurrentPosition());
    }

    @Override
    public void setEventListener(MediaPlayerEvents listener) {
        this._listener = listener;
    }

    @Override
    public boolean isPlaying() {
        // Needs a MediaPlayer, PLAYING and PREPARED, and none of stopped, released or
        // uninitialized.
        return _mp!=null && (_hasState(PS_PLAYING | PS_PREPARED) && !_hasAnyState(PS_STOPPED | PS_RELEASED | PS_UNINITIALIZED));
    }

    @Override
    public Bitmap getBitmap() {
        return _surface.getBitmap();
    }

    @Override
    public void setLooping(boolean looping) {
    }

    private void _onVideoSizeChanged(MediaPlayer mp, int mVideoWidth, int mVideoHeight){
        if(_listener != null){
            _listener.onVideoSizeChanged(this, mVideoWidth, mVideoHeight);
        }
    }

    @Override
    public void setMuted(boolean mute) {
        if(_mp != null) {
            // Muting sets both channels to volume 0; unmuting restores full volume 1.
            if(mute)_mp.setVolume(0, 0);
            else _mp.setVolume(1, 1);
        }
    }
}
