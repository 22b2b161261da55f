/*
 * Builds a remote-friendly player control overlay as a LinearLayout holding two containers: an
 * on-demand panel (seek bar, time labels, play/pause icon and a playlist row) and a live panel
 * hosting a channel menu, with setMode choosing which one is visible. Playback is reached only
 * through the MediaPlayerControl set by setPlayer; without one, seeking and play/pause do nothing.
 * show makes the overlay visible, restarts a 500 ms progress refresh loop and arms a delayed hide,
 * and hide cancels both. Keys flow through dispatchKeyEvent: live mode goes to
 * handleLiveModeKeyEvent; otherwise the seek bar gets first look, then normal child dispatch, then
 * manual focus moves. Seek bar progress is kept on a 0 to 10000 scale of the duration.
 */
package com.britenia.plugin.player.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britenia.lib.easyview.AutoSize;
import com.britenia.lib.easyview.AutoSizeResourceWrapper;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.R;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.player.views.playlist.LiveMenuView;
import com.britenia.sunday.plugin.base.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlayerControlsView extends LinearLayout {

    /**
     * The constructor appends this instance's hashCode, so log lines from several instances can be
     * told apart.
     */
    public String TAG = "PlayerControlsView";
    public static final int sDefaultTimeout = 5 * 1000;
    private MediaPlayerControl player;

    /**
     * Fixed ids let the seek bar and playlist name each other in their next-focus links;
     * ID_PLAYLIST is 120002.
     */
    private static final int ID_SEEK_BAR = 120001;
    private static final int ID_PLAYLIST = ID_SEEK_BAR + 1;
    /**
     * Multipliers for the simulated seek offset: -1 moves back, 1 moves forward.
     */
    private static final int DIR_RW = -1;
    private static final int DIR_FF = 1;


    private RelativeLayout controls;
    private TextView tvPlayPos;
    private TextView tvDuration;
    private ImageView ivPlayState;
    private SeekBar seekBar;
    private PlayListView listView;
    private LiveMenuView liveMenuView;
    /**
     * Used as the seek bar's focused progress color and the playlist's focus border; a value of 0
     * makes getSeekBarProgressFocusedColor use its fixed fallback.
     */
    private int focusColor = Color.WHITE;
    private AutoSizeResourceWrapper mResources;

    //live module
    private boolean liveMode = false;
    private FrameLayout liveControlContainer;
    private LinearLayout vodControlContainer;

    /**
     * Shared by all instances; getResources picks one of the two by Utils.isVerticalScreen on its
     * first call, and that choice then stays for this view.
     */
    private static AutoSize autoSizeHorizontal = new AutoSize(
            1920,
            true);
    private static AutoSize autoSizeVertical = new AutoSize(
            1080,
            true);

    /**
     * Lazily wraps the plugin's resources, so every lookup in this view, including layouts,
     * colors, drawables and the density used by dp2px, goes through the wrapper.
     */
    @Override
    public Resources getResources() {
        if (mResources == null) {
            mResources = new AutoSizeResourceWrapper(
                    MyPlugin.i().getResources(),
                    Utils.isVerticalScreen() ? autoSizeVertical : autoSizeHorizontal);
        }
        return mResources == null ? MyPlugin.i().getResources() : mResources;
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is also added in init, so any earlier registration is removed first. That
        // leaves one registration, which a detach removes.
        requestLayout();
        getViewTreeObserver().removeOnTouchModeChangeListener(onTouchModeChangeListener);
        getViewTreeObserver().addOnTouchModeChangeListener(onTouchModeChangeListener);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnTouchModeChangeListener(onTouchModeChangeListener);
    }

    public PlayerControlsView(Context context) {
        this(context, null);
    }

    public PlayerControlsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * All constructors end here; the tag suffix is set before init so init's logging already
     * carries it.
     */
    public PlayerControlsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TAG = TAG + this.hashCode();
        init(context);
    }

    /**
     * Adds the on-demand container first and the live container second, then updateUI hides one;
     * liveMode is still false here, so the on-demand panel starts visible.
     */
    private void init(Context context) {
        getViewTreeObserver().addOnTouchModeChangeListener(onTouchModeChangeListener);
        vodControlContainer = new LinearLayout(getContext());
        vodControlContainer.setOrientation(LinearLayout.VERTICAL);
        addView(vodControlContainer);
        initVodControlUI(vodControlContainer);
        liveControlContainer = new FrameLayout(getContext());
        addView(liveControlContainer);
        initLiveControlUI(liveControlContainer);
        updateUI();
    }


    private void initLiveControlUI(ViewGroup container) {
        liveMenuView = new LiveMenuView(getContext());
        // The channel menu fills the whole live container.
        LinearLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(liveMenuView, lp);
    }


    private void initVodControlUI(LinearLayout container) {
        Resources res = getResources();
        Context context = getContext();

        int color = Color.parseColor("#CC000000");
        container.setBackgroundColor(color);

        // The layout is parsed from the wrapped resources and inflated from that parser, so it
        // comes from the plugin's resources rather than through an id looked up in the view's
        // context.
        XmlResourceParser xmlParser = res.getLayout(R.layout.qsy_player_controls);
        // attachToRoot is false; the row is added to the container below after its layout params
        // are replaced with a 60 dp high row.
        controls = (RelativeLayout) LayoutInflater.from(context).inflate(xmlParser, this, false);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, PlayerControlsView.this.dp2px(60));
        controls.setLayoutParams(lp);
        container.addView(controls);

        // The inflated layout must contain a SeekBar with this tag; the calls that follow would
        // fail on null.
        seekBar = (SeekBar) controls.findViewWithTag("qsy_pb_play_progress");
        seekBar.setId(ID_SEEK_BAR);
        seekBar.setFocusable(true);
        // Left, right and up point back to the seek bar so focus cannot leave it sideways or
        // upward; left and right are also intercepted by handleSeekBar while it has focus, and
        // down moves to the playlist.
        seekBar.setNextFocusLeftId(ID_SEEK_BAR);
        seekBar.setNextFocusRightId(ID_SEEK_BAR);
        seekBar.setNextFocusUpId(ID_SEEK_BAR);
        seekBar.setNextFocusDownId(ID_PLAYLIST);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes seek, so the setProgress calls from internalUpdateProgressBar
                // do not feed back into the player.
                if (fromUser) {
                    if (player != null) {
                        long curPlayPos = PlayerControlsView.this.getDuration();
                        // Maps the 0 to 10000 progress back to milliseconds: progress 2500 with a
                        // duration of 600000 ms gives 2500 * 600000 / 10000 = 150000 ms.
                        long curSeekPos = (long) (progress * curPlayPos / 10000f);
                        player.seekTo(curSeekPos);
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 只有上下左右需要 暂停进度更新seeking状态以这里不处理
                Log.i(TAG, "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, "onStopTrackingTouch");
            }
        });
        // Builds and caches the state drawable once; the touch-mode listener and setFocusColor
        // rebuild it later.
        seekBar.setProgressDrawable(getSeekBarDrawable(false));
        seekBar.setIndeterminate(false);
        seekBar.invalidate();

        // Searched from this view, which already contains the inflated row; these two labels may
        // be absent, so later uses check for null.
        tvPlayPos = (TextView) findViewWithTag("qsy_tv_play_pos");
        tvDuration = (TextView) findViewWithTag("qsy_tv_duration");

        if (Build.VERSION.SDK_INT >= 23) {
            color = res.getColor(R.color.qsyColorWhite, null);
        } else {
            color = res.getColor(R.color.qsyColorWhite);
        }

        if (tvDuration != null) {
            tvDuration.setTextColor(color);
        }

        if (tvPlayPos != null) {
            tvPlayPos.setTextColor(color);
        }

        Drawable drawable;
        ivPlayState = (ImageView) findViewWithTag("qsy_iv_play_state");
        ivPlayState.setFocusable(false);
        // Starts with the same icon onStart sets.
        if (Build.VERSION.SDK_INT >= 21) {
            drawable = res.getDrawable(R.drawable.qsy_play, null);
        } else {
            drawable = res.getDrawable(R.drawable.qsy_play);
        }
        if (ivPlayState != null) {
            ivPlayState.setImageDrawable(drawable);
            // A click toggles playback through pauseOrPlay, which also keeps the overlay up for
            // another five seconds.
            ivPlayState.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pauseOrPlay();
                }
            });
        }
        // The playlist sits under the control row with 30 dp side margins and stays GONE until
        // setPlayList fills it.
        listView = new PlayListView(getContext());
        LinearLayout.LayoutParams listLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int padding = PlayerControlsView.this.dp2px(30);
        listLp.leftMargin = padding;
        listLp.rightMargin = padding;
        container.addView(listView, listLp);

        listView.setId(ID_PLAYLIST);
        // Up returns to the seek bar; left and right stay on the list, and FOCUS_AFTER_DESCENDANTS
        // lets its children take focus before the list itself.
        listView.setNextFocusUpId(ID_SEEK_BAR);
        listView.setNextFocusLeftId(ID_PLAYLIST);
        listView.setNextFocusRightId(ID_PLAYLIST);
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        listView.setVisibility(GONE);
        listView.setFocusBorderColor(getSeekBarProgressFocusedColor());
    }


    /**
     * In live mode the items go to the channel menu and its logo shows the name of the current
     * item, so curIndex must be a valid index into a non-empty list; in on-demand mode the
     * playlist row is shown and filled.
     */
    public void setPlayList(List<PlayItem> playItems, int curIndex) {
        Log.i(TAG, String.format("setPlayList  liveMode: %s, items: %s curIndex: %s", liveMode, playItems.size(), curIndex));
        if (liveMode) {
            liveMenuView.changeData(playItems);
            liveMenuView.setCurIndex(curIndex);
            liveMenuView.setLogoText(playItems.get(curIndex).getName());
        } else {
            listView.setVisibility(VISIBLE);
            listView.changeData(playItems);
            listView.setCurIndex(curIndex);
        }
        requestLayout();
    }


    //dp 2 px
    public int dp2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Clamps pos to the range 0 to duration() before anything else; with no player duration() is
     * 0, so any position becomes 0.
     */
    public void updateProgress(long pos) {

        if (pos < 0) {
            pos = 0;
        }

        if (pos > duration()) {
            pos = duration();
        }

        // While hidden, nothing is drawn; the refresh loop and setVisibility bring the labels up
        // to date when the overlay is shown.
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        if (tvPlayPos != null) {
            String text = formatTime(pos);
            tvPlayPos.setText(text);
        }

        if (tvDuration != null) {
            String text = formatTime(duration());
            tvDuration.setText(text);
        }


        internalUpdateProgressBar(pos);
    }

    /**
     * Converts milliseconds to the 0 to 10000 scale: 30000 ms of 120000 ms gives 0.25 * 10000 =
     * 2500.
     */
    private void internalUpdateProgressBar(long pos) {
        // A zero duration is skipped because the float division would give NaN or infinity instead
        // of a usable progress value.
        if (duration() != 0 && seekBar != null) {
            int rate = (int) ((pos * 1.0f / duration()) * 10000);
            seekBar.setProgress(rate);
        }
    }


    /**
     * Returns 0 without a player, unlike getDuration, which returns -1; the display path uses this
     * one.
     */
    private long duration() {
        return player != null ? player.getDuration() : 0;
    }

    private long curPos() {
        return player != null ? player.getCurrentPosition() : 0;
    }


    /**
     * Sets the play-state icon to the qsy_play drawable; called after player.start in both toggle
     * paths and from reset.
     */
    public void onStart() {
        if (ivPlayState != null) {
            Resources res = getResources();
            Drawable drawable;
            if (Build.VERSION.SDK_INT >= 21) {
                drawable = res.getDrawable(R.drawable.qsy_play, null);
            } else {
                drawable = res.getDrawable(R.drawable.qsy_play);
            }
            ivPlayState.setImageDrawable(drawable);
        }
    }

    /**
     * Sets the play-state icon to the qsy_pause drawable; called after player.pause in both toggle
     * paths.
     */
    public void onPause() {
        if (ivPlayState != null) {
            Resources res = getResources();
            Drawable drawable;
            if (Build.VERSION.SDK_INT >= 21) {
                drawable = res.getDrawable(R.drawable.qsy_pause, null);
            } else {
                drawable = res.getDrawable(R.drawable.qsy_pause);
            }

            ivPlayState.setImageDrawable(drawable);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The refresh is skipped during a key seek so the real position does not overwrite the
        // seek preview.
        if (visibility == VISIBLE && !seeking) {
            updateProgress(curPos());
        }
        super.setVisibility(visibility);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds: 3723000 ms gives 1 h, 2 min and 3 s,
     * shown as "01:02:03"; hours are not capped, so 100 hours or more print more than two digits.
     */
    private String formatTime(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis
                - TimeUnit.MINUTES.toMillis(minutes)
                - TimeUnit.HOURS.toMillis(hours));

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Puts the qsy_play icon back and shows the overlay; with no timeout the overlay stays up
     * until hide or a later show arms the dismiss runnable.
     */
    public void reset() {
        onStart();
        setVisibility(VISIBLE);
    }

    /**
     * Same toggle as handlePauseOrPlay, but it also re-shows the overlay for five seconds, since a
     * click does not pass through dispatchKeyEvent's activeUI call.
     */
    private void pauseOrPlay() {
        if (player == null) return;

        show(5000);
        if (player.isPlaying()) {
            player.pause();
            onPause();
        } else {
            player.start();
            onStart();
        }
    }


    public void setPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * Returns -1 without a player; the seek bar listener and stopSeek use this one.
     */
    private long getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    private long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * Called for every key handled in dispatchKeyEvent, so each press restarts the five-second
     * hide timer.
     */
    public void activeUI() {
        show(5000);
    }

    private final Runnable dismiss = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
        }
    };

    /**
     * Reposts itself every 500 ms while the overlay is visible and no key seek is running;
     * removing pending copies first keeps at most one queued, and show restarts it after it stops.
     */
    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (seeking) return;


            if (getVisibility() == View.VISIBLE) {
                long curPos = getCurrentPosition();
                updateProgress(curPos);
                removeCallbacks(this);
                postDelayed(this, 500);
            }
        }
    };

    /**
     * When the channel-change flag is set, this show keeps the channel list hidden and clears the
     * flag, so the next show displays it.
     */
    public void show(long timeout) {
        if(isInChangeChannel()){
            //首次触发频道列表的时候不显示频道列表
            liveMenuView.getRecycleView().setVisibility(View.INVISIBLE);
            setChangeChannel(false);
        }else{
            liveMenuView.getRecycleView().setVisibility(View.VISIBLE);

        }
        setVisibility(VISIBLE);
        // Removing before posting restarts the refresh loop without leaving a second copy queued.
        removeCallbacks(updateProgress);
        post(updateProgress);

        if (!hasFocus()) {
            requestFocus();
            // In live mode focus is then handed to the channel list.
            if (liveMode && liveMenuView != null) {
                liveMenuView.setRecycleViewFocus();
            }
        }

        // A timeout of 0 or less shows the overlay with no automatic hide, and leaves any dismiss
        // already queued by an earlier call in place.
        if (timeout > 0) {
            removeCallbacks(dismiss);
            postDelayed(dismiss, timeout);
        }

    }


    /**
     * Cancels both the overlay's and the channel menu's delayed hides and stops the progress
     * refresh loop.
     */
    public void hide() {
        clearFocus();
        setVisibility(INVISIBLE);
        removeCallbacks(dismiss);
        liveMenuView.removeDismissCallbacks();
        removeCallbacks(updateProgress);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * The channel-change flag is a public field on the channel menu; without a menu it reads as
     * false and setting it does nothing.
     */
    public boolean isInChangeChannel() {
        return liveMenuView!=null && liveMenuView.isChangeChannel;
    }
    public void setChangeChannel(boolean isChangeNow){
        if(liveMenuView!=null){
            liveMenuView.isChangeChannel = isChangeNow;
        }
    }

    /**
     * In live mode every key goes to handleLiveModeKeyEvent; otherwise the seek bar gets first
     * look, then normal dispatch, then manual focus navigation as a fallback.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isHandled;
        if (liveMode) {
            return handleLiveModeKeyEvent(event);
        }

        activeUI();
        isHandled = handleSeekBar(event);
        if (isHandled) {
            return true;
        }

        isHandled = super.dispatchKeyEvent(event);
        if (!isHandled) {
            isHandled = performFocusNavigation(event);
        }
        return isHandled;
    }

    /**
     * Only the D-pad and Enter keys are considered; any other key returns false so the caller can
     * handle it.
     */
    private boolean handleLiveModeKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean isInterestingKey = (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
        if (!isInterestingKey) {
            return false;
        }

        // A key-down of Enter, Center, Left or Right while the overlay or channel list is hidden
        // only shows the controls; Up and Down key-downs in this state fall through and return
        // false below.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                (getVisibility() != View.VISIBLE || (liveMenuView.getRecycleView().getVisibility() != View.VISIBLE))
        ) {
            // enter 或 左 / 右 键 触发控制条显示
            if((event.getKeyCode() == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)){
                // Clearing the flag makes show display the channel list instead of hiding it.
                if(isInChangeChannel()){
                    setChangeChannel(false);
                }
                activeUI();
                return true;
            }
        }else if (event.getAction() == KeyEvent.ACTION_UP &&
                (getVisibility() != View.VISIBLE || (liveMenuView.getRecycleView().getVisibility() != View.VISIBLE))
        ) {
            //键盘的上下键触发频道切换
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                liveMenuView.preChannel();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                liveMenuView.nextChannel();
            }
            return true;
        }
        // With the overlay and channel list both showing, each key restarts the hide timer and
        // goes through normal dispatch to the menu.
        if (getVisibility() == View.VISIBLE ) {
            if(!liveMode || (liveMenuView.getRecycleView().getVisibility() == View.VISIBLE)) {
                activeUI();
                return super.dispatchKeyEvent(event);
            }
        }

        return false;
    }

    /**
     * Handles left, right, up, and down arrows to move the focus around in
     * the UI 'manually' rather than relying on the normal View focus handling.
     */
    private boolean performFocusNavigation(KeyEvent event) {
        if (liveMode) return false;


        int keyCode = event.getKeyCode();
        int handled = 0;
        if (event.hasNoModifiers()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    handled = View.FOCUS_LEFT;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handled = View.FOCUS_RIGHT;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    handled = View.FOCUS_UP;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handled = View.FOCUS_DOWN;
                    break;
                case KeyEvent.KEYCODE_TAB:
                    handled = View.FOCUS_FORWARD;
                    break;
            }
        } else if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_TAB:
                    handled = View.FOCUS_BACKWARD;
                    break;
            }
        }
        // Key-ups of the mapped keys are consumed without moving focus, so each press moves focus
        // once, on key-down.
        if (handled != 0) {

            if (event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }

            View focused = findFocus();

            if (focused != null) {
                View v = focused.focusSearch(handled);

                if (v != null && v != focused) {
                    Log.i(TAG, "focusSearch " + v.toString());
                    if (v.requestFocus(handled)) {
                        playSoundEffect(SoundEffectConstants.getContantForFocusDirection(handled));
                        return true;
                    }
                }

                // When no other view takes focus in that direction, the move is reported as
                // unhandled, yet the key is still consumed.
                dispatchUnhandledMove(focused, handled);
            } else {
                // With nothing focused, the first focusable view found gets focus.
                ArrayList<View> views = getFocusables(View.FOCUS_DOWN);
                if (views != null && views.size() > 0) {
                    views.get(0).requestFocus();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Simulated-seek state: seeking is true from a left or right key-down until its key-up,
     * seekBegin is the player position at the first key-down, and seekFactor counts preview ticks.
     */
    private boolean seeking;
    private int direction;
    private long seekBegin;
    private float seekFactor;


    private void virtualSeek(int direction) {
        // Auto-repeated key-downs arrive while seeking is already true and are ignored, so
        // seekBegin stays at the position of the first press.
        if (seeking || player == null) return;
        seeking = true;
        // Stops the refresh loop so the real position does not overwrite the preview.
        removeCallbacks(updateProgress);

        this.direction = direction;
        seekBegin = player.getCurrentPosition();
        seekFactor = 0f;
        post(seekingProgress);
    }

    private void stopSeek() {
        // 停止seek
        removeCallbacks(seekingProgress);

        // 最后一次seek with millis
        long seekTo = (long) (seekBegin + seekFactor * direction * 5000);

        // The target is kept 10 ms inside both ends of the media.
        if (seekTo <= 0) {
            seekTo = 10;
        } else if (seekTo >= getDuration()) {
            seekTo = getDuration() - 10;
        }

        // The player is only asked to seek here, on key-up; the ticks before this only move the
        // display.
        if (player != null) {
            player.seekTo(seekTo);
        }

        // reset seek args
        seekBegin = 0;
        seekFactor = 0;
        direction = 0;
        seeking = false;
    }

    /**
     * Every 16 ms adds one tick and shows the new preview position, so holding a key for a second
     * gives about 62 ticks, or roughly five minutes of media; updateProgress clamps the shown
     * position to the media range.
     */
    private final Runnable seekingProgress = new Runnable() {
        @Override
        public void run() {
            seekFactor += 1f;
            updateProgress((long) (seekBegin + seekFactor * direction * 5000));

            removeCallbacks(this);
            postDelayed(this, 16);
        }
    };

    /**
     * Acts only while the seek bar has focus, and consumes both the down and up events of its four
     * keys.
     */
    private boolean handleSeekBar(KeyEvent event) {
        if (liveMode) return false;


        if (!seekBar.hasFocus()) {
            return false;
        }

        int keyCode = event.getKeyCode();
        int keyAction = event.getAction();

        if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                && keyCode != KeyEvent.KEYCODE_DPAD_LEFT
                && keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                && keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (keyAction == KeyEvent.ACTION_UP) {
                // Toggles on key-up only, so one press toggles once.
                handlePauseOrPlay();
            }
        } else {
            int direction = (KeyEvent.KEYCODE_DPAD_LEFT == keyCode ? DIR_RW : DIR_FF);
            if (keyAction == KeyEvent.ACTION_DOWN) {
                virtualSeek(direction);
            } else if (keyAction == KeyEvent.ACTION_UP) {
                stopSeek();
            }
        }

        return true;
    }

    /**
     * dispatchKeyEvent has already called activeUI for this key, so unlike pauseOrPlay no extra
     * show is needed.
     */
    private void handlePauseOrPlay() {
        if (player == null) {
            return;
        }

        boolean isPlaying = player.isPlaying();
        if (isPlaying) {
            player.pause();
            onPause();
        } else {
            player.start();
            onStart();
        }
    }

    /**
     * The only link between this view and playback; positions and durations are in milliseconds,
     * as formatTime and the seek math treat them.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        long getDuration();

        long getCurrentPosition();

        void seekTo(long pos);

        boolean isPlaying();

        boolean canPause();

        boolean canSeek();
    }


    /**
     * The default progress color depends on isInTouchMode, so the cached drawable is rebuilt
     * whenever touch mode changes.
     */
    final ViewTreeObserver.OnTouchModeChangeListener onTouchModeChangeListener = new ViewTreeObserver.OnTouchModeChangeListener() {
        @Override
        public void onTouchModeChanged(boolean isInTouchMode) {
            if (seekBar != null) {
                seekBar.setProgressDrawable(getSeekBarDrawable(true));
            }
        }
    };

    private Drawable mSeekBarDrawable = null;

    /**
     * Builds a 20 dp track: a translucent background layer under a clip of the given color, with
     * the standard progress and background layer ids so the SeekBar clips the progress layer to
     * its level.
     */
    private Drawable getDrawableByProgressColor(int color) {
        int bgColor = Color.parseColor("#34FFFFFF");
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(bgColor);
        backgroundDrawable.setSize(ViewGroup.LayoutParams.MATCH_PARENT, PlayerControlsView.this.dp2px(20));

        GradientDrawable progressDrawable = new GradientDrawable();
        progressDrawable.setColor(color);
        progressDrawable.setSize(ViewGroup.LayoutParams.MATCH_PARENT, PlayerControlsView.this.dp2px(20));
        ClipDrawable progress = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundDrawable, progress});
        layerDrawable.setDrawableByLayerId(android.R.id.progress, progress);
        layerDrawable.setDrawableByLayerId(android.R.id.background, backgroundDrawable);

        return layerDrawable;
    }

    private Drawable getSeekBarDrawable(boolean isForce) {
        if (mSeekBarDrawable == null || isForce) {
            Drawable defDrawable = getDrawableByProgressColor(getSeekBarProgressDefaultColor());
            Drawable focusDrawable = getDrawableByProgressColor(getSeekBarProgressFocusedColor());
            // State sets are ignored; the layer is picked from whether the seek bar has focus,
            // with index 0 the focused drawable and index 1 the default one, in the order they are
            // added below.
            StateListDrawable sd = new StateListDrawable() {

                @Override
                public boolean setState(final int[] stateSet) {
                    return onStateChange(stateSet);
                }

                @Override
                public boolean onStateChange(final int[] stateSet) {
                    return selectDrawable(-1);
                }

                @Override
                public boolean selectDrawable(final int index) {
                    if (seekBar != null && seekBar.hasFocus()) {
                        return super.selectDrawable(0);
                    }
                    return super.selectDrawable(1);
                }
            };
            sd.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
            sd.addState(new int[]{}, defDrawable);
            mSeekBarDrawable = sd;
        }

        return mSeekBarDrawable;
    }

    /**
     * A focus color of 0 selects the fixed fallback color.
     */
    private int getSeekBarProgressFocusedColor() {
        return this.focusColor != 0
                ? this.focusColor
                : Color.parseColor("#409EFF");
    }


    /**
     * In touch mode there is no focus highlight to show, so the default color matches the focused
     * one and the bar looks the same either way.
     */
    private int getSeekBarProgressDefaultColor() {
        return isInTouchMode() ? getSeekBarProgressFocusedColor() : Color.parseColor("#CCFFFFFF");
    }

    public void setFocusColor(int focusColor) {
        Log.i(TAG, "setFocusColor " + focusColor);
        this.focusColor = focusColor;

        // Rebuilds the seek bar drawable only if one has already been built.
        if (mSeekBarDrawable != null && seekBar != null) {
            seekBar.setProgressDrawable(getSeekBarDrawable(true));
        }

        if (listView != null) {
            listView.setFocusBorderColor(getSeekBarProgressFocusedColor());
        }
    }

    /**
     * The same listener serves both the on-demand playlist and the live channel menu.
     */
    public void setOnPlayItemClickListener(OnItemClickListener listener) {
        if (listView != null) {
            listView.setItemClickListener(listener);
        }
        if (liveMenuView != null) {
            liveMenuView.setOnMenuItemClickListener(listener);
        }
    }


    /**
     * Only switches which container is visible; playlist data stays as it was until setPlayList is
     * called again.
     */
    public void setMode(boolean isLiveMode) {
        Log.i(TAG, "setMode liveMode = " + isLiveMode);
        this.liveMode = isLiveMode;
        updateUI();
    }

    /**
     * Hidden containers are set GONE so they take no space in this layout.
     */
    private void updateUI() {
        Log.i(TAG, "updateUI liveMode = " + liveMode);
        if (liveMode) {
            if (vodControlContainer != null) {
                vodControlContainer.setVisibility(GONE);
            }
            if (liveControlContainer != null) {
                liveControlContainer.setVisibility(VISIBLE);
            }
        } else {
            if (vodControlContainer != null) {
                vodControlContainer.setVisibility(VISIBLE);
            }
            if (liveControlContainer != null) {
                liveControlContainer.setVisibility(GONE);
            }
        }
    }
}
