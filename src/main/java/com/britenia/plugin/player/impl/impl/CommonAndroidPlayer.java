/*
 * Wraps an Android MediaPlayer behind the MediaPlayerBase interface, drives it from a SurfaceView,
 * and tracks its lifecycle in one int bit mask, _playerState. Public calls such as open, play,
 * pause, seekTo and stop mostly set or clear flags, and they touch the engine only when its state
 * allows it. The MediaPlayer and SurfaceHolder callbacks then finish the deferred work: preparing
 * once a surface exists, starting after prepare, or issuing a queued seek after the previous one
 * completes. Every MediaPlayer callback first drops events from an engine that is no longer _mp.
 * Errors, slow starts, long buffering, black screens and early stops are sent to LoggingHelper
 * with numeric codes and the current URL.
 */
package com.britenia.plugin.player.impl.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.player.impl.MediaPlayerBase;
import com.britenia.plugin.player.mp.ReusableMediaPlayer;
import com.britenia.plugin.player.mp.ViewHolder;
import com.britenia.plugin.utils.LoggingHelper;
import com.britenia.plugin.utils.Traces;
import com.britenia.zlzp.debug.Logger;

import java.lang.ref.WeakReference;

/**
 * Instances are chained through a static weak reference to the most recently constructed player,
 * which lets a single-player instance release the engine of the one built before it.
 */
public class CommonAndroidPlayer extends MediaPlayerBase {
    //region Private Fields - 私有字段列表
    private static final String TAG = CommonAndroidPlayer.class.getSimpleName();//当前类唯一标识TAG
    private static final String PRE = "CPlayer";//日志前缀
    //首帧耗时超过此值（毫秒）时上报初始加载过慢
    public static final int VIDEO_FIRST_FRAME_SLOW_TRIGGER_TIME = 2000;
    //最近创建的播放器对象
    private static WeakReference<CommonAndroidPlayer> _currentPlayer;

    //播放器状态位（位掩码）
    private static final int STATE_NORMAL = 0;
    /**
     * Each flag is a distinct power of two, so any mix can share _playerState. STATE_NORMAL is
     * zero, so _changeState(STATE_NORMAL, x) only adds x and _changeState(x, STATE_NORMAL) only
     * removes it.
     */
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_BUFFERING = 4;
    /**
     * Set from a seek request until its completion, including a request made before prepare. While
     * it is set, getCurrentPosition reports _seekTarget instead of the engine position.
     */
    private static final int STATE_PENDING_SEEK = 8;
    /**
     * Only seekTo sets this, and only when PREPARED and PENDING_SEEK are both present.
     * _onSeekComplete clears it and seeks again to the newest target.
     */
    private static final int STATE_SEEKING = 16;//上一次seek未完成时又有新的seek目标
    private static final int STATE_ERROR = 2048;
    private static final int STATE_STOPPED = 4096;
    private static final int STATE_PREPARED = 8192;
    private static final int STATE_DISPOSED = 16384;
    /**
     * Present from construction until _onInitialized first gets a surface, and restored by
     * destroy(). While it is set, open() leaves prepareAsync to _onInitialized.
     * _onSurfaceDestroyed does not set it; it sets STATE_SURFACE_RESTORE instead.
     */
    private static final int STATE_SURFACE_DESTROYED = 32768;
    /**
     * Marks that a surface loss paused a prepared engine, so the next surface callback can resume
     * it in _onSurfaceRestored.
     */
    private static final int STATE_SURFACE_RESTORE = 65536;
    /**
     * Added by _disposePlayer and by a server-died error. open() treats it like STATE_DISPOSED and
     * builds a new engine.
     */
    private static final int STATE_MEDIASERVER_DIED = 131072;

    private Context _ctx; //应用程序上下文
    private ViewGroup _parent;//播放器容器控件
    private ViewHolder.MySurfaceView _surface;//播放器渲染视图
    private MediaPlayerBase.MediaPlayerEvents _listener;//播放器事件监听
    private MediaPlayer _mp; //播放器引擎


    private SurfaceHolder.Callback _surfaceHolderCallback;
    private SurfaceHolder _surfaceHolder;
    /**
     * Stays zero until the first buffering-start info event, and _onInfo skips the slow-buffering
     * report while it is zero.
     */
    private long mBufferingStart;//渲染开始时间（缓冲开始时间）
    private boolean _singlePlayer = false;//单一播放器：一个占位的view和url对应一个播放器实例
    private boolean _disposablePlayer = false;//一次性播放器：播放一次就被销毁了，播放器对象不能再使用
    /**
     * Holds the requested seek position in ms. After getCurrentPosition runs it also holds the
     * last engine position read, so it serves as the reported position while buffering or seeking.
     */
    private long _seekTarget;//快进快退的位置
    private String _url;//正在播放的媒体文件地址
    /**
     * Changes only when an engine exists, and _createMediaPlayer reapplies it to every new engine.
     */
    private float volume = 1.0f;//当前音量
    /**
     * Because the state starts with SURFACE_DESTROYED, an open() before the surface exists sets
     * PREPARING but defers prepareAsync to the first surface callback.
     */
    private int _playerState = STATE_SURFACE_DESTROYED; //使用位掩码的组合状态，即每个状态均分配一个bit中的一个值，以便在一个int中保存多个bool值
    //当前播放器是否播放到媒体文件片尾了
    private boolean playerIsCompleted = false;

    /**
     * 视频播放器创建的时间（用于监测开始播放前的耗时）
     */
    private long mPlayerCreateTime = 0;
    /**
     * 结束播放的时间（用于监测结束前的耗时）
     */
    private long mPlayerStopTime = 0;
    /**
     * Cleared when prepare completes and set on the first rendering-start info event. The delayed
     * black-screen check reads it.
     */
    private boolean hasFirstFrame = false;

    /**
     * detectBlackScreen posts this on _parent after prepare; stop and destroy remove it.
     */
    private Runnable doReportBlackScreenRun = new Runnable() {
        @Override
        public void run() {
            //首帧未出现且仍在播放时上报黑屏
            if (!hasFirstFrame && isPlaying()) {
                reportError("1004", "", "播放器画面黑屏？");
            }
        }
    };


    /**
     * Expects parent to be the ViewHolder.MySurfaceView itself, because the cast below fails for
     * any other ViewGroup. The engine is created before the holder callback is registered, so any
     * surface event already finds _mp set.
     */
    @Override
    public View init(Context ctx, ViewGroup parent) {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>init");
        _ctx = ctx;
        _surface = (ViewHolder.MySurfaceView) parent;
        //不置顶在父窗口
        _surface.setZOrderOnTop(false);
        //SurfaceView置于媒体覆盖层
        _surface.setZOrderMediaOverlay(true);
        //创建MediaPlayer对象
        _createMediaPlayer();

        //监听SurfaceV持有者回调事件，即SurfaceV的三个事件生命周期对等的三个回调函数
        _surfaceHolderCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>init->surfaceCreated");
                Traces.out(PRE, String.format("surfaceCreated %s ms", Traces.getTimeDiffInMillis(mPlayerCreateTime)));
                // surfaceCreated and surfaceChanged both go through _onInitialized. The repeat
                // call only prepares once, because SURFACE_DESTROYED is already cleared and
                // _onSurfaceRestored returns unless RESTORE is set.
                _onInitialized(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i(PLAYERTAG, String.format(">>>>>>>>>>>>>>>init->surfaceChanged,format=%d,width=%d,height=%d", format, width, height));
                Traces.out(PRE, String.format("surfaceChanged %s ms", Traces.getTimeDiffInMillis(mPlayerCreateTime)));
                _onInitialized(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>init->surfaceDestroyed");
                Traces.out(PRE, String.format("surfaceDestroyed %s ms", Traces.getTimeDiffInMillis(mPlayerCreateTime)));
                _onSurfaceDestroyed();
            }
        };
        SurfaceHolder holder = _surface.getHolder();
        //surface已可用时直接初始化，不必等待回调
        if (holder.getSurface().isValid()) {
            _onInitialized(holder);
        }
        holder.addCallback(_surfaceHolderCallback);

        return _surface;
    }

    /**
     * 延迟20ms重绘surface
     *
     * @param force 未使用
     */
    @Override
    public void refreshSurface(boolean force) {
        Log.i(TAG, ">>>>>>>>>>>>>>>SurfaceView refresh");

        if (_surface != null) {
            // Only schedules a redraw of the view. It does nothing before init or after destroy
            // has cleared _surface.
            _surface.postInvalidateDelayed(20);
        }
    }

    /**
     * 改变位与运算的结果的内容
     *
     * @param remove 需要移除的值
     * @param add    需要增加的值
     * @example _changeState(STATE_STOPPED, STATE_PLAYING);   //删除停止并加入播放
     */
    private void _changeState(int remove, int add) {
        //~(取反)运算优先级高于|或&运算
        _playerState = (_playerState & (~remove)) | add;
    }

    /**
     * @param flag 要检查的状态位
     * @return true表示_playerState位掩码值中包含flag的所有位
     * @example _hasState(STATE_PREPARED)     //播放器是否已准备好
     */
    private boolean _hasState(int flag) {
        // Example: with PREPARED|PLAYING (8193), _hasState(STATE_PREPARED | STATE_PENDING_SEEK)
        // masks to 8192, not 8200, so it is false. A combined flag needs every bit.
        return (_playerState & flag) == flag;
    }

    /**
     * @param flag 要检查的状态位
     * @return true表示_playerState位掩码值中包含flag的任意一位
     * @example _hasAnyState(STATE_STOPPED | STATE_ERROR)
     */
    private boolean _hasAnyState(int flag) {
        // The same example with _hasAnyState masks to 8192, which is non-zero, so it returns true.
        return (_playerState & flag) != 0;
    }

    /**
     * Builds a fresh engine and routes every callback through a guard that ignores events from any
     * engine other than _mp. It then swaps the engine into _mp and only afterwards releases the
     * old one. It is called from init and from open after a dispose or a server death.
     */
    private void _createMediaPlayer() {
        // Resets the baseline used by every Traces line and by the first-frame check. First-frame
        // cost is therefore measured from engine creation, not from open().
        mPlayerCreateTime = SystemClock.uptimeMillis();
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>_createMediaPlayer");
        //如果是单一播放器实例，需要先释放之前的实例
        if (_singlePlayer) {
            // _previousPlayer is the player constructed just before this one. Its engine is
            // disposed so only one single-player engine stays alive, and its weak reference may
            // already be cleared, hence the two null checks.
            if (_previousPlayer != null) {
                CommonAndroidPlayer prevPlayer = _previousPlayer.get();
                if (prevPlayer != null) {
                    prevPlayer._disposePlayer();
                }
            }
        }

        //使用可重用的MediaPlayer对象
        MediaPlayer mediaPlayer = ReusableMediaPlayer.obtain();
        //设置播放时保持屏幕亮
        mediaPlayer.setScreenOnWhilePlaying(true);


        //设置监听事件
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // This runs ahead of the _mp check and restarts the 5000 ms black-screen timer on
                // each prepare.
                detectBlackScreen();
                Traces.out(PRE, String.format("onPrepared %s ms", Traces.getTimeDiffInMillis(mPlayerCreateTime)));
                Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>_createMediaPlayer->onPrepared");
                //异步准备已完成
                if (_mp != mp) return;
                _onPrepared(mp);
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Traces.out(PRE, String.format("onSeekComplete %s ms", Traces.getTimeDiffInMillis(mPlayerCreateTime)));
                Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>_createMediaPlayer->onSeekComplete");
                if (_mp != mp) return;
                _onSeekComplete(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Traces.out(PRE, String.format("onCompletion %s ms", Traces.getTimeDiffInMillis(mPlayerCreateTime)));
                Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>_createMediaPlayer->onCompletion");
                if (_mp != mp) return;
                _onCompletion(mp);

            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Every error is reported before the stale-engine check. Returning true for a
                // stale engine tells MediaPlayer the error is handled, so its completion listener
                // is not invoked.
                reportMediaPlayerOnError(what, extra);
                Traces.out(PRE, String.format("onError %s ms", Traces.getTimeDiffInMillis(mPlayerCreateTime)));
                Log.i(PLAYERTAG, String.format(">>>>>>>>>>>>>>>_createMediaPlayer->onError,what=%d,extra=%d", what, extra));
                if (_mp != mp) return true;

                //播放中媒体服务崩溃(MEDIA_ERROR_SERVER_DIED)时按播放完成处理
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED && _hasState(STATE_PLAYING)) {
                    // Flags ERROR and MEDIASERVER_DIED so the next open() replaces this engine.
                    // The completion listener still runs only if isMediaStopped is false.
                    _changeState(STATE_NORMAL, STATE_ERROR | STATE_MEDIASERVER_DIED);
                    if (mp instanceof ReusableMediaPlayer)
                        ((ReusableMediaPlayer) mp).setErrored();
                    _onCompletion(mp);
                    return true;
                }
                // _onError's result is passed back to MediaPlayer; a false result makes
                // MediaPlayer also call onCompletion.
                return _onError(mp, what, extra);
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    Traces.out(PRE, String.format("onInfo(%s, %s) %s ms",
                            what, extra, Traces.getTimeDiffInMillis(mPlayerCreateTime)));
                }
                if (_mp != mp) return true;
                return _onInfo(mp, what, extra);
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int mVideoWidth, int mVideoHeight) {

                Traces.out(PRE, String.format("onVideoSizeChanged(%s, %s) %s ms",
                        mVideoWidth, mVideoHeight, Traces.getTimeDiffInMillis(mPlayerCreateTime)));
                Log.i(PLAYERTAG, String.format(">>>>>>>>>>>>>>>_createMediaPlayer->onVideoSizeChanged,mVideoWidth=%d,mVideoHeight=%d", mVideoWidth, mVideoHeight));
                if (_mp != mp) return;
                _onVideoSizeChanged(mp, mVideoWidth, mVideoHeight);

            }
        });

        // _mp is switched before the old engine is released, so callbacks the old engine still
        // delivers fail the _mp != mp guard.
        MediaPlayer oldMediaPlayer = _mp;
        _mp = mediaPlayer;
        // Carries the stored volume over to the new engine.
        mediaPlayer.setVolume(volume, volume);
        //释放之前的MediaPlayer
        if (oldMediaPlayer != null) oldMediaPlayer.release();
        //把新创建的MediaPlayer的显示内容指向当前窗口
        if (_surfaceHolder != null && _surfaceHolder.getSurface().isValid()) mediaPlayer.setDisplay(_surfaceHolder);

        Traces.out(PRE, String.format("createMediaPlayer %s ms", Traces.getTimeDiffInMillis(mPlayerCreateTime)));
    }

    /**
     * 释放当前引擎
     *
     * @example 一次性播放器在stop()和open()中调用此方法，单一播放器创建时会释放之前的实例
     */
    private void _disposePlayer() {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>_disposePlayer");
        // _mp is cleared before release, so stop() returns false and setVolume is ignored until
        // open() sees STATE_DISPOSED and rebuilds the engine.
        MediaPlayer mp = _mp;
        _mp = null;
        if (mp != null) {
            //解除监听
            mp.setOnErrorListener(null);
            mp.setOnBufferingUpdateListener(null);
            mp.setOnSeekCompleteListener(null);
            mp.setOnCompletionListener(null);
            mp.setOnPreparedListener(null);
            mp.setOnInfoListener(null);
            //销毁播放器起始状态要重置
            _changeState(STATE_PLAYING | STATE_PREPARING | STATE_ERROR | STATE_STOPPED | STATE_PREPARED, STATE_DISPOSED | STATE_MEDIASERVER_DIED);
            mp.release();
        }
    }

    /**
     * Buffering and first-frame delays are measured, and PREPARING is switched to PREPARED, before
     * the isMediaStopped check. Reports therefore happen even when no listener callback follows.
     * Every path returns false.
     */
    private boolean _onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            long bufferingTime = SystemClock.uptimeMillis() - mBufferingStart;
            // Example: buffering starts at uptime 10000 and ends at 12500, giving 2500 > 2000 and
            // a 1009 report. An end with no earlier start leaves mBufferingStart at 0, so no
            // report is sent.
            if (bufferingTime > 2000 && mBufferingStart != 0) {
                bufferingTimeoutEvent(bufferingTime);
            }
            Log.i(PLAYERTAG, "bufferingTime " + bufferingTime + " ms");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mBufferingStart = SystemClock.uptimeMillis();
        }
        //首帧开始渲染时若仍处于准备中，则标记为已准备
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && _hasState(STATE_PREPARING)) {
            _changeState(STATE_PREPARING, STATE_PREPARED);
        }
        //已停止或已释放时不再回调
        if (isMediaStopped()) return false;
        MediaPlayerBase.MediaPlayerEvents listener = _listener;
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            // The BUFFERING flag filters repeated start or end events, so the listener sees each
            // transition once, with 0 on start and 100 on end.
            if (_hasState(STATE_BUFFERING)) {
                _changeState(STATE_BUFFERING, STATE_NORMAL);
                if (listener != null) listener.onBuffering(this, false, 100);

            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
            if (!_hasState(STATE_BUFFERING)) {
                _changeState(STATE_NORMAL, STATE_BUFFERING);
                if (listener != null) listener.onBuffering(this, true, 0);
            }

        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            hasFirstFrame = true;
            long costTime = Traces.getTimeDiffInMillis(mPlayerCreateTime);
            // Example: engine created at uptime 5000 and first frame at 7600 gives 2600 > 2000 and
            // a 1008 report. The time before open() is called counts too.
            if (costTime > VIDEO_FIRST_FRAME_SLOW_TRIGGER_TIME) {
                prepareTimeoutEvent(costTime);
            }
            Traces.out(PRE, String.format("onFirstFrame %s ms", Traces.getTimeDiffInMillis(mPlayerCreateTime)));
            Log.d(PLAYERTAG, "video first frame，cost " + costTime + " ms");
            if (listener != null) listener.onFirstFrame(this);
        }


        return false;
    }

    /**
     * Adds ERROR, plus MEDIASERVER_DIED for a server death, and flags a ReusableMediaPlayer as
     * errored before telling the listener. The listener's answer becomes the return value, and
     * with no listener the error counts as handled. Exceptions from setDisplay and prepareAsync
     * also come here with what -1 and extra -10000.
     */
    private boolean _onError(MediaPlayer mp, int what, int extra) {
        _changeState(STATE_NORMAL, STATE_ERROR);
        if (mp instanceof ReusableMediaPlayer)
            ((ReusableMediaPlayer) mp).setErrored();
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            _changeState(STATE_NORMAL, STATE_MEDIASERVER_DIED);
        }


        MediaPlayerBase.MediaPlayerEvents listener = _listener;
        if (listener != null) {
            return listener.onError(this, what, String.valueOf(extra));
        }
        return true;

    }

    private void _onCompletion(MediaPlayer mp) {
        // Set even when the listener is skipped, so stop() does not report this playback as
        // unfinished.
        playerIsCompleted = true;
        if (isMediaStopped()) return;
        MediaPlayerBase.MediaPlayerEvents listener = _listener;
        if (listener != null) listener.onComplete(this);
    }

    /**
     * SEEKING means another seekTo arrived during the seek that just finished. PENDING_SEEK stays
     * set and the engine seeks straight to the newest _seekTarget. Otherwise the pending seek
     * ends, playback resumes if PLAYING is wanted, and the listener gets the new position.
     */
    private void _onSeekComplete(MediaPlayer mp) {
        if (_hasAnyState(STATE_SEEKING)) {
            _changeState(STATE_SEEKING, STATE_NORMAL);
            //有新的快进目标，继续seek
            _mp.seekTo((int) _seekTarget);

        } else {
            _changeState(STATE_PENDING_SEEK, STATE_NORMAL);

            // start() is called here, rather than in _onPrepared, when a seek was pending, so
            // playback begins at the seek target.
            if (!_hasState(STATE_STOPPED) && _hasState(STATE_PLAYING)) {
                try {
                    _mp.start();
                } catch (Exception e) {
                    Logger.e(TAG, "_onSeekComplete", e);
                    reportError("1007", e.getMessage(), "seek complete do start action.");
                }
            }
            //已停止或已释放时不再回调
            if (isMediaStopped()) return;
            MediaPlayerBase.MediaPlayerEvents listener = _listener;
            if (listener != null) listener.onSeekComplete(this, getCurrentPosition());

        }

    }

    /**
     * Listener notifications are withheld while this is true: before prepare, after stop, after
     * dispose, and after destroy.
     */
    private boolean isMediaStopped() {
        return !_hasState(STATE_PREPARED) || _hasAnyState(STATE_STOPPED | STATE_DISPOSED | STATE_SURFACE_DESTROYED);
    }


    /**
     * A pending seek takes priority over PLAYING: the seek is issued here and start() waits for
     * _onSeekComplete. The listener hears about prepare even when the player is stopped.
     */
    private void _onPrepared(MediaPlayer mp) {
        _changeState(STATE_PREPARING, STATE_PREPARED);
        if (_hasState(STATE_STOPPED)) {
            //已停止则不再seek或播放
        } else if (_hasState(STATE_PENDING_SEEK)) {
            try {
                _mp.seekTo((int) _seekTarget);
            } catch (Exception e) {
                Logger.e(TAG, "_onPrepared seek ", e);
                reportError("1007", e.getMessage(), "do seek after prepared");
            }
        } else if (_hasState(STATE_PLAYING)) {
            //处于播放状态的，直接调用start方法
            try {
                _mp.start();
            } catch (Exception e) {
                Logger.e(TAG, "_onPrepared seek ", e);
                reportError("1007", e.getMessage(), "do start after prepared");
            }
        }
        MediaPlayerBase.MediaPlayerEvents listener = _listener;
        if (listener != null) listener.onPrepared(this);
    }

    /**
     * The first call after construction or destroy clears SURFACE_DESTROYED and starts the prepare
     * that open() deferred; later calls go to _onSurfaceRestored. A setDisplay failure is treated
     * as an engine error and returns before any state changes.
     */
    private void _onInitialized(SurfaceHolder holder) {
        _surfaceHolder = holder;

        //把播放器的显示内容指向新的surface
        if (_mp != null && holder != null) try {
            _mp.setDisplay(holder);
        } catch (Exception e) {
            _onError(_mp, -1, -10000);
            //播放器初始化异常
            reportError("1003", e.getMessage(), "_onInitialized");
            Logger.e(TAG, "surface IllegalArgumentException ", e);
            return;
        }

        if (!_hasState(STATE_SURFACE_DESTROYED)) {
            _onSurfaceRestored();
            return;
        }


        _changeState(STATE_SURFACE_DESTROYED, STATE_NORMAL);

        // PREPARING here means open() already set a data source while no surface existed.
        if (_hasState(STATE_PREPARING)) try {
            //surface就绪后开始异步准备
            _mp.prepareAsync();
        } catch (Exception e) {
            _onError(_mp, -1, -10000);
            //播放器初始化异常
            reportError("1003", e.getMessage(), "_onInitialized");
        }
    }

    /**
     * Acts once per surface loss. RESTORE is cleared first, then playback restarts only if PLAYING
     * is still wanted and neither STOPPED nor ERROR is set.
     */
    private void _onSurfaceRestored() {
        if (!_hasState(STATE_SURFACE_RESTORE)) return;
        _changeState(STATE_SURFACE_RESTORE, STATE_NORMAL);

        if (_hasAnyState(STATE_STOPPED | STATE_ERROR)) return;

        if (_hasState(STATE_PLAYING)) try {
            _mp.start();
        } catch (Exception e) {
            Logger.e(TAG, "_onSurfaceRestored start ", e);
            reportError("1007", e.getMessage(), "do start after surface restored");
        }
    }

    /**
     * Detaches the display first. It then pauses a prepared, healthy engine and sets RESTORE so
     * the next surface callback resumes it; PLAYING is kept, which is what allows the resume.
     * Nothing is paused while SURFACE_DESTROYED is still set.
     */
    private void _onSurfaceDestroyed() {
        if (_mp == null) return;
        _mp.setDisplay(null);
        if (_hasState(STATE_SURFACE_DESTROYED)) return;
        if (_hasState(STATE_PREPARED) && !_hasAnyState(STATE_ERROR | STATE_STOPPED | STATE_SURFACE_DESTROYED)) try {
            _mp.pause();
        } catch (Exception e) {
            Logger.e(TAG, "_onSurfaceDestroyed pause ", e);
            reportError("1007", e.getMessage(), "do pause after surface destroyed");
        }
        _changeState(STATE_NORMAL, STATE_SURFACE_RESTORE);

    }

    @Override
    public long getDuration() {
        // Returns 0 until prepared. After that, the engine's int duration in ms is widened to
        // long.
        if (_hasState(STATE_PREPARED)) {
            int duration = _mp.getDuration();
            return duration;
        }
        return 0L;
    }

    @Override
    public long getCurrentPosition() {
        // While buffering or seeking, the requested target is returned so progress does not jump
        // back. A position at or past the duration returns the cached value; for example, duration
        // 60000 with engine position 60000 returns the previous _seekTarget. Otherwise the engine
        // position is cached into _seekTarget, so this getter changes state.
        if (_hasState(STATE_PREPARED)) {
            if (_hasAnyState(STATE_BUFFERING | STATE_PENDING_SEEK))
                return _seekTarget;
            int currentPosition = _mp.getCurrentPosition();
            if (currentPosition >= _mp.getDuration()) {
                return _seekTarget;
            }
            _seekTarget = currentPosition;
            return _seekTarget;
        }

        return 0L;
    }

    @Override
    public boolean seekTo(long pos) {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>seekTo pos=" + pos);


        if (_hasState(STATE_PREPARED | STATE_PENDING_SEEK)) {
            //上一次seek未完成，记录目标，完成后再seek
            _seekTarget = pos;
            // Example: seekTo(10000), seekTo(20000), seekTo(30000) in quick succession sends 10000
            // to the engine. The later calls only overwrite the target, and _onSeekComplete then
            // seeks straight to 30000.
            _changeState(STATE_NORMAL, STATE_SEEKING);
            return true;
        }

        _changeState(STATE_NORMAL, STATE_PENDING_SEEK);

        _seekTarget = pos;
        if (_hasState(STATE_PREPARED)) {
            try {
                _mp.seekTo((int) pos);
            } catch (Exception e) {
                Logger.e(TAG, "seekTo", e);
                reportError("1007", e.getMessage(), "do seek " + pos + " ms");
            }
        }

        return true;
    }


    @Override
    public boolean stop() {
        Traces.out(PRE, String.format("stop(in) %s ms", Traces.getTimeDiffInMillis(mPlayerStopTime = SystemClock.uptimeMillis())));
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>stop");

        boolean playerIsActive = _mp != null && _hasAnyState(STATE_PREPARED | STATE_PLAYING) && !_hasAnyState(STATE_STOPPED | STATE_DISPOSED | STATE_SURFACE_DESTROYED);
        //获取当前position,获取videoDuration,play not finished.端日志
        if (playerIsActive && !playerIsCompleted) {
            playNotFinished();
        }

        //取消黑屏检测
        if (_parent != null && doReportBlackScreenRun != null) {
            _parent.removeCallbacks(doReportBlackScreenRun);
        }

        // A disposable player releases its engine instead of resetting it, and the next open()
        // sees STATE_DISPOSED and creates a new one.
        if (_disposablePlayer && _hasAnyState(STATE_PREPARING | STATE_ERROR | STATE_PREPARED)) {
            _disposePlayer();
            long timeDiffInMillis = Traces.getTimeDiffInMillis(mPlayerStopTime);
            //执行超过50ms时输出耗时
            if (timeDiffInMillis > 50) {
                Traces.out(PRE, String.format("stop(out) %s ms", timeDiffInMillis));
            }

            return true;
        }

        MediaPlayer mp = _mp;
        if (mp == null) {
            return false;
        }

        //播放器已释放或媒体服务已死，只清除状态
        if (_hasAnyState(STATE_DISPOSED | STATE_MEDIASERVER_DIED)) {
            // Keeps only DISPOSED and MEDIASERVER_DIED so open() still rebuilds the engine.
            // Example: PLAYING|PREPARED|MEDIASERVER_DIED (139265) has 8193 removed, leaving
            // 131072.
            _changeState(_playerState & (~(STATE_DISPOSED | STATE_MEDIASERVER_DIED)), STATE_NORMAL);
        } else {
            // Removing _playerState itself clears every bit, leaving exactly STOPPED. reset()
            // returns the engine to idle so open() can set a new source.
            _changeState(_playerState, STATE_STOPPED);
            //释放当前播放
            mp.reset();
        }

        long timeDiffInMillis = Traces.getTimeDiffInMillis(mPlayerStopTime);
        //执行超过50ms时输出耗时
        if (timeDiffInMillis > 50) {
            Traces.out(PRE, String.format("stop(out) %s ms", timeDiffInMillis));
        }
        return true;
    }

    @Override
    public boolean pause() {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>pause");
        _changeState(STATE_PLAYING, STATE_NORMAL);
        if (_hasState(STATE_PREPARED)) {
            try {
                _mp.pause();
            } catch (Exception e) {
                Logger.e(TAG, "pause ", e);
                reportError("1007", e.getMessage(), "do pause");
            }
        }
        return true;
    }

    @Override
    public boolean play() {
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>play");
        _changeState(STATE_STOPPED, STATE_PLAYING);
        if (_hasState(STATE_PREPARED)) {
            try {
                _mp.start();
            } catch (Exception e) {
                Logger.e(TAG, "play", e);
                reportError("1007", e.getMessage(), "do play");
            }
        }
        return true;
    }

    @Override
    public boolean open(String url) {
        long s0 = SystemClock.uptimeMillis();
        long d1 = Traces.getTimeDiffInMillis(mPlayerCreateTime);
        // A seek still running on a prepared source is dropped; one asked for before a source was
        // prepared is kept for the new one.
        if (_hasState(STATE_PREPARED)) _changeState(STATE_PENDING_SEEK | STATE_SEEKING, STATE_NORMAL);
        if (_disposablePlayer && _hasAnyState(STATE_PREPARING | STATE_ERROR | STATE_PREPARED)) {
            _disposePlayer();
        }


        //播放器已释放或媒体服务已死，重新创建播放器
        if (_hasAnyState(STATE_DISPOSED | STATE_MEDIASERVER_DIED))

        {
            _changeState(STATE_PREPARING | STATE_ERROR | STATE_STOPPED | STATE_PREPARED | STATE_DISPOSED | STATE_MEDIASERVER_DIED, STATE_NORMAL);
            _createMediaPlayer();
        }

        MediaPlayer mp = _mp;
        if (mp == null) return false;

        _url = url;
        Log.d(TAG, "playUrl = " + _url);
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>open _url=" + _url);


        // setDataSource needs an idle engine, so one that is preparing or prepared is reset first.
        if (_hasAnyState(STATE_PREPARING | STATE_PREPARED)) {

            mp.reset();
        }
        try {
            mp.setDataSource(_ctx, Uri.parse(_url));
        } catch (Exception e) {
            //播放器地址异常
            reportError("1000", e.getMessage(), "do setDataSource");
            return false;
        }
        // BUFFERING and ERROR are cleared here, so a stale flag from the previous URL cannot block
        // progress, position updates or the pause and resume around a surface loss.
        _changeState(STATE_PREPARED | STATE_BUFFERING | STATE_ERROR, STATE_PREPARING);

        // Without a surface, the prepare is left to _onInitialized, which calls prepareAsync when
        // it sees PREPARING.
        if (!_hasState(STATE_SURFACE_DESTROYED)) try {
            mp.prepareAsync(); //异步加载
        } catch (Exception e) {
            _onError(_mp, -1, -10000);
            Logger.e(TAG, "open", e);
            //播放器初始化异常
            reportError("1003", e.getMessage(), "do open");
            return false;
        }
        //重置媒体文件尾部状态
        playerIsCompleted = false;

        long execTime = Traces.getTimeDiffInMillis(s0);
        //执行超过50ms时输出耗时
        if (execTime > 50) {
            Traces.out(PRE, String.format("setUrl[in %s ms][out %s ms] [exec %s ms]", d1, Traces.getTimeDiffInMillis(mPlayerCreateTime), execTime));
        }
        return true;

    }

    @Override
    public void destroy() {
        long s0 = SystemClock.uptimeMillis();
        Traces.out(PRE, String.format("destroy(in) %s ms ", Traces.getTimeDiffInMillis(mPlayerStopTime)));
        Log.i(PLAYERTAG, ">>>>>>>>>>>>>>>destroy");
        _changeState(_playerState, STATE_SURFACE_DESTROYED);

        if (_surfaceHolder != null)

            _surfaceHolder.removeCallback(_surfaceHolderCallback);
        //防止黑屏检测延时执行代码（doReportBlackScreenRun）在播放器销毁后延期调用
        if (_parent != null && doReportBlackScreenRun != null)

        {
            _parent.removeCallbacks(doReportBlackScreenRun);
        }

        //释放播放器对象
        MediaPlayer mp = _mp;
        _mp = null;
        if (mp != null) {
            if (mp.isPlaying()) mp.reset();
            mp.release();
        }
        _surface = null;
        MediaPlayerBase.MediaPlayerEvents listener = _listener;
        if (listener != null)
            listener.onDestroy(this);

        //执行超过50ms时输出耗时
        long execTime = Traces.getTimeDiffInMillis(s0);
        if (execTime > 50) {
            Traces.out(PRE, String.format("destroy(out) %s ms [exec %s ms]", Traces.getTimeDiffInMillis(mPlayerStopTime), execTime));
        }
    }

    @Override
    public void updateProgress() {
        MediaPlayer player = _mp;
        MediaPlayerBase.MediaPlayerEvents listener = _listener;
        if (player == null || listener == null
                || _hasAnyState(STATE_PENDING_SEEK | STATE_STOPPED | STATE_DISPOSED | STATE_SURFACE_DESTROYED))
            return;
        if (!_hasState(STATE_PREPARED | STATE_PLAYING))
            return;
        listener.onProgress(this, getCurrentPosition());
    }

    @Override
    public void setEventListener(MediaPlayerBase.MediaPlayerEvents listener) {
        _listener = listener;
    }

    @Override
    public boolean isPlaying() {
        return _mp != null && _hasState(STATE_PREPARED | STATE_PLAYING) && !_hasAnyState(STATE_STOPPED | STATE_DISPOSED | STATE_SURFACE_DESTROYED);
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    private void _onVideoSizeChanged(MediaPlayer mp, int mVideoWidth, int mVideoHeight) {
        MediaPlayerBase.MediaPlayerEvents listener = _listener;
        if (listener != null)
            listener.onVideoSizeChanged(this, mVideoWidth, mVideoHeight);
    }

    @Override
    public void setMuted(boolean muted) {
        if (muted) this.setVolume(0);
        else this.setVolume(1.0f);
    }

    @Override
    public void setVolume(float volume) {

        MediaPlayer mp = _mp;
        if (mp != null) {
            mp.setVolume(volume, volume);
            this.volume = volume;
        }
    }

    @Override
    public float getVolume() {
        return volume;
    }


    @Override
    public void setLooping(boolean looping) {
        MediaPlayer mp = _mp;
        if (mp != null) {
            mp.setLooping(looping);
        }
    }

    /**
     * Every report carries this class name and the current _url, which is null before the first
     * open().
     */
    private void reportError(String code, String msg, String desc) {
        LoggingHelper.report(CommonAndroidPlayer.class.getSimpleName(), code, msg, desc, _url);
    }

    /**
     * 1008 - 初始加载过慢
     *
     * @param time 耗时(毫秒)
     */
    private void prepareTimeoutEvent(long time) {
        reportError("1008", String.format("show video cost %s ms from set url.", time),
                String.format("初始加载太慢，视频从创建播放器到首帧出来的时间超过了%sms", VIDEO_FIRST_FRAME_SLOW_TRIGGER_TIME));
    }

    /**
     * 1009 - 缓冲过慢
     *
     * @param time 耗时(毫秒)
     */
    private void bufferingTimeoutEvent(long time) {
        reportError("1009", String.format("buffering cost %s ms .", time),
                "缓冲用时很长，大于2秒");
    }

    /**
     * Checks duration first, then position, and sends one of three codes: 1013 when duration is 0
     * or less, 1014 when position is 0 or less, otherwise 1010 with both values.
     */
    private void playNotFinished() {
        long position = getCurrentPosition();
        long duration = getDuration();
        if (duration <= 0) {
            LoggingHelper.report(CommonAndroidPlayer.class.getSimpleName(), "1013", "", "未获取到视频时长", _url, duration, position);
            return;
        }
        if (position <= 0) {
            LoggingHelper.report(CommonAndroidPlayer.class.getSimpleName(), "1014", "", "未获取到视频播放进度.", _url, duration, position);
            return;
        }
        LoggingHelper.report(CommonAndroidPlayer.class.getSimpleName(), "1010", "", "视频没有播放完时，播放器关闭了.", _url, duration, position);//播放完成前关闭播放器。
    }

    /**
     * Maps the MediaPlayer error kind to a report code. what and extra appear only in the message
     * text.
     */
    private void reportMediaPlayerOnError(int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            reportError("1011", String.format("%s, %s", what, extra), "媒体服务死了");

        } else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || what == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            reportError("1002", String.format("%s, %s", what, extra), "播放器不支持该视频或者文件不规范");
        } else if (what == MediaPlayer.MEDIA_ERROR_IO) {
            reportError("1001", String.format("%s, %s", what, extra), "播放地址无法连接");
        } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            reportError("1012", String.format("%s, %s", what, extra), "视频不支持快进或者快退");
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            reportError("1000", String.format("%s, %s", what, extra), "播放器未知错误");
        } else {
            reportError("1006", String.format("%s, %s", what, extra), "播放异常中断");
        }
    }

    /**
     * 采用指定播放器引擎的构造函数
     *
     * @param singlePlayer     是否为单一播放器
     * @param disposablePlayer 是否为一次性播放器
     */
    public CommonAndroidPlayer(boolean singlePlayer, boolean disposablePlayer) {
        // Appends this instance's hash code to PLAYERTAG. It then records the previously
        // constructed player and becomes the current one; both links are weak, so they do not keep
        // a discarded player alive.
        PLAYERTAG += hashCode();
        this._singlePlayer = singlePlayer;
        this._disposablePlayer = disposablePlayer;
        this._previousPlayer = _currentPlayer;
        _currentPlayer = new WeakReference<>(this);
    }


    /**
     * 创建时记录的上一个播放器对象
     */
    private WeakReference<CommonAndroidPlayer> _previousPlayer;

    /**
     * 采用默认（重用）播放器引擎的构造函数
     *
     * @param singlePlayer 是否为单一播放器
     */
    public CommonAndroidPlayer(boolean singlePlayer) {
        this(singlePlayer, false);
    }

    /**
     * 采用默认（重用）播放器引擎的构造函数，返回普通播放器
     */
    public CommonAndroidPlayer() {
        this(false);
    }

    /**
     * 准备完成后5秒内仍无首帧则上报黑屏
     */
    private void detectBlackScreen() {
        // Removing before posting keeps only one pending check. After 5000 ms it reports 1004 if
        // no frame has rendered while isPlaying() still holds. Nothing is scheduled when _parent
        // is null.
        hasFirstFrame = false;
        if (_parent != null) {
            _parent.removeCallbacks(doReportBlackScreenRun);
            _parent.postDelayed(doReportBlackScreenRun, 5000);
        }
    }
}
