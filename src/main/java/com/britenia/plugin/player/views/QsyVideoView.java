/*
 * A player view keeps its own PlayerState and checks it before passing each control call to the
 * base class, logging a warning and ignoring calls made in the wrong state. createPlayer builds
 * the view, sets its id, callback and size, then adds it to the container on the UI thread at the
 * "video" z-index. play parses JSON options, sets PREPARING and hands the url to the base. Events
 * from the base arrive in onEvent, move the state to PLAY_END, ERROR or READY, and are sent to the
 * callback as JSON with the player id. release removes the view and disposes the player once;
 * detaching from the window asks PlayerHelper to destroy the player by id.
 */
package com.britenia.plugin.player.views;

import android.graphics.Rect;
import android.util.Log;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.PlayerHelper;
import com.britenia.plugin.player.def.PlayOption;
import com.britenia.plugin.player.def.PlayerEvent;
import com.britenia.plugin.player.def.PlayerState;
import com.britenia.plugin.utils.ZIndexCalc;

import org.json.JSONException;
import org.json.JSONObject;

public class QsyVideoView extends QsyPlayerViewBase {
    private static final String TAG = "QsyVideoView";
    private IPluginCallback callback;
    private boolean released = false;
    /**
     * Starts IDLE. Control methods, onEvent and onPlaying change it.
     */
    private PlayerState playerState = PlayerState.IDLE;


    private QsyVideoView(final IViewContainer viewContainer, Rect posInfo) {
        super(MyPlugin.i().getHostContext(), viewContainer, posInfo);
    }

    public static QsyVideoView createPlayer(final IViewContainer viewContainer,
                                             final Rect showPos,
                                             String playerId, IPluginCallback callback) {
        final QsyVideoView player = new QsyVideoView(viewContainer, showPos);
        player.setPlayerId(playerId);
        player.setCallback(callback);
        player.setPositionAndSize(showPos.left, showPos.top, showPos.width(), showPos.height());

        MyPlugin.i().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewContainer.addView(player, showPos,
                        ZIndexCalc.getZIndexByType("video"));
            }
        });

        return player;
    }

    /**
     * Returns true in every case. The state is set to PREPARING first, so start runs again only if
     * it became PLAYING during super.play, for example through onPlaying.
     */
    public boolean play(String url, JSONObject options) {
        PlayOption playOption = tryParsePlayOption(options);

        playerState = PlayerState.PREPARING;

        initMediaPlayer(playOption.plPlayerEnabled);

        super.play(url, playOption);

        if (hasState(PlayerState.PLAYING)) {
            super.start();
        }
        return true;
    }

    @Override
    public void start() {
        // PREPARING is accepted, and the state is set to PLAYING right after the base call, even
        // before the media is ready.
        if (!hasState(PlayerState.READY, PlayerState.PLAYING,
                PlayerState.PREPARING, PlayerState.PAUSED, PlayerState.PLAY_END)) {
            Log.w(TAG, "invoke start() at illegal player state");
            return;
        }
        super.start();

        playerState = PlayerState.PLAYING;
    }

    @Override
    public void pause() {
        // PAUSED passes the check, so a second pause calls the base again.
        if (!hasState(PlayerState.PLAYING, PlayerState.PAUSED)) {
            Log.w(TAG, "invoke pause() at illegal player state");
            return;
        }
        super.pause();

        playerState = PlayerState.PAUSED;
    }

    @Override
    public void stop() {
        if (!hasState(PlayerState.READY, PlayerState.PLAYING, PlayerState.PAUSED,
                PlayerState.PLAY_END, PlayerState.STOPPED)) {
            Log.w(TAG, "invoke stop() at illegal player state");
            return;
        }
        super.stop();
        playerState = PlayerState.STOPPED;
    }

    @Override
    public void dispose() {
        // Only after ERROR or STOPPED; the state returns to IDLE, from which play can run again.
        if (!hasState(PlayerState.ERROR, PlayerState.STOPPED)) {
            Log.w(TAG, "invoke dispose() at illegal player state");
            return;
        }
        super.dispose();
        playerState = PlayerState.IDLE;
    }

    public void seekTo(double pos) {
        if (!hasState(PlayerState.READY, PlayerState.PLAYING,
                PlayerState.PLAY_END, PlayerState.PAUSED)) {
            Log.w(TAG, "seek is ignore.");
            return;
        }
        // Seconds to milliseconds, truncated: 2.5678 becomes 2567.
        super.seekTo((long) (pos * 1000));
    }

    public double currentTime() {
        if (hasState(PlayerState.ERROR)) {
            return -1;
        }
        // Milliseconds from the base, divided as a double: 1500 gives 1.5 seconds.
        double pos = super.getCurrentPosition();
        return pos / 1000;
    }

    public double duration() {
        // These are the states where the length is not yet known, so -1 is returned instead.
        if (hasState(PlayerState.IDLE, PlayerState.PREPARING,
                PlayerState.STOPPED, PlayerState.ERROR)) {
            return -1;
        }
        double dur = super.getDuration();

        return dur / 1000;
    }

    public void resize(Rect posRect) {
        super.resize(posRect.left, posRect.top, posRect.width(), posRect.height());
        targetContainer.resize(this, posRect);
    }

    /**
     * Runs at most once and skips the state checks, calling the base stop and dispose directly.
     * playerState is left as it was. Dropping the callback stops later events from being sent on.
     */
    public void release() {
        if (released) return;
        released = true;
        //进入回收状态
        targetContainer.removeView(QsyVideoView.this);

        super.stop();
        super.dispose();

        callback = null;
    }

    /**
     * True if the current state equals any argument; a null array gives false.
     */
    private boolean hasState(PlayerState ...states) {
        if (states == null) return false;
        for (PlayerState state : states) {
            if (playerState == state) return true;
        }
        return false;
    }

    @Override
    public void onEvent(PlayerEvent type, String args) {
        if (type == null) return;

        // Only these three events change the state; any other event is just passed on.
        switch (type) {
            case ENDED:
                playerState = PlayerState.PLAY_END;
                break;
            case ERROR:
                playerState = PlayerState.ERROR;
                break;
            case CAN_PLAY:
                playerState = PlayerState.READY;
                break;
        }

        if (callback != null) {
            JSONObject ans = new JSONObject();
            try {
                ans.put("event", type.getEvent());
                ans.put("args", args);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.call(getPlayerId(), ans.toString());
        }
    }


    /**
     * Null options give the PlayOption defaults. Missing keys read as false for the booleans and
     * NaN for startPos.
     */
    private PlayOption tryParsePlayOption(JSONObject options) {
        PlayOption ans = new PlayOption();
        if (options == null) {
            return ans;
        }
        try {
            boolean loop = options.optBoolean("loop");
            boolean autoplay = options.optBoolean("autoplay");
            boolean controls = options.optBoolean("controls");
            boolean muted = options.optBoolean("muted");
            double startPos = options.optDouble("startPos");
            boolean internalVideoCodec = options.optBoolean("plPlayerEnabled");
            JSONObject extraOpt = options.optJSONObject("extra");

            ans.loop = loop;
            ans.autoplay = autoplay;
            ans.controls = controls;
            ans.muted = muted;
            ans.startPos = startPos;
            ans.plPlayerEnabled = internalVideoCodec;
            ans.extra = extraOpt;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ans;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "onDetachedFromWindow");
        PlayerHelper.destroyPlayer(getPlayerId());
    }

    @Override
    protected void onPlaying() {
        super.onPlaying();
        playerState = PlayerState.PLAYING;
    }

    public void setCallback(IPluginCallback callback) {
        this.callback = callback;
    }

    /**
     * currentTime is left out in ERROR, and duration in the same states where duration() would
     * return -1.
     */
    public String getPlayerState() {
        JSONObject ans = new JSONObject();
        try {
            ans.put("playerState", this.playerState.toString());
            if (!hasState(PlayerState.ERROR)) {
                ans.put("currentTime", currentTime());
            }
            if (!hasState(PlayerState.IDLE, PlayerState.PREPARING,
                    PlayerState.STOPPED, PlayerState.ERROR)) {
                ans.put("duration", duration());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ans.toString();
    }
}
