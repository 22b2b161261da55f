/*
 * Controls audio playback for one player id. It wraps a VodView and reports events to a plugin
 * callback as JSON strings with "event" and "args". It keeps two states: the current state
 * reflects the underlying player, and the target state records what the caller last asked for.
 * This lets a start or seek requested before preparation be applied in onPrepared. Each play call
 * creates a fresh player, releasing any earlier one, then attaches a listener, sets the path and
 * applies the options. Creating a player counts the "MPlayer" resource up and stop counts it down,
 * and every log line goes to both the log and the plugin trace.
 */
package com.britenia.plugin.audio;

import android.content.Context;

import com.britenia.libs.player.PlayerListener;
import com.britenia.libs.player.VideoPlayer;
import com.britenia.libs.player.VodView;
import com.britenia.libs.player.decoder.IMediaPlayer;
import com.britenia.plugin.ResMonitorHelper;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.def.PlayOption;
import com.britenia.plugin.player.def.PlayerEvent;
import com.britenia.plugin.player.def.PlayerState;
import com.britenia.sunday.plugin.base.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayer {

    private static final String TAG = "AudioPlayer";
    private final String playerId;
    /**
     * Resolved once per instance from the plugin's host context, using the application context.
     */
    private final Context context = MyPlugin.i().getHostContext().getApplicationContext();

    // 当前状态与目标状态
    private PlayerState mCurrentState = PlayerState.IDLE;
    /**
     * onPrepared checks the target state and starts playback if it is PLAYING.
     */
    private PlayerState mTargetState = PlayerState.IDLE;

    // 回调接口
    private IPluginCallback callback;

    private VodView mMediaPlayer;

    /**
     * The value is in milliseconds, and 0 means no seek is pending; it is cleared once a seek
     * reaches the player.
     */
    private int mSeekWhenPrepared; // recording the seek position while preparing

    /**
     * Set from the play options; when true, onCompletion restarts playback instead of ending and
     * stopping.
     */
    private boolean mLoop;


    public AudioPlayer(String playerId, IPluginCallback callback){
        this.playerId = playerId;
        this.callback = callback;
        this.mTargetState = mCurrentState = PlayerState.IDLE;
    }


    public String getPlayerId() {
        return playerId;
    }

    /**
     * 播放指定地址
     */
    public boolean play(String path, JSONObject option){
        // Returns true once the path and options are applied. On any exception it returns false,
        // after setting both states to ERROR and sending an ERROR event.
        LOG("play url " + path);

        // 先初始化播放器
        initMediaPlayer();

        // 设置监听器
        mMediaPlayer.setPlayerListener(new PlayerListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                LOG("onPrepared() duration: " + mp.getDuration());
                mCurrentState = PlayerState.READY;
                onEvent(PlayerEvent.CAN_PLAY, "prepared");

                int seekToPosition = mSeekWhenPrepared;  // mSeekWhenPrepared may be changed after seekTo() call
                if (0 != seekToPosition) {
                    // seekTo() takes seconds, the stored position is in milliseconds
                    seekTo(seekToPosition / 1000.0);
                }
                // While not ready, autoplay or an earlier start() changed only the target state,
                // so playback actually begins here.
                if (mTargetState == PlayerState.PLAYING) {
                    start();
                }
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                LOG(String.format("AudioPlayer$onError(%s, %s)", what, extra));
                /* Error notification
                 * The player enters the error status and needs to be reset to start a new task.
                 */
                mCurrentState = PlayerState.ERROR;
                mTargetState = PlayerState.ERROR;
                onEvent(PlayerEvent.ERROR, String.format("error(%s, %s)", what, extra));
                // stop() drops the player and resets both states to IDLE, so the ERROR states set
                // above last only until this call; the event has already reported the error.
                stop();
                return true;
            }

            @Override
            public void onCompletion(IMediaPlayer mp) {
                LOG("AudioPlayer$onCompletion()");
                // loop: a completed player starts again from the beginning
                if (mLoop) {
                    start();
                    return;
                }
                // playEnd
                mCurrentState = PlayerState.PLAY_END;
                mTargetState = PlayerState.PLAY_END;
                onEvent(PlayerEvent.ENDED, "onCompletion");
                // Here too stop() resets both states to IDLE, so getPlayerState reports IDLE after
                // playback ends.
                stop();
            }
        });

        try {
            // 设置URL
           mMediaPlayer.setVideoPath(path);

            // 处理option
            handleOption(option);
            return true;
        }
        catch(Exception ex) {
            Log.w(TAG, "Unable to open content: " + path, ex);
            mTargetState = mCurrentState = PlayerState.ERROR;
            onEvent(PlayerEvent.ERROR, "unknown error");
        }
        return false;
    }

    private void handleOption(JSONObject option) {
        PlayOption playOption = tryParsePlayOption(option);
        if(null == playOption){
            return;
        }
        // 解析载荷
        if(playOption.muted){
             LOG("option muted");
             mute();
        }
        mLoop = playOption.loop;
        // startPos is in seconds; NaN (no startPos) gives 0, i.e. no seek
        seekTo(playOption.startPos);
        if(playOption.autoplay){
            LOG("option autoplay");
            start();
        }
    }




    private void initMediaPlayer() {
        LOG("initMediaPlayer()");
        // Any earlier player is stopped and counted down before the new one is created, so one
        // instance never holds two players.
        if(null != mMediaPlayer){
            release();
        }
        mMediaPlayer = VideoPlayer.create(context);
        ResMonitorHelper.inc("MPlayer");
        mCurrentState = PlayerState.IDLE;
        mTargetState = PlayerState.IDLE;
    }

    /**
     * 播放
     */
    public void start() {
        LOG("start()");
        // Before READY only the target state changes. For example, start() right after play()
        // leaves the current state IDLE and the target PLAYING, and onPrepared then calls start
        // again.
        if(isInPlaybackState()){
            mMediaPlayer.start();
            mCurrentState = PlayerState.PLAYING;
        }
        mTargetState = PlayerState.PLAYING;
    }

    public void pause(){
        LOG("pause()");
        if(isInPlaybackState()){
            // Calling pause on a player that is not playing changes only the target state.
            if(mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentState = PlayerState.PAUSED;
            }
        }
        mTargetState = PlayerState.PAUSED;
    }

    public void stop(){
        LOG("stop()");
        // Does nothing when there is no player, so the counter is decremented once per player
        // created.
        if(null != mMediaPlayer){
            mMediaPlayer.stop();
            mMediaPlayer = null;
            ResMonitorHelper.dec("MPlayer");
            mCurrentState = PlayerState.IDLE;
            mTargetState = PlayerState.IDLE;
        }
    }

    public void seekTo(double pos){
        LOG("seekTo(" + pos + ")");
        // Converts seconds to milliseconds and truncates: 12.3456 s becomes 12345 ms, and NaN
        // becomes 0.
        int msc = (int) (pos * 1000);
        if(isInPlaybackState()){
            mMediaPlayer.seekTo(msc);
            mSeekWhenPrepared = 0;
        }else{
            // Saved for onPrepared; a later call overwrites it, and 0 means no seek.
            mSeekWhenPrepared = msc;
        }
    }

    /**
     * 单位：S
     */
    public double currentTime(){
        // Returns 0 outside the playback state; for example, a position of 1500 ms gives 1.5.
        if(isInPlaybackState()){
            return (double)mMediaPlayer.getCurrentPosition() / (double) 1000;
        }
        return 0;
    }

    /**
     * 视频时长信息：单位s
     */
    public double duration(){
        if(isInPlaybackState()){
            return (double)mMediaPlayer.getDuration() / (double)1000;
        }
        // Returns -1 outside the playback state, where the duration isn't read.
        return -1;
    }



    public void release(){
        // Works like stop(), but writes no log line when there is no player.
        if(null == mMediaPlayer){
            return;
        }
        LOG("release()");
        stop();
    }


    /**
     * With no callback the event is dropped; if a JSONException occurs, the partly built object is
     * still sent.
     */
    public void onEvent(PlayerEvent event, String data){
        if(null == event){
            return;
        }
        if(null != callback){
            JSONObject info = new JSONObject();
            try {
                info.put("event", event.getEvent());
                info.put("args", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.call(getPlayerId(), info.toString());
        }
    }





    /**
     * 解析播放参数
     */
    private PlayOption tryParsePlayOption(JSONObject option) {
        // Missing keys make optBoolean return false and optDouble return NaN, so an absent
        // startPos ends up as no seek.
        PlayOption ans = new PlayOption();
        if(null == option){
            return ans;
        }
        try {
            boolean loop = option.optBoolean("loop");
            boolean autoplay = option.optBoolean("autoplay");
            boolean muted = option.optBoolean("muted");
            double startPos = option.optDouble("startPos");
            JSONObject extra = option.optJSONObject("extra");
            ans.loop = loop;
            ans.autoplay = autoplay;
            ans.muted = muted;
            ans.startPos = startPos;
            ans.extra = extra;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ans;
    }


    public String getPlayerState() {
        JSONObject ans = new JSONObject();
        try {
            ans.put("playerState", mCurrentState.toString());
            // The time fields, in seconds, are included only while in the playback state.
            if(isInPlaybackState()){
                ans.put("currentTime", currentTime());
                ans.put("duration", duration());
            }
        } catch (JSONException e) {
        }
        return ans.toString();
    }


    public void unmute(){
        try{
            if(null != mMediaPlayer){
                mMediaPlayer.setVolume(1.0f);
            }
        }catch (Exception e){
        }
    }

    public void mute() {
        try{
            if(null != mMediaPlayer){
                mMediaPlayer.setVolume(0.0f);
            }
        }catch (Exception e){
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }


    /**
     * 不能是IDLE,ERROR,Preparing 状态
     */
    private boolean isInPlaybackState() {
        // Also fails for a null player, so callers may use mMediaPlayer once this check passes.
        return (null != mMediaPlayer
                && mCurrentState != PlayerState.ERROR
                && mCurrentState != PlayerState.IDLE
                && mCurrentState != PlayerState.PREPARING);
    }

    private static void LOG(String log){
        Log.w(TAG, log);
        MyPlugin.i().traceInfo(log);
    }
}
