/*
 * Hosts a video player inside a frame layout and turns the underlying media player's callbacks
 * into PlayerEvent notifications, which subclasses receive through onEvent. The caller is expected
 * to construct the view, call initMediaPlayer to pick and attach a backend, then call play with
 * options; setPositionAndSize and resize keep cfgPosition, the render surface and the letterbox
 * size in step. The controls bar, toast and back button are built lazily the first time controls
 * are enabled, and a pending playlist is replayed at that point. Key and touch handling depend on
 * three flags (enableControlBar, respKeyEvent, enableTouchBackView), which onStateChanged
 * recomputes from the fullscreen state and the fullscreen state first seen.
 */
package com.britenia.plugin.player.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.frame.FramePlayer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.player.def.PlayOption;
import com.britenia.plugin.player.def.PlayerEvent;
import com.britenia.plugin.player.impl.MediaPlayerBase;
import com.britenia.plugin.player.impl.impl.CommonAndroidPlayer;
import com.britenia.plugin.player.impl.impl.ExoAndroidPlayer;
import com.britenia.plugin.player.impl.impl.ProxyPlayer;
import com.britenia.plugin.player.mp.ViewHolder;
import com.britenia.plugin.player.views.playlist.LiveMenuRecycleView;
import com.britenia.plugin.utils.Traces;
import com.britenia.sunday.plugin.base.DeviceInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MediaPlayerEvents to receive backend callbacks and MediaPlayerControl so the controls
 * bar can drive playback through this view.
 */
abstract class QsyPlayerViewBase extends FrameLayout implements MediaPlayerBase.MediaPlayerEvents, PlayerControlsView.MediaPlayerControl
{
    /**
     * Lead time in ms subtracted from the remaining duration when the first pre-show check is
     * scheduled from the first frame.
     */
    private static final long FIRST_PROTECT_TIME = 1000;
    /**
     * Margin in ms subtracted, together with a further 20 ms, when framePreSetRun reschedules
     * itself closer to the end.
     */
    private static final long BLACK_PROTECT_TIME = 100;
    private static final String TAG = "QsyPlayerViewBase";
    private RelativeLayout rootLayout;
    private RelativeLayout playerContainer;
    private ProxyPlayer mPlayer;
    private View playerView;
    private PlayerControlsView controlsView;
    protected Rect cfgPosition = new Rect();
    private String playerId;
    private TextView mToast;
    private PlayerBackView backView;
    private boolean enableControlBar = false;
    /**
     * Tri-state: null until setPositionAndSize first runs, then latched to whether the view was
     * fullscreen at that moment; onStateChanged does nothing while it is null.
     */
    private Boolean initState = null;
    /**
     * Ensures LOADED_METADATA is sent once per media player; initMediaPlayer resets it.
     */
    private boolean metadataNotified = false;
    private int mVideoWidth;
    private int mVideoHeight;
    private String firstFrame = "";
    private String lastFrame = "";
    /**
     * Uptime at construction, used as the base for the elapsed-time figures in trace output.
     */
    protected long mPlayerViewCreateTime = 0;
    /**
     * True during the window after the first back press in which a second press ends playback;
     * dismissToast clears it.
     */
    private AtomicBoolean exiting = new AtomicBoolean(false);
    /**
     * Ends the double-back window by hiding the toast and clearing exiting, so the next back press
     * starts a new window.
     */
    private Runnable dismissToast = new Runnable()
    {
        @Override public void run()
        {
            if(mToast!= null)
            {
                mToast.setVisibility(INVISIBLE);
            }
            exiting.set(false);
        }
    };
    private boolean enableTouchBackView = false;
    private boolean respKeyEvent = false;
    private List<PlayItem> playItems;
    // Pre-shows the frame player shortly before playback reaches the end.
    private Runnable framePreSetRun = new Runnable()
    {
        // Kept in this single runnable instance, so the limit of three reschedules counts every
        // run on this view.
        private int exeCount = 0;

        @Override public void run()
        {
            ++exeCount;
            if(mPlayer!= null)
            {
                long position = mPlayer.getCurrentPosition();
                long duration = mPlayer.getDuration();
                // Gives up when the duration or position is unknown or playback is not running,
                // for example after a pause.
                boolean stopped = duration<=0 || position<=0 || !mPlayer.isPlaying();
                if(stopped)
                {
                    Log.i(TAG, String.format("framePreSetRun abandon, pos: %s, duration: %s, playing: %s",
                            position, duration, mPlayer.isPlaying()));
                    trace(String.format("framePreSetRun abandon, exeCount: %s", exeCount));
                    return;
                }
                // Within 130 ms of the end the frame is pre-shown; otherwise the check is
                // rescheduled. Example: 1000 ms left gives a delay of 1000-100-20 = 880 ms, and
                // the next run finds about 120 ms left and pre-shows.
                if((duration-position)<=130)
                {
                    trace(String.format("framePreSetRun, diff: %s ms, exeCount: %s", duration-position, exeCount));
                    FramePlayer.tryPreShowFrame();
                }
                else
                {
                    // Stops rescheduling after the fourth run when the end is still more than 130
                    // ms away.
                    if(exeCount>3)
                    {
                        trace(String.format("framePreSetRun stop, diff: %s ms," + "exeCount: %s", duration-position, exeCount));
                        return;
                    }
                    trace(String.format("framePreSetRun delay, diff: %s ms," + "exeCount: %s", duration-position, exeCount));
                    MyPlugin.getHandler().postDelayed(this, (duration-position)-BLACK_PROTECT_TIME-20);
                }
            }
        }
    };
    /**
     * Whether completion moves on to the next playlist item; set by setPlayListInfo.
     */
    private boolean playNext = true;
    private String curId;
    /**
     * Set when a playlist arrives before the controls bar exists, so initControlsView can replay
     * setPlayListInfo with the stored fields.
     */
    private boolean delaySetPlayList = false;
    protected IViewContainer targetContainer;

    /**
     * Stores the target rectangle and container used later by the surface-based backend; the media
     * player and the controls are not created here.
     */
    public QsyPlayerViewBase(Context context, IViewContainer container, Rect location)
    {
        super(context, null);
        mPlayerViewCreateTime = SystemClock.uptimeMillis();
        trace(String.format("%s.createView %s %s ms", PRE, location.toShortString(),
                Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
        cfgPosition = location;
        targetContainer = container;
        initView();
    }

    /**
     * Builds only the root layout and the player container; player views and the controls are
     * added later.
     */
    private void initView()
    {
        addView((rootLayout = new RelativeLayout(getContext())), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        playerContainer = new RelativeLayout(getContext());
        rootLayout.addView(playerContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Idempotent: returns at once if the controls already exist. It adds the controls bar along
     * the bottom, the double-back toast centred 100 dp above the bottom, and the back button at
     * bottom-right 80 dp up, all starting invisible.
     */
    private void initControlsView()
    {
        if(controlsView!= null)
        {
            return;
        }
        controlsView = new PlayerControlsView(getContext());
        RelativeLayout.LayoutParams controlsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(controlsView, controlsParams);
        mToast = new TextView(getContext());
        mToast.setText("再按一次返回键退出");
        mToast.setTextSize(20);
        mToast.setTextColor(Color.WHITE);
        mToast.setBackgroundColor(Color.parseColor("#000000"));
        mToast.setPadding(dp2px(15), dp2px(8), dp2px(15), dp2px(8));
        RelativeLayout.LayoutParams toastParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT); //宽高
        toastParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toastParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        toastParams.bottomMargin = dp2px(100);
        rootLayout.addView(mToast, toastParams);
        mToast.setVisibility(INVISIBLE);
        backView = new PlayerBackView(getContext());
        backView.setOnClickListener(new OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // With the control bar on and the view first seen fullscreen, the back button ends
                // playback; otherwise the press is forwarded to the subclass as a KEY_DOWN "back"
                // event.
                if(enableControlBar && initState)
                {
                    stop();
                    onEvent(PlayerEvent.ENDED, null);
                }
                else
                {
                    dispatchKeyDown2Js("back");
                }
            }
        });
        RelativeLayout.LayoutParams backViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        backViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        backViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        backViewParams.bottomMargin = dp2px(80);
        rootLayout.addView(backView, backViewParams);
        backView.setVisibility(INVISIBLE);
        // This view is the control target, so the bar's play, pause and seek calls go through the
        // overrides below.
        controlsView.setPlayer(this);
        controlsView.setOnPlayItemClickListener(new OnItemClickListener()
        {
            @Override public void onItemClicked(PlayItem playItem)
            {
                Log.i(TAG, playItem.toString());
                stop();
                onEvent(PlayerEvent.PLAYITEMCLICK, playItem.id);
            }
        });
        controlsView.bringToFront();
        controlsView.setVisibility(INVISIBLE);
        // A tap toggles the controls bar when it is enabled and toggles the back button when touch
        // is allowed for it.
        setOnTouchListener(new OnTouchListener()
        {
            @Override public boolean onTouch(View v, MotionEvent event)
            {
                if(controlsView!= null)
                {
                    if(enableControlBar)
                    {
                        if(controlsView.isShowing())
                        {
                            controlsView.hide();
                        }
                        else
                        {
                            controlsView.activeUI();
                        }
                    }
                }
                if(backView!= null && enableTouchBackView)
                {
                    backView.switchShow();
                }
                // Returns false so the touch is not consumed and still reaches other handlers.
                return false;
            }
        });
        // Replays a playlist that setPlayListInfo stored before the controls bar existed.
        if(delaySetPlayList)
        {
            setPlayListInfo(curId, playItems, playNext);
        }
    }

    /**
     * Tears down any previous player and recycled surface, then picks a backend: ExoAndroidPlayer
     * inside playerContainer when plPlayerEnabled or the cached "app.feature.exoplayer" flag
     * (defaulting to Utils.forceExoPlayer) is true, otherwise CommonAndroidPlayer rendering into a
     * surface holder placed in targetContainer at cfgPosition.
     */
    public void initMediaPlayer(final boolean plPlayerEnabled)
    {
        if(mPlayer!= null)
        {
            mPlayer.destroy();
            mPlayer.setEventListener(null);
            mPlayer = null;
        }
        // A pooled surface view from the previous player goes back to ViewHolder before a new one
        // is obtained.
        if(playerView!= null && playerView instanceof ViewHolder.MySurfaceView)
        {
            ViewHolder.I.recycleSurfaceView((ViewHolder.MySurfaceView)playerView);
            trace(PRE, String.format("recycleSurfaceView %s ms", Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
            playerView = null;
        }
        metadataNotified = false;
        if(plPlayerEnabled)
        {
            mPlayer = new ProxyPlayer(new ExoAndroidPlayer(getContext()));
            playerView = mPlayer.init(getContext(), playerContainer);
        }
        else
        {
            boolean useExoPlayer = Utils.getCacheBoolean("app.feature.exoplayer", Utils.forceExoPlayer());
            if(useExoPlayer)
            {
                mPlayer = new ProxyPlayer(new ExoAndroidPlayer(getContext()));
                playerView = mPlayer.init(getContext(), playerContainer);
            }
            else
            {
                mPlayer = new ProxyPlayer(new CommonAndroidPlayer(false, true));
                long startTime = SystemClock.uptimeMillis();
                ViewGroup playerVideoHolder = ViewHolder.I.obtainSurface(getContext(), targetContainer, cfgPosition);
                // The obtained holder may already be attached to the container; it is added only
                // when it has no parent, which avoids adding it twice.
                if(playerVideoHolder.getParent() == null)
                {
                    targetContainer.addView(playerVideoHolder, cfgPosition, 0);
                    trace(PRE, String.format("addSurfaceView %s ms", SystemClock.uptimeMillis()-startTime));
                }
                playerView = mPlayer.init(getContext(), playerVideoHolder);
            }
        }
        // Registers this view for callbacks only after the backend and its view are ready.
        mPlayer.setEventListener(this);
        trace(PRE, String.format("initMediaPlayer %s ms", Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
    }

    protected abstract void onEvent(PlayerEvent playerEvent, String param);

    protected static final String PRE = "QVideo";

    private void dispatchKeyDown2Js(String back)
    {
        onEvent(PlayerEvent.KEY_DOWN, back);
    }

    /**
     * Rounds to the nearest pixel: 15 dp at density 2.0 gives 30.5, truncated to 30.
     */
    public int dp2px(float dpValue)
    {
        final float scale = getResources().getDisplayMetrics().density;
        return (int)(dpValue*scale+0.5f);
    }

    /**
     * Hides the frame, reports ERROR with the text "(what, msg)", then stops and disposes the
     * player, so this view needs initMediaPlayer again before it can play.
     */
    @Override public boolean onError(MediaPlayerBase mp, int what, String msg)
    {
        FramePlayer.hideFrame(cfgPosition);
        onEvent(PlayerEvent.ERROR, String.format("(%s, %s)", what, msg));
        mp.stop();
        stop();
        dispose();
        return true;
    }

    /**
     * Forces full volume, reports CAN_PLAY and calls the onPlaying hook if playback has already
     * begun. The frame is hidden after 2000 ms as a fallback in case onFirstFrame does not hide it
     * first.
     */
    @Override public boolean onPrepared(MediaPlayerBase mp)
    {
        mp.setVolume(1.0f);
        MyPlugin.i().postDelay(new Runnable()
        {
            @Override public void run()
            {
                FramePlayer.hideFrame(cfgPosition);
            }
        }, 2000);
        onEvent(PlayerEvent.CAN_PLAY, null);
        if(mp.isPlaying())
        {
            onPlaying();
        }
        return true;
    }

    /**
     * Hook for subclasses, called from onPrepared when the player is already playing at that
     * point.
     */
    protected void onPlaying() {}

    @Override public boolean onSeekComplete(MediaPlayerBase mp, long position)
    {
        onEvent(PlayerEvent.SEEKED, null);
        return true;
    }

    /**
     * Pre-shows the frame, then either starts the next playlist item or reports ENDED, never both.
     */
    @Override public boolean onComplete(MediaPlayerBase mp)
    {
        FramePlayer.tryPreShowFrame();
        if(handlePlayNext())
        {
            return true;
        }
        onEvent(PlayerEvent.ENDED, null);
        return true;
    }

    /**
     * Moves to the item after curId. An unknown curId gives -1+1 = 0 and the last item gives size;
     * both are rejected, so nothing follows. On success it stops and reports PLAYITEMCLICK with
     * the next id; curId is not changed here.
     */
    private boolean handlePlayNext()
    {
        if(playNext && !TextUtils.isEmpty(curId) && playItems!= null && !playItems.isEmpty())
        {
            int index = calcPlayListIndex(playItems, curId);
            ++index;
            if(index!=0 && index<playItems.size())
            {
                PlayItem playItem = playItems.get(index);
                if(playItem!= null)
                {
                    stop();
                    onEvent(PlayerEvent.PLAYITEMCLICK, playItem.id);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps the start flag to BUFFERING or BUFFERED; percent is not used.
     */
    @Override public boolean onBuffering(MediaPlayerBase mp, boolean start, float percent)
    {
        boolean buffering = start;
        if(buffering)
        {
            onEvent(PlayerEvent.BUFFERING, null);
            trace(PRE, String.format("onBufferStart %s ms", Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
        }
        else
        {
            onEvent(PlayerEvent.BUFFERED, null);
            trace(PRE, String.format("onBufferEnd %s ms", Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
        }
        return true;
    }

    @Override public boolean onProgress(MediaPlayerBase mp, long position)
    {
        return false;
    }

    @Override public void onDestroy(MediaPlayerBase mp) {}

    /**
     * Stores the video size, sends LOADED_METADATA once, then letterboxes the video into this
     * view's current size. The JSON payload has the shape target.children[0] with videoWidth and
     * videoHeight.
     */
    @Override public void onVideoSizeChanged(MediaPlayerBase player, int width, int height)
    {
        Log.w(TAG, "player onVideoSizeChanged  "+width+" x "+height);
        mVideoWidth = width;
        mVideoHeight = height;
        // A zero dimension is stored but skips scaling, so resize also skips scaling until a real
        // size arrives.
        if(mVideoWidth==0 || mVideoHeight==0)
        {
            return;
        }
        float videoScale = 1.0f*mVideoWidth/mVideoHeight;
        int width1 = this.getWidth();
        int height1 = this.getHeight();
        float configScale1 = 1.0f*width1/height1;
        int playWidth;
        int playHeight;
        // Fits by the limiting side. Example: 1920x1080 (ratio 1.78) in a 1280x1024 view (1.25)
        // gives 1280x720, while 4:3 video in a 1920x1080 view gives 1440x1080.
        if(videoScale>configScale1)
        {
            playWidth = width1;
            playHeight = (int)(playWidth/videoScale);
        }
        else
        {
            playHeight = height1;
            playWidth = (int)(playHeight*videoScale);
        }
        if(!metadataNotified)
        {
            metadataNotified = true;
            JSONObject data = new JSONObject();
            try
            {
                JSONObject target = new JSONObject();
                data.put("target", target);
                JSONArray children = new JSONArray();
                target.put("children", children);
                JSONObject chl0 = new JSONObject();
                children.put(chl0);
                chl0.put("videoWidth", mVideoWidth);
                chl0.put("videoHeight", mVideoHeight);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            onEvent(PlayerEvent.LOADED_METADATA, data.toString());
        }
        setPlayerRatio(playWidth, playHeight);
    }

    /**
     * Centres the player view at the given size. Pooled surface views take the params through
     * their own updateLayoutParams; other views are relaid out directly.
     */
    private void setPlayerRatio(int width, int height)
    {
        Log.w(TAG, "player setPlayerRatio  "+width+" x "+height);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width, height);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        if(playerView!= null)
        {
            if(playerView instanceof ViewHolder.MySurfaceView)
            {
                ((ViewHolder.MySurfaceView)playerView).updateLayoutParams(lp2);
            }
            else
            {
                playerView.setLayoutParams(lp2);
                playerView.requestLayout();
            }
        }
    }

    /**
     * Schedules the near-end pre-show check and hides the frame 200 ms after the first frame is
     * rendered.
     */
    @Override public boolean onFirstFrame(MediaPlayerBase mp)
    {
        runPresetFrameTimer(mp);
        MyPlugin.i().postDelay(new Runnable()
        {
            @Override public void run()
            {
                FramePlayer.hideFrame(cfgPosition);
            }
        }, 200);
        return true;
    }

    /**
     * Only clips with more than 5 s remaining are scheduled. Example: duration 60000 at position
     * 2000 posts framePreSetRun after 58000-1000 = 57000 ms.
     */
    private void runPresetFrameTimer(MediaPlayerBase mp)
    {
        long position = mp.getCurrentPosition();
        long duration = mp.getDuration();
        if(duration>0 && (duration-position)>5000)
        {
            MyPlugin.getHandler().postDelayed(framePreSetRun, (duration-position)-FIRST_PROTECT_TIME);
        }
    }

    /**
     * Applies options in order (mute, loop, controls, seek) before open, then starts playback if
     * autoplay is set, then applies the extra styling. Returns the result of open, or false with
     * no player. startPos is in seconds and applied only above 1; 2.5 becomes 2500 ms.
     */
    public boolean play(String url, PlayOption options)
    {
        trace(PRE, String.format("play %s ms", Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
        if(options == null) options = new PlayOption();
        if(mPlayer != null)
        {
            if (options.muted !=null && options.muted)
            {
                mPlayer.setMuted(true);
            }
            if(options.loop !=null)
            {
                mPlayer.setLooping(options.loop);
            }
            if(options.controls !=null)
            {
                handleDisplayControls(options.controls);
            }
            if(options.startPos !=null && options.startPos >1)
            {
                mPlayer.seekTo((long)(options.startPos*1000));
            }
            boolean opened = mPlayer.open(url);
            if(options.autoplay !=null && options.autoplay)
            {
                mPlayer.play();
            }
            // The focus colour needs the controls bar, which exists only if controls were enabled
            // in this or an earlier call. An unparsable colour is ignored.
            if(options.extra != null)
            {
               if(!TextUtils.isEmpty(options.extra.optString("controlBarFocusColor")) && controlsView != null)
               {
                   try
                   {
                       int parseColor = Color.parseColor(options.extra.optString("controlBarFocusColor"));
                       controlsView.setFocusColor(parseColor);
                       LiveMenuRecycleView.setFocusedColor(parseColor);
                   }
                   catch (Exception ignored)
                   {
                   }
               }
            }
            // liveUIMode "1" switches the controls bar to live mode; any other value selects the
            // normal mode.
            if(options.extra != null && controlsView != null)
            {
                try
                {
                    controlsView.setMode("1".equals(options.extra.optString("liveUIMode")));
                }
                catch (Exception ignored)
                {
                }
            }
            return opened;
        }
        return false;
    }

    /**
     * Enabling builds the controls if needed, makes this view focusable with children taking focus
     * first, and shows the bar; disabling hides the bar and drops focusability.
     */
    private void handleDisplayControls(boolean display)
    {
        if(display)
        {
            initControlsView();
            this.setFocusable(true);
            this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            enableControlBar = true;
            if(controlsView != null)
            {
                controlsView.activeUI();
            }
        }
        else
        {
            this.setFocusable(false);
            enableControlBar = false;
            if(controlsView != null)
            {
                controlsView.setVisibility(INVISIBLE);
            }
        }
        // Recomputes focus, key handling and back-view rules for the new control-bar state. This
        // does nothing if setPositionAndSize has never run.
        onStateChanged(initState != null && initState);
    }

    @Override
    public void pause()
    {
        if(mPlayer != null && mPlayer.isPlaying())
        {
            trace(PRE, String.format("pause %s ms", Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
            mPlayer.pause();
        }
    }

    @Override public void start()
    {
        if(mPlayer != null)
        {
            trace(PRE, String.format("start %s ms", Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
            mPlayer.play();
        }
    }

    @Override
    public long getDuration()
    {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    public View asView()
    {
        return this;
    }

    /**
     * Reports 0 when there is no player or the backend throws.
     */
    @Override public long getCurrentPosition()
    {
        try
        {
            return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * SEEKING is reported even when no player exists; SEEKED arrives later from onSeekComplete.
     */
    @Override public void seekTo(long l)
    {
        onEvent(PlayerEvent.SEEKING, null);
        if(mPlayer != null)
        {
            trace(PRE, String.format("seekTo(%s) %s ms", l, Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
            mPlayer.seekTo(l);
        }
    }

    /**
     * Also cancels any pending framePreSetRun so the frame is not pre-shown after playback is
     * stopped.
     */
    public void stop()
    {
        if(mPlayer != null)
        {
            trace(PRE, String.format("stop %s ms", Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
            mPlayer.stop();
        }
        MyPlugin.getHandler().removeCallbacks(framePreSetRun);
    }

    /**
     * Returns the pooled surface to ViewHolder before destroying the player; after this, play
     * returns false until initMediaPlayer runs again.
     */
    public void dispose()
    {
        trace(PRE, String.format("dispose %s ms", Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
        if(playerView!= null && playerView instanceof ViewHolder.MySurfaceView)
        {
            ViewHolder.I.recycleSurfaceView((ViewHolder.MySurfaceView)playerView);
            trace(PRE, String.format("recycleSurfaceView %s ms", Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
            playerView = null;
        }
        if(mPlayer != null)
        {
            mPlayer.destroy();
            mPlayer = null;
        }
    }

    /**
     * Updates cfgPosition in place. The first call latches initState; pooled surfaces are resized
     * and their container is told the new rectangle.
     */
    public void setPositionAndSize(int x, int y, int width, int height)
    {
        cfgPosition.set(x, y, x+width, y+height);
        if(initState == null)
        {
            initState = Boolean.valueOf(isFullScreen());
        }
        if(null!= playerView && playerView instanceof ViewHolder.MySurfaceView)
        {
            ((ViewHolder.MySurfaceView)playerView).resize(cfgPosition);
            targetContainer.resize(playerView, cfgPosition);
        }
    }

    public String getPlayerId()
    {
        return playerId;
    }

    /**
     * Builds params from cfgPosition, with the left and top as margins, and applies them to this
     * view on every call, so calling it also repositions the view.
     */
    @Override
    public ViewGroup.LayoutParams getLayoutParams()
    {
        LayoutParams layoutParams = new LayoutParams(
                cfgPosition.width(), cfgPosition.height());
        layoutParams.leftMargin = cfgPosition.left;
        layoutParams.topMargin = cfgPosition.top;
        this.setLayoutParams(layoutParams);
        return layoutParams;
    }

    /**
     * Returns early when the rectangle is unchanged. Otherwise it updates the position, recomputes
     * the input rules and layout, and re-letterboxes using the new width and height, because
     * getWidth still reports the old size until layout runs.
     */
    public void resize(int x, int y, int width, int height)
    {
        trace(PRE, String.format("resize: x: %s, y: %s -- w: %s, h: %s"
                + "  %s ms", x, y, width, height, Traces.getTimeDiffInMillis(mPlayerViewCreateTime)));
        Rect newPos = new Rect(x, y, width+x, height+y);
        boolean sameSize = newPos.equals(cfgPosition);
        if(sameSize)
        {
            return;
        }
        setPositionAndSize(x, y, width, height);
        onStateChanged(isFullScreen());
        getLayoutParams();
        requestLayout();
        if(mVideoWidth!=0 && mVideoHeight!=0)
        {
            float videoScale = 1.0f*mVideoWidth/mVideoHeight;
            int width1 = width;
            int height1 = height;
            float configScale1 = 1.0f*width1/height1;
            int playWidth;
            int playHeight;
            if(videoScale>configScale1)
            {
                playWidth = width1;
                playHeight = (int)(playWidth/videoScale);
            }
            else
            {
                playHeight = height1;
                playWidth = (int)(playHeight*videoScale);
            }
            setPlayerRatio(playWidth, playHeight);
        }
    }

    /**
     * Only handles keys while the control bar is enabled and the view is fullscreen; otherwise it
     * returns false without passing the event to the children.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        if(!canResponseKeyEvent())
        {
            return false;
        }
        int keyCode = event.getKeyCode();
        boolean backKey = (keyCode==KeyEvent.KEYCODE_BACK) || (keyCode==KeyEvent.KEYCODE_ESCAPE);
        // Back and Escape are consumed on both down and up, but act only on up: they hide the
        // controls if showing, otherwise they run the double-back exit.
        if(backKey && controlsView!= null)
        {
            if(event.getAction() == KeyEvent.ACTION_UP)
            {
                if(controlsView.isShowing())
                {
                    controlsView.hide();
                }
                else
                {
                    handleBackPressed();
                }
            }
            return true;
        }
        else if((keyCode==KeyEvent.KEYCODE_DPAD_LEFT || keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) && controlsView!= null && !controlsView.isShowing())
        {
            controlsView.activeUI();
            return true;
        }
        // Any other key goes to the controls bar, which decides whether it is consumed.
        return controlsView!= null && controlsView.dispatchKeyEvent(event);
    }

    /**
     * The first press arms exiting and shows the toast for 3000 ms; a second press inside that
     * window stops playback and reports ENDED.
     */
    private void handleBackPressed()
    {
        trace("KeyEvent -> BACK.");
        if(exiting.get())
        {
            stop();
            onEvent(PlayerEvent.ENDED, null);
        }
        else
        {
            exiting.set(true);
            if (mToast!= null)
            {
                mToast.setVisibility(VISIBLE);
            }
            // Cancels an earlier dismissal so the 3000 ms window always counts from the latest
            // press.
            removeCallbacks(dismissToast);
            postDelayed(dismissToast, 3000);
        }
    }

    /**
     * Counts as fullscreen only when the rectangle starts at 0,0 and matches the screen size
     * exactly.
     */
    private boolean isFullScreen()
    {
        if(cfgPosition.left==0 && cfgPosition.top==0)
        {
            Rect screenRect = DeviceInfo.getScreenSizeRect(getContext());
            int width = screenRect.width();
            int height = screenRect.height();
            return (cfgPosition.width()==width) && (cfgPosition.height()==height);
        }
        return false;
    }

    private boolean canResponseKeyEvent()
    {
        return enableControlBar && respKeyEvent;
    }

    /**
     * With the control bar on, fullscreen enables keys and the back button, and windowed mode
     * disables both. With the bar off, keys and controls are off, and the back button is allowed
     * only when the view started windowed and is now fullscreen.
     */
    private void onStateChanged(boolean isFullScreen)
    {
        if(initState == null)
        {
            return;
        }
        if(enableControlBar)
        {
            if (isFullScreen) {
                enableTouchBackView = true;
                respKeyEvent = true;
            }
            else
            {
                enableTouchBackView = false;
                if (backView != null)
                {
                    backView.setVisibility(GONE);
                }
                respKeyEvent = false;
            }
        }
        else
        {
            respKeyEvent = false;
            if(controlsView != null)
            {
                controlsView.setVisibility(GONE);
            }
            if(!initState && isFullScreen)
            {
                enableTouchBackView = true;
            }
            else
            {
                enableTouchBackView = false;
                if (backView != null)
                {
                    backView.setVisibility(GONE);
                }
            }
        }
    }

    public void setPlayerId(String id)
    {
        this.playerId = id;
    }

    public void unmute()
    {
        if(mPlayer != null)
            mPlayer.setMuted(false);
    }

    public void mute()
    {
        if(mPlayer != null)
            mPlayer.setMuted(true);
    }

    public void setVolume(float convertedVolume)
    {
        if(mPlayer != null)
            mPlayer.setVolume(convertedVolume);
    }

    public float getVolume()
    {
        if(mPlayer != null)
            return mPlayer.getVolume();
        return 1f;
    }

    private static void trace(String pre, String s)
    {
    }

    private static void trace(String s)
    {
        Traces.out(s);
    }

    @Override public boolean isPlaying()
    {
        return mPlayer != null ? mPlayer.isPlaying() : false;
    }

    @Override public boolean canPause()
    {
        return isPlaying();
    }

    @Override public boolean canSeek()
    {
        return getDuration() != 0;
    }

    /**
     * An empty or null list is ignored and leaves the earlier playlist in place. Without a
     * controls bar the list is stored and applied later by initControlsView.
     */
    public void setPlayListInfo(String curId, List<PlayItem> playItems, boolean next)
    {
        if(playItems == null || playItems.size() == 0)
        {
            return;
        }
        this.curId = curId;
        this.playItems = playItems;
        this.playNext = next;
        if(controlsView != null)
        {
            delaySetPlayList = false;
            int playIndex = calcPlayListIndex(playItems, curId);
            controlsView.setPlayList(playItems, playIndex);
        }
        else
        {
            delaySetPlayList = true;
        }
    }

    /**
     * Returns the first item whose id equals curId, or -1 if none does; with duplicate ids the
     * earliest one wins.
     */
    private int calcPlayListIndex(List<PlayItem> playItems, String curId)
    {
        int playIndex = -1;
        for(int i=0; i<playItems.size(); i++)
        {
            PlayItem playItem = playItems.get(i);
            if(playItem.id.equals(curId))
            {
                playIndex = i;
                break;
            }
        }
        return playIndex;
    }

}
