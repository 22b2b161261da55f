/*
 * Hosts a video player inside a plugin-managed container and bridges it to JavaScript.
 * createPlayer builds the view, gives it a random id and posts it into the container; play() then
 * parses JSON options, builds a VodView through VodViewProvider and starts it. Player callbacks
 * update playerState and become JSON events sent through the IPluginCallback with the player id. A
 * preset frame from FramePlayer is hidden once playback is prepared or rendering, and is shown
 * again shortly before the end by a timed runnable. The control bar, back button and exit hint are
 * built lazily when the controls option is on, and key and touch handling follow flags that
 * onStateChanged derives from the screen mode.
 */
package com.britenia.plugin.player.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britenia.libs.player.PlayerListener;
import com.britenia.libs.player.VodView;
import com.britenia.libs.player.decoder.IMediaPlayer;
import com.britenia.libs.player.source.MediaSource;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.frame.FramePlayer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.PlayerHelper;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.player.VodViewProvider;
import com.britenia.plugin.player.def.PlayOption;
import com.britenia.plugin.player.def.PlayParams;
import com.britenia.plugin.player.def.PlayerEvent;
import com.britenia.plugin.player.def.PlayerState;
import com.britenia.plugin.player.views.playlist.LiveMenuRecycleView;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QsyPlayerView extends FrameLayout implements PlayerControlsView.MediaPlayerControl {
    private static final String TAG = "QsyPlayerView";
    private static final boolean DEBUG = true;

    /**
     * Target rectangle in container coordinates; the constructor replaces this default with the
     * caller's rect, and isFullScreen and the player factory both read it.
     */
    protected Rect cfgPosition = new Rect();
    private VodView mPlayer;
    private RelativeLayout rootLayout;

    /**
     * Id of the playlist item now playing; handlePlayNext looks it up in playItems to find the
     * next one.
     */
    private String curId;
    private List<PlayItem> playItems;
    private boolean enableControlBar = false;
    private boolean enableTouchBackView = false;
    /**
     * Set once, by the first setPosition call, so it keeps the screen mode the view started in
     * even after later resizes.
     */
    private Boolean initState = null;   // null: 未初始化, true: 全屏, false: 半屏
    /**
     * True only with the control bar on in full screen; dispatchKeyEvent ignores every key while
     * it is false.
     */
    private boolean respKeyEvent = false;
    private PlayerState playerState = PlayerState.IDLE;
    private long mDuration = 0;
    /**
     * Fires near the end of playback to show the preset frame before the player goes black. If
     * more than 130 ms are left, it posts itself again to land about 120 ms before the end.
     * Example: duration 60000, position 59000 leaves 1000, so it reruns after 1000 - 100 - 20 =
     * 880 ms.
     */
    private Runnable framePreSetRun = new Runnable() {

        // Counts runs over the whole life of this view and is never reset; after the fourth run
        // the runnable stops rescheduling itself and only acts if 130 ms or less remain.
        private int exeCount = 0;

        @Override
        public void run() {
            exeCount ++;
            if (mPlayer != null) {
                long pos = mPlayer.getCurrentPosition();
                long duration = mPlayer.getDuration();
                // Gives up when the player has no duration, has not started or is paused, so a
                // stale post after stop or pause does nothing.
                if (duration <= 0 || pos <= 0 || !mPlayer.isPlaying()) {
                    Log.i(TAG, String.format("framePreSetRun abandon, pos: %s, duration: %s, playing: %s", pos, duration, mPlayer.isPlaying()));
                    return;
                }
                long leftTime = duration - pos;
                if (leftTime <= 130) {
                    // 尝试预显示画面
                    FramePlayer.tryPreShowFrame(getPlayerFillMode());
                } else {
                    if (exeCount > 3) {
                        return;
                    }
                    // 再次设置预显示监听
                    Worker.M.postDelayed(this, leftTime - BLACK_PROTECT_TIME - 20);
                }
            }
        }
    };

    private TextView mToast;

    private AtomicBoolean exiting = new AtomicBoolean(false);
    /**
     * Posted 3 seconds after a back press to hide the exit hint; handleBackPressed removes it
     * before reposting, so each new press restarts the full 3 seconds.
     */
    private Runnable dismissToast = new Runnable() {
        @Override
        public void run() {
            if (mToast != null) {
                mToast.setVisibility(INVISIBLE);
            }
            exiting.set(false);
        }
    };

    private PlayerControlsView controlsView;
    private PlayerBackView backView;


    private RelativeLayout playerContainer;

    private IViewContainer viewContainer;
    private String playerId;
    // 用于js回调
    private IPluginCallback callback;

    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * Whether onCompletion may advance to the next playlist item; it defaults to true until
     * setPlayListInfo says otherwise.
     */
    private boolean playNext = true;
    /**
     * Set when a playlist arrives before the control bar exists; initControlsView replays
     * setPlayListInfo once the bar is built.
     */
    private boolean delaySetPlayList = false;
    private PlayParams playParams;

    // 视频缓冲区第一帧保护时长
    private static final long FIRST_PROTECT_TIME = 1000;
    // 黑屏帧保护时长
    private static final long BLACK_PROTECT_TIME = 100;

    /**
     * Only the view tree is built here; the player is created by play(), and the controls only
     * when the controls option is on.
     */
    public QsyPlayerView(Context context, IViewContainer container, Rect cfgPosition) {
        super(context, null);
        this.cfgPosition = cfgPosition;
        this.viewContainer = container;
        initView();
    }

    private void initView() {
        rootLayout = new RelativeLayout(getContext());
        // A size of -1 is MATCH_PARENT, so the root and the player container fill this view.
        addView(rootLayout, -1, -1);

        playerContainer = new RelativeLayout(getContext());
        rootLayout.addView(playerContainer, -1, -1);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    private void initControlsView() {
        // Guards against building the controls twice, since every play() with controls on reaches
        // this method.
        if (controlsView != null) {
            return;
        }

        // The controls get their own full-size layer above the player container, so the player can
        // be swapped without touching them.
        RelativeLayout ctlContainer = new RelativeLayout(getContext());
        rootLayout.addView(ctlContainer, -1, -1);

        controlsView = new PlayerControlsView(getContext());
        RelativeLayout.LayoutParams lp =new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ctlContainer.addView(controlsView, lp);

        // 安卓返回键退出提示
        mToast = new TextView(getContext());
        mToast.setText("再按一次返回键退出");
        mToast.setTextSize(Utils.dp2px(20));
        mToast.setTextColor(Color.WHITE);
        mToast.setBackgroundColor(Color.parseColor("#000000"));
        mToast.setPadding(Utils.dp2px( 15), Utils.dp2px( 8),
                Utils.dp2px( 15), Utils.dp2px( 8));
        lp =new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.bottomMargin = Utils.dp2px(100);
        ctlContainer.addView(mToast, lp);
        mToast.setVisibility(INVISIBLE);

        // 控制栏右下角返回按钮信息显示
        backView = new PlayerBackView(getContext());
        backView.setOnClickListener(v -> handleBackPressed());
        int size = Utils.dp2px(100);
        lp =new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.bottomMargin = Utils.dp2px(80);
        lp.rightMargin = Utils.dp2px(20);
        ctlContainer.addView(backView, lp);

        controlsView.setPlayer(this);
        // On a playlist click the current video is stopped and only the item id goes to JS; this
        // view does not load the new URL itself, so the next play() call has to come from the JS
        // side.
        controlsView.setOnPlayItemClickListener(playItem -> {
            Log.i(TAG, playItem.toString());
            stop();
            // 触发播放指定id的视频
            onEvent(PlayerEvent.PLAYITEMCLICK, playItem.id);
        });
        controlsView.bringToFront();
        backView.bringToFront();

        // 默认是隐藏的
        controlsView.setVisibility(INVISIBLE);
        backView.setVisibility(INVISIBLE);

        // Each tap toggles the control bar and, in full screen, the back button; returning false
        // leaves the touch unconsumed for other listeners.
        this.setOnTouchListener((v, event) -> {
            if (controlsView != null && enableControlBar) {
                if (controlsView.isShowing()) {
                    controlsView.hide();
                } else {
                    controlsView.activeUI();
                }
            }
            if (backView != null && enableTouchBackView) {
                backView.switchShow();
            }
            return false;
        });

        // 设置播放列表信息
        if (delaySetPlayList) {
            setPlayListInfo(curId, playItems, playNext);
        }

        // Posted so the control layer is raised after the current layout pass and stays above the
        // player layer.
        post(() -> {
            ctlContainer.bringToFront();
        });
    }

    // 初始化播放器
    private void initPlayer(PlayParams playParams) {
        // Only one player is kept: the old one is stopped and removed before its replacement is
        // made, so its listener no longer reaches a view on screen.
        if(mPlayer != null) {
            stop();
            playerContainer.removeView(mPlayer);
        }
        mPlayer = getVideoView(playParams.getPlayOption());

        // 设置播放器缩放类型
        mPlayer.setFillMode(playParams.getPlayOption().fillMode);

        // 设置播放器监听
        mPlayer.setPlayerListener(getListener());

        // 设置播放器居中
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        // 全屏播放设置为黑色
        if (isFullScreen()) {
            mPlayer.setBackgroundColor(Color.BLACK);
        }
        playerContainer.addView(mPlayer, lp);
    }

    private PlayerListener getListener() {
        return new PlayerListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.e(TAG, String.format("onError(%s, %s)", what, extra));
                // The first error switches the option to fallback mode and restarts the same URL
                // with a new player. Once fallbackMode is set, a second error takes the path
                // below, which ends playback and reports it.
                if (playParams != null && !playParams.getPlayOption().fallbackMode) {
                    // 自动切换播放器内核，重新初始化播放器并播放
                    Log.i(TAG, "!!!auto change player engine!!!");
                    playParams.setFallbackMode();
                    initPlayer(playParams);
                    playInternal(playParams);
                    return true;
                }

                // 出错退出播放，隐藏预设画面
                FramePlayer.hideFrame(cfgPosition);
                stop();
                playerState = PlayerState.ERROR;
                // The args string carries both codes, e.g. what 1 and extra -1004 give "(1,
                // -1004)".
                onEvent(PlayerEvent.ERROR,
                        String.format("(%s, %s)", what, extra));
                return true;
            }

            @Override
            public void onPrepared(IMediaPlayer player) {
                int duration = player.getDuration();
                Log.i(TAG, "onPrepared, duration = " + duration);
                // Cached so getDuration can answer without asking the player; stop and
                // playInternal reset it to 0.
                mDuration = duration;

                // 延迟隐藏预设画面
                Worker.M.postDelayed(() -> {
                    FramePlayer.hideFrame(cfgPosition);
                }, 2000);

                // 发送事件
                onEvent(PlayerEvent.CAN_PLAY, null);
                playerState = PlayerState.READY;
                // State goes straight to PLAYING when autoplay is on, since playInternal has
                // already called start by then.
                if (playParams != null && playParams.getPlayOption().autoplay) {
                    playerState = PlayerState.PLAYING;
                }
            }

            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                Log.i(TAG, "onSeekComplete");
                onEvent(PlayerEvent.SEEKED, null);
            }

            @Override
            public void onCompletion(IMediaPlayer mp) {
                Log.i(TAG, "onCompletion");
                // 尝试预显示帧画面
                FramePlayer.tryPreShowFrame(getPlayerFillMode());
                if (handlePlayNext()) {
                    return;
                }
                onEvent(PlayerEvent.ENDED, null);
                playerState = PlayerState.PLAY_END;
            }

            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                // Any value other than 100 counts as buffering, including 0, so a buffering event
                // can come several times before the single buffered event.
                if (percent != 100) {
                    // 当前正在缓冲更新中。
                    Log.i(TAG, "onBuffering " + percent);
                    onEvent(PlayerEvent.BUFFERING, null);
                } else {
                    // 当前视频缓冲已结束。
                    Log.i(TAG, "onBuffered " + percent);
                    onEvent(PlayerEvent.BUFFERED, null);
                }
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
                Log.i(TAG, "onVideoSizeChanged  " + width + " x " + height);
                mVideoWidth = width;
                mVideoHeight = height;
                // Builds the payload in the form target.children[0].videoWidth/videoHeight, e.g.
                // {"target":{"children":[{"videoWidth":1920,"videoHeight":1080}]}}.
                JSONObject jo = new JSONObject();
                try {
                    JSONObject target = new JSONObject();
                    jo.put("target", target);
                    JSONArray children = new JSONArray();
                    target.put("children", children);
                    JSONObject tmp = new JSONObject();
                    tmp.put("videoWidth", mVideoWidth);
                    tmp.put("videoHeight", mVideoHeight);
                    children.put(tmp);
                } catch (Exception ignored) {}
                onEvent(PlayerEvent.LOADED_METADATA, jo.toString());
            }

            @Override
            public void onRenderedFirstFrame(IMediaPlayer mp) {
                // The end-of-playback preset is scheduled only once real frames are on screen, so
                // position and duration are known.
                doPresetFrame();
                // 延迟隐藏预设画面
                Worker.M.postDelayed(() -> {
                    FramePlayer.hideFrame(cfgPosition);
                }, 200);
            }
        };
    }

    /**
     * Returns true only when curId is found and is not the last item. An unknown id gives index -1
     * + 1 = 0, which is rejected, so nothing auto-advances. With playNext off it never advances.
     */
    private boolean handlePlayNext() {
        // 自动播放下一个
        if (playNext && !TextUtils.isEmpty(curId) && playItems != null && !playItems.isEmpty()) {
            // calcPlayListIndex returns -1 for an unknown id, which turns into 0 here.
            int index = calcPlayListIndex(playItems, curId) + 1;
            if (index == 0 || index >= playItems.size()) {
                return false;
            }
            PlayItem item = playItems.get(index);
            if (item != null) {
                stop();
                onEvent(PlayerEvent.PLAYITEMCLICK, item.id);
                return true;
            }
        }
        return false;
    }

    //派发按键事件给js
    private void dispatchKeyDown2Js(String key) {
        onEvent(PlayerEvent.KEY_DOWN, key);
    }

    /**
     * Schedules framePreSetRun to fire FIRST_PROTECT_TIME before the end. Example: duration 60000
     * and position 2000 post it after 57000 ms, about 1 second before the end; videos with 5
     * seconds or less left get no schedule.
     */
    private void doPresetFrame() {
        long position = getCurrentPosition();
        long duration = getDuration();
        // 只处理剩余时长超过5秒的视频
        if (duration > 0 && duration - position > 5000) {
            // 设置延迟时间处理画面预显示
            Worker.M.postDelayed(framePreSetRun, duration - position - FIRST_PROTECT_TIME);
        }
    }

    private void playInternal(PlayParams playParams) {
        if (mPlayer == null) {
            Log.e(TAG, "mPlayer is null???");
            return;
        }
        PlayOption po = playParams.getPlayOption();
        // Clears the cached duration so getDuration asks the new source until onPrepared caches it
        // again.
        this.mDuration = 0;
        playerState = PlayerState.PREPARING;
        MediaSource mediaSource = MediaSource.fromUrl(playParams.getUrl());
        if (po.loop != null && po.loop) {
            mediaSource.setLoop(true);
        }
        mPlayer.setMediaSource(mediaSource);

        // 设置播放配置
        if (po.muted != null && po.muted) {
            mPlayer.setMuted(true);
        }
        // controls 处理
        if (po.controls != null) {
            handleDisplayControls(po.controls);
        }
        // startPos
        if (po.startPos != null) {
            // startPos is in seconds and turned into milliseconds, e.g. 12.5 seeks to 12500;
            // values of 1 or less, and NaN from a missing key, start from the beginning.
            if (po.startPos > 1) {
                mPlayer.seekTo((int) (po.startPos * 1000));
            }
        }
        // play
        if (po.autoplay != null && po.autoplay) {
            mPlayer.start();
        }

        if (po.extra != null) {
            if (controlsView != null) {
                String controlBarFocusColor = po.extra.optString("controlBarFocusColor");
                if (!TextUtils.isEmpty(controlBarFocusColor)) {
                    try {
                        // Color.parseColor throws on a malformed string, and the catch leaves the
                        // default focus color in place.
                        int color = Color.parseColor(controlBarFocusColor);
                        controlsView.setFocusColor(color);
                        LiveMenuRecycleView.setFocusedColor(color);
                    } catch (Exception ignore) {}
                }
            }

            try {
                // Only the string "1" turns on the live layout; anything else, including a missing
                // key, picks the normal mode.
                boolean liveUIMode = "1".equals(po.extra.optString("liveUIMode"));
                controlsView.setMode(liveUIMode);
            } catch (Exception ignore) {}
        }
    }

    // 处理controls逻辑
    private void handleDisplayControls(boolean controls) {
        if (controls) {
            // 处理播放控制按钮
            initControlsView();
            // Focus moves to the descendants first, so the control bar's buttons receive focus
            // before this view.
            setFocusable(true);
            setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            enableControlBar = true;
            if (controlsView != null) {
                controlsView.activeUI();
            }
        } else {
            setFocusable(false);
            enableControlBar = false;
            if (controlsView != null) {
                controlsView.setVisibility(INVISIBLE);
            }
        }
        // Recomputes key and back-button flags from the screen mode recorded at the first
        // setPosition.
        onStateChanged(initState);
    }

    private void handleBackPressed() {
        dispatchKeyDown2Js("back");
        Worker.M.removeCallbacks(dismissToast);
        // The hint stays up 3 seconds after the last press; the JS side receives "back" on every
        // press and decides whether to exit.
        Worker.M.postDelayed(dismissToast, 3000);
        exiting.set(true);
        if(mToast != null)
            mToast.setVisibility(VISIBLE);
    }

    private boolean isFullScreen() {
        return DeviceInfo.isFullScreen(getContext(), cfgPosition);
    }

    /**
     * Sends {"event": ..., "args": msg} with this player's id; a null msg leaves out the args key,
     * because JSONObject.put with a null value removes the mapping. Nothing is sent after release
     * clears the callback.
     */
    private void onEvent(PlayerEvent event, String msg) {
        if (event == null) {
            return;
        }
        if (callback != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("event", event.getEvent());
                obj.put("args", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.call(getPlayerId(), obj.toString());
        }
    }

    /**
     * A missing key falls back to the JSONObject opt defaults: false for flags, NaN for startPos
     * and "auto" for fillMode. With a null object the PlayOption constructor's defaults are kept.
     */
    private PlayOption tryParsePlayOption(JSONObject jo) {
        PlayOption option = new PlayOption();
        if (jo == null) {
            return option;
        }
        try {
            boolean loop = jo.optBoolean("loop");
            boolean autoPlay = jo.optBoolean("autoplay");
            boolean controls = jo.optBoolean("controls");
            boolean muted = jo.optBoolean("muted");
            double startPos = jo.optDouble("startPos");
            boolean plPlayerEnabled = jo.optBoolean("plPlayerEnabled");
            String fillMode = jo.optString("fillMode", "auto");
            JSONObject extra = jo.optJSONObject("extra");

            option.loop = loop;
            option.autoplay = autoPlay;
            option.controls = controls;
            option.muted = muted;
            option.startPos = startPos;
            option.plPlayerEnabled = plPlayerEnabled;
            option.fillMode = fillMode;
            option.extra = extra;
        } catch (Exception ignore) {}
        return option;
    }

    private void setCallback(IPluginCallback callback) {
        this.callback = callback;
    }

    private boolean canResponseKeyEvent() {
        return enableControlBar && respKeyEvent;
    }

    /**
     * In full screen with the control bar on, keys and the touch back button are enabled. Without
     * the control bar, keys are off and the back button can be toggled by touch only after going
     * from half screen to full screen.
     */
    private void onStateChanged(boolean fullscreen) {
        // Nothing is decided until setPosition has recorded the starting screen mode.
        if (initState == null) {
            return;
        }
        if (enableControlBar) { // 开启控制条情况
            if (fullscreen) {
                enableTouchBackView = true;
                respKeyEvent = true;
            } else {
                // 半屏不需要控制条显示触发
                enableTouchBackView = false;
                if (backView != null) {
                    backView.setVisibility(GONE);
                }

                respKeyEvent = false;
            }
        } else {// 未开启控制条情况
            respKeyEvent = false;
            if (controlsView != null) {
                controlsView.setVisibility(GONE);
            }
            if (initState == false && fullscreen == true) {// 半屏->全屏
                enableTouchBackView = true;
            } else {
                enableTouchBackView = false;
                if (backView != null) {
                    backView.setVisibility(GONE);
                }
            }
        }
    }

    private void debug(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    @Override
    public void pause() {
        debug("pause.");
        if(null != mPlayer) {
            mPlayer.pause();
            playerState = PlayerState.PAUSED;
        }
    }

    @Override
    public void start() {
        debug("start.");
        if(null != mPlayer) {
            mPlayer.start();
            playerState = PlayerState.PLAYING;
        }
    }

    @Override
    public long getDuration() {
        // Prefers the value cached at onPrepared and asks the player only before that, returning 0
        // when there is none.
        if (mDuration > 0) {
            return mDuration;
        }
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        // Any exception from the player while it is being torn down or rebuilt is reported as
        // position 0.
        try {
            return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void seekTo(long i) {
        debug("seekTo " + i);
        // SEEKING is sent before the seek; SEEKED follows from onSeekComplete. The position is in
        // milliseconds and narrowed to int.
        onEvent(PlayerEvent.SEEKING, null);
        if(null != mPlayer)
            mPlayer.seekTo((int)i);
    }

    public void stop() {
        if(null != mPlayer) {
            mPlayer.stop();
            mDuration = 0;
            playerState = PlayerState.STOPPED;
        }
        // Cancels a pending end-of-playback preset, so a stopped or replaced video never shows the
        // frame.
        Worker.M.removeCallbacks(framePreSetRun);
        debug("stop.");
    }

    public void setPosition(Rect position) {
        cfgPosition.set(position);
        if(initState == null) {
            // Only the first call records the mode; resize calls this again but cannot change
            // initState.
            initState = new Boolean(isFullScreen());
        }
    }

    public String getPlayerId() {
        return playerId;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!canResponseKeyEvent()) {
            return false;
        }
        int keyCode = event.getKeyCode();
        // Back and Escape are consumed on both key down and key up but act only on key up, so one
        // press gives one action: first it closes the bar, then it shows the exit hint.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && controlsView != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (controlsView.isShowing()) {
                    controlsView.hide();
                } else {
                    handleBackPressed();
                }
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                && controlsView != null
                && !controlsView.isShowing()) {
            controlsView.activeUI();
            return true;
        }

        // Other keys go to the control bar, which reports whether it handled them.
        return (controlsView != null && controlsView.dispatchKeyEvent(event));
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void unmute() {
        debug("unmute.");
        if(null != mPlayer)
            mPlayer.setMuted(false);
    }

    public void mute() {
        debug("mute.");
        if(null != mPlayer)
            mPlayer.setMuted(true);
    }

    public void setVolume(float gain) {
        debug("setVolume " + gain);
        if(null != mPlayer)
            mPlayer.setVolume(gain);
    }

    public float getVolume() {
        if(null != mPlayer)
            return mPlayer.getVolume();
        // Reports 1.0 when there is no player.
        return 1.0f;
    }

    @Override
    public boolean isPlaying() {
        if(null != mPlayer)
            return mPlayer.isPlaying();
        return false;
    }

    @Override
    public boolean canPause() {
        return isPlaying();
    }

    @Override
    public boolean canSeek() {
        // A duration of 0 means no player or not prepared yet, so seeking is refused.
        return getDuration() != 0;
    }

    public void setPlayListInfo(String curId, List<PlayItem> playItems, boolean playNext) {
        // An empty or null list is ignored and the previous playlist, id and playNext value stay
        // in effect.
        if (playItems == null || playItems.size() == 0) {
            return;
        }

        this.curId = curId;
        this.playItems = playItems;
        this.playNext = playNext;
        if (controlsView != null) {
            delaySetPlayList = false;
            int index = calcPlayListIndex(playItems, curId);
            controlsView.setPlayList(playItems, index);
        } else {
            delaySetPlayList = true;
        }
    }

    /**
     * Linear search for the first item whose id equals the given one, or -1 when none does;
     * duplicate ids resolve to the earliest.
     */
    private int calcPlayListIndex(List<PlayItem> playItems, String id) {
        int res = -1;

        for (int i = 0; i < playItems.size(); i++) {
            PlayItem playItem = playItems.get(i);
            if (playItem.id.equals(id)) {
                res = i;
                break;
            }
        }

        return res;
    }

    /**
     * Returns JSON of the form {"playerState":"PLAYING"} built from the current state.
     */
    public String getPlayerState() {
        JSONObject ans = new JSONObject();
        try {
            ans.put("playerState", playerState.toString());
        } catch (JSONException ignore) {}

        return ans.toString();
    }

    /**
     * 指定视频源播放
     */
    public boolean play(String url, JSONObject data) {
        debug("play " + url);
        PlayOption option = tryParsePlayOption(data);
        playParams = new PlayParams(url, option);
        initPlayer(playParams);
        playInternal(playParams);
        return true;
    }

    public double currentTime() {
        // Converts milliseconds to seconds, e.g. 90500 gives 90.5.
        return getCurrentPosition() / 1000.0;
    }

    public double duration() {
        return getDuration() / 1000.0;
    }

    /**
     * 重新设置位置大小
     */
    public void resize(Rect rect) {
        debug("setPosition " + rect);
        // Flags are recomputed only when the rect actually changes, but the container resize and
        // relayout happen every time.
        if (!rect.equals(cfgPosition)) {
            setPosition(rect);
            onStateChanged(isFullScreen());
        }
        viewContainer.resize(this, rect);
        if(mPlayer != null) {
            mPlayer.forceLayout();
        }
    }

    public void release() {
        stop();
        // The callback is cleared after removal, so events fired while the view detaches are
        // dropped.
        viewContainer.removeView(this);
        callback = null;
        debug("release.");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        debug("onDetachedFromWindow");
        // Detaching from the window also tells PlayerHelper to destroy the entry for this player
        // id.
        PlayerHelper.destroyPlayer(getPlayerId());
    }

    public static QsyPlayerView createPlayer(IViewContainer container, Rect position, IPluginCallback callback) {
        Context context = MyPlugin.i().getHostContext();
        QsyPlayerView ctrl = new QsyPlayerView(context, container, position);
        ctrl.setPlayerId(Utils.randomId());
        ctrl.setCallback(callback);
        ctrl.setPosition(position);
        // Adding to the container is posted to the main worker, so the returned view is not yet
        // attached when this method returns.
        Worker.M.post(() -> {
            int zIndex = ZIndexCalc.getZIndexByType("video");
            container.addView(ctrl, position, zIndex);
        });
        return ctrl;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        Log.i(TAG, "-------------finalize--------------");
    }

    private VodView getVideoView(PlayOption playOption) {
        boolean usePLPlayer = false;
        // The PL engine is used when asked for explicitly, or when the source is marked "live" in
        // extra.srcType and DeviceInfo.isSmdtDevice() reports true.
        if (playOption != null && playOption.plPlayerEnabled != null && playOption.plPlayerEnabled) {
            usePLPlayer = true;
        }
        if (!usePLPlayer) {
            boolean isLive = playOption.extra != null && "live".equals(playOption.extra.optString("srcType"));
            if (isLive && DeviceInfo.isSmdtDevice()) {
                usePLPlayer = true;
            }
        }
        VodViewProvider.PlayerOption option = new VodViewProvider.PlayerOption(usePLPlayer, cfgPosition, playOption.controls);
        // fallbackMode is passed along so the provider can pick another engine after onError has
        // switched it on.
        return VodViewProvider.createPlayer(getContext(), option, playOption.fallbackMode);
    }

    private String getPlayerFillMode() {
        // Returns null before the first play(), and that null is what FramePlayer receives as the
        // fill mode.
        if (playParams == null) {
            return null;
        }
        return playParams.getPlayOption().fillMode;
    }
}
