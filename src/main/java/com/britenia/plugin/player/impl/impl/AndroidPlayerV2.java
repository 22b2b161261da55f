/*
 * Adapts a ZlzpVideoView, driven through Android MediaPlayer callbacks, to the MediaPlayerBase
 * contract. init must run first: it creates and attaches the view, and until then every control
 * call is skipped and queries return 0 or false. MediaPlayer callbacks pass through private _on*
 * handlers that update timing state and forward to the optional listener. Timings measured from
 * open, buffering spans and error codes are also sent to LoggingHelper as numbered reports tagged
 * with the current URL.
 */
package com.britenia.plugin.player.impl.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.mp2.ZlzpVideoView;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.impl.MediaPlayerBase;
import com.britenia.plugin.utils.LoggingHelper;

public class AndroidPlayerV2 extends MediaPlayerBase {
	/**
	 * May be null; every forward to it checks first.
	 */
	private MediaPlayerEvents _listener;
	private final Context ctx;
	
	/**
	 * volume holds the requested level, volumeBeforeMute the level to restore on unmute, and muted
	 * forces 0 onto the view.
	 */
	private float volumeBeforeMute = 1.0f;
	private boolean muted = false;
	private float volume = 1.0f;
	
	/**
	 * Uptime at the last open, the baseline for prepare and first-frame timings.
	 */
	private long mSetUrlTimestamp;
	/**
	 * Uptime of the last buffering start (701); while still 0 the buffering-timeout report is
	 * skipped.
	 */
	private long mBufferingStart;//单位毫秒:
	/**
	 * Set on completion; stop reports unfinished playback only while this is false.
	 */
	private boolean playerIsCompleted;//视频是否播放结束:
	
	private ZlzpVideoView view;
	
	private String _url;
	/**
	 * Set on the first rendered frame and cleared by detectBlackScreen; the black-screen task
	 * reads it.
	 */
	private boolean hasFirstFrame;

	public AndroidPlayerV2(Context ctx) {
		this.ctx = ctx;
	}
	
	@Override
	public View init(Context ctx, ViewGroup parent) {
		Log.i(PLAYERTAG,">>>>>>>>>>>>>>>init");
		ZlzpVideoView circleVideoView = new ZlzpVideoView(this.ctx);
		parent.addView(view = circleVideoView);
		circleVideoView.setZOrderMediaOverlay(true);//设置展现于其他视图图前
		
		//initListeners:
		initPlayer( circleVideoView);
		
		return view;
	}
	
	@Override
	public void setEventListener(MediaPlayerEvents listener) {
		_listener = listener;
	}
	
	/**
	 * Each listener logs and then delegates to its _on* handler; the error listener files a report
	 * before the handler picks the return value.
	 */
	private void initPlayer(ZlzpVideoView mPlayerView) {
		Log.i(PLAYERTAG,">>>>>>>>>>>>>>>initPlayer");
		mPlayerView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				traceInfo("MediaPlayer.onCompletion");
				
				_onCompletion(mp);
			}
		});
		
		mPlayerView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				traceInfo(String.format("MediaPlayer.onError (%s, %s)", what, extra));
				
				reportMediaPlayerOnError( what, extra);
				return _onError(mp, what, extra);
			}
		});
		
		mPlayerView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// Only first-frame and buffering codes go to the plugin trace as well as logcat;
				// others go to logcat only.
				if( what==3 || what==702 || what==701 ){
					traceInfo(String.format("MediaPlayer.onInfo (%s, %s) " , what ,extra) );
				}else{
					Log.i(PLAYERTAG,String.format("MediaPlayer.onInfo (%s, %s) ", what, extra) );
				}
				
				_onInfo(mp, what, extra);
				// The view always sees the info as handled, whatever _onInfo returns.
				return true;
			}
		});
		
		mPlayerView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) 
			{
				traceInfo("MediaPlayer.onPrepared");
				
				_onPrepared(mp);
			}
		});
		
		mPlayerView.setOnVideoSizeChanged(new MediaPlayer.OnVideoSizeChangedListener() {
			
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				MyPlugin.i().traceInfo("MediaPlayer.onVideoSizeChanged " +width +" x "+height );
				_onVideoSizeChanged( mp,  width,  height);
			}
		});
	}
	
	private void _onPrepared(MediaPlayer mp) {
		traceInfo( "setUrl ~ onPrepared： " + (SystemClock.uptimeMillis() - mSetUrlTimestamp) + " ms");
		
		if (_listener != null)
			_listener.onPrepared(this);
	}

	private void _onVideoSizeChanged(MediaPlayer mp, int mVideoWidth, int mVideoHeight) {
		if (_listener != null)
			_listener.onVideoSizeChanged( this, mVideoWidth, mVideoHeight);
	}
	
	/**
	 * Returns the listener's answer, or true when no listener is set; extra is passed on as a
	 * string.
	 */
	private boolean _onError(MediaPlayer mp, int what, int extra) {
		if (_listener != null)
			return _listener.onError(this, what, String.valueOf(extra));
		return true;
	}
	
	private void _onCompletion(MediaPlayer mp) {
		playerIsCompleted = true;
		if (_listener != null)
			_listener.onComplete(this);
	}

	/**
	 * Example: 701 at uptime 10000 then 702 at 12500 gives 2500 ms, above 2000, so report 1009 is
	 * filed.
	 */
	private boolean _onInfo(MediaPlayer mp,int what, int extra) {
		
		//3, 701=缓冲, 702=缓冲结束
		if (what == 702){
			long mCurBufferTime = SystemClock.uptimeMillis();
			long bufferingTime = mCurBufferTime-mBufferingStart;
			if(bufferingTime > 2000 && mBufferingStart != 0)
				bufferingTimeoutEvent(bufferingTime);
			Log.i(PLAYERTAG, "bufferingTime "+bufferingTime +"ms");
		}
		else if (what == 701){
			mBufferingStart = SystemClock.uptimeMillis();
		}
		
		// Buffering start is sent as progress 0 and buffering end as progress 100.
		if (_listener != null){
			if (what == 702)
				_listener.onBuffering(this, false, 100);
			else if (what == 701)
				_listener.onBuffering(this, true, 0);
		}
		
		// Example: open at uptime 5000 and first frame at 6300 gives 1300 ms, above 1000, so
		// report 1008 is filed.
		if(what==3){// MEDIA_INFO_VIDEO_RENDERING_START
			hasFirstFrame=true;
			long mix = SystemClock.uptimeMillis() - mSetUrlTimestamp;
			if(mix > 1000)
				prepareTimeoutEvent(mix);
			traceInfo("setUrl ~ firstFrame： "+ mix + " ms");
			if (_listener != null)
				_listener.onFirstFrame(this);
		}
		
		return false;
	}

	@Override
	public long getDuration() {
		if (view != null)
			return view.getDuration();		
		return 0;
	}

	@Override
	public long getCurrentPosition() {
		if (view != null)
			return view.getCurrentPosition();		
		return 0;
	}

	@Override
	public boolean seekTo(long pos) {
		Log.i(PLAYERTAG,">>>>>>>>>>>>>>>seekTo");
		if (view != null)
			view.seekTo((int) pos);
		return true;
	}

	@Override
	public boolean stop() {
		Log.i(PLAYERTAG,">>>>>>>>>>>>>>>stop");
		if(!playerIsCompleted){
			playNotFinished();
		}
		
		if(view!=null)
			view.stopPlayback();
		
		return true;
	}

	@Override
	public boolean pause() {
		Log.i(PLAYERTAG,">>>>>>>>>>>>>>>pause");
		if(view!=null)
			view.pause();
		return true;
	}

	@Override
	public boolean play() {
		Log.i(PLAYERTAG,">>>>>>>>>>>>>>>play");
		if(view!=null)
			view.start();
		return true;
	}

	@Override
	public boolean open(String url) {
		Log.i(PLAYERTAG,">>>>>>>>>>>>>>>open url="+url);
		_url = url;
		
		// Stamped before setVideoPath so the prepare and first-frame timings include loading.
		this.mSetUrlTimestamp = SystemClock.uptimeMillis();
		
		if (view != null)
			view.setVideoPath(url);
		return true;
	}

	@Override
	public void destroy() {
		Log.i(PLAYERTAG,">>>>>>>>>>>>>>>destroy");
		if(view!=null)
			view.stopPlayback();
	}

	@Override
	public void updateProgress() {
	}
	
	@Override
	public boolean isPlaying() {
		if (view != null)
			return view.isPlaying();
		return false;
	}

	@Override
	public Bitmap getBitmap() {
		return null;
	}
	
	@Override
	public void setMuted(boolean mute) {
		this.muted = mute;
		if (mute) {
			float cur = getVolume();
			setVolume(0.0f);
			volumeBeforeMute = cur;
		} else {
			setVolume(volumeBeforeMute);
		}
	}
	
	@Override
	public void setVolume(float volume) {
		volumeBeforeMute = volume;
		this.volume = volume;
		if (muted)
			volume = 0;
		if (view != null)
			view.setVolume(volume, volume);
	}

	@Override
	public float getVolume() {
		return volume;
	}
	@Override
	public void setLooping(boolean loop) {
	}
	
	private void reportError(String status, String statusDesc, String faultCause){
		LoggingHelper.report(AndroidPlayerV2.class.getSimpleName(), status, statusDesc, faultCause, _url);
	}
	//首帧渲染超时 超1秒
	private void prepareTimeoutEvent(long mix){
		reportError("1008", String.format("show video cost %s ms from set url.", mix), "初始加载太慢，是比从播放开始到首帧出来的时间超过了1秒");
	}
	//缓冲超过2秒
	private void bufferingTimeoutEvent(long mix) {
		reportError("1009", String.format("buffering cost %s ms .", mix), "缓冲用时很长，超过2秒");
	}
	//播放未结束
	private void playNotFinished(){
		long curTime = getCurrentPosition();
		long duration = getDuration();
		if (curTime <= 0 || duration <= 0){
			reportMediaPlayerOnError(0, 0);
			return ;
		}
			
		LoggingHelper.report(CommonAndroidPlayer.class.getSimpleName(), "1010", "", "视频没有播放完时，播放器关闭了." , _url, duration, curTime);
	}
	
	/**
	 * Checks run in order and the first match wins; any code not listed falls through to report
	 * 1006.
	 */
	private void reportMediaPlayerOnError( int what ,int extra ){
		if(what==MediaPlayer.MEDIA_ERROR_SERVER_DIED){//媒体服务
			reportError("1011", String.format("%s, %s", what,extra), "媒体服务死了");
			return;
		}
		if(what==1){//MEDIA_ERROR_UNKNOWN
			reportError("1000", String.format("%s, %s", what,extra), "播放器未知错误");
			return;
		}
		
		if(what==200){
			reportError("1012", String.format("%s, %s", what,extra), "视频不支持快进或者快退");
			return;
		}
		//扩展的错误信息
		if(what==MediaPlayer.MEDIA_ERROR_IO ){//网络
			reportError("1001", String.format("%s, %s", what,extra), "播放地址无法连接");
			return;
		}
		if(what==MediaPlayer.MEDIA_ERROR_MALFORMED || what==MediaPlayer.MEDIA_ERROR_UNSUPPORTED){//格式不支持 
			reportError("1002", String.format("%s, %s", what,extra), "播放器不支持该视频或者文件不规范");
			return;
		}
		
		reportError("1006", String.format("%s, %s", what,extra), "播放异常中断");
	}	
	
	private Runnable doReportBlackScreenRun = new Runnable() {//报告黑屏的任务
		@Override
		public void run() {
			// Reports 1004 only when playback runs without a first frame; otherwise does nothing.
			if(!hasFirstFrame && isPlaying()){
				reportError("1004", "", "播放器画面黑屏？");
				return;
			}
		}
	};
	
	private void detectBlackScreen() {//检测黑屏
		// Clears the flag and removes any pending check first, so only one check, five seconds
		// out, is queued at a time.
		hasFirstFrame = false;
		if(view!=null){
			view.removeCallbacks(doReportBlackScreenRun);
			view.postDelayed(doReportBlackScreenRun, 5000);//5秒后执行doReportBlackScreenRun;
		}
	}

	/**
	 * Sends the message both to the plugin trace and to logcat under PLAYERTAG.
	 */
	private void traceInfo(String msg){
		MyPlugin.i().traceInfo(msg);
		Log.i(PLAYERTAG, msg);
	}
	
}
