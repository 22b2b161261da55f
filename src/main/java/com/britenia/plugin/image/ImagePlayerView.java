/*
 * Shows a sequence of images inside a host container at a configured rectangle and tracks a
 * PlayerState for it. createPlayer stores the container, rect, id and callback, then adds the view
 * on the main thread, directly or posted. play creates the underlying ImagePlayer on first use or
 * resets it, applies the parsed options and a listener, then hands over the image sources; start,
 * stop, resize and dispose act on that player and update the state. Listener events are sent to
 * the callback as JSON with the player id, and the "IPlayer" monitor count rises when the player
 * is created and falls when it is disposed.
 */
package com.britenia.plugin.image;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.britenia.plugin.ResMonitorHelper;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.image.player.IImagePlayerListener;
import com.britenia.plugin.image.player.ImageFrame;
import com.britenia.plugin.image.player.ImageLoadControl;
import com.britenia.plugin.image.player.ImagePlayer;
import com.britenia.plugin.image.player.utils.ThreadUtils;
import com.britenia.plugin.image.player.view.ViewSwitcher;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.def.PlayerState;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePlayerView extends FrameLayout {
    private static final String TAG = "ImagePlayerView";

    private ImagePlayer imagePlayer;
    // 播放Id
    private String playerId;

    /**
     * Starts IDLE; start sets PLAYING, stop sets STOPPED, an item error sets ERROR, completion
     * sets PLAY_END and dispose sets RELEASED.
     */
    private PlayerState playerState = PlayerState.IDLE;
    // 播放的容器
    private IViewContainer container;
    private Rect cfgPos;
    private IPluginCallback callback;
    /**
     * Only logs each URL and returns the base class result unchanged.
     */
    private ImageLoadControl loadControl = new ImageLoadControl() {

        @Override
        public String shouldOverrideUrl(String url) {
            Log.i(TAG, "shouldOverrideUrl " + url);
            return super.shouldOverrideUrl(url);
        }
    };

    public ImagePlayerView(Context context) {
        super(context);
    }

    public String getPlayerId() {
        return playerId;
    }

    /**
     * Fields are set before the view is added, and when the add is posted the view is returned
     * before it is attached; the z-index comes from the "image" type.
     */
    public static ImagePlayerView createPlayer(final IViewContainer container,
                                               final Rect cfgPos,
                                               final String playerId,
                                               IPluginCallback callback) {
        final ImagePlayerView imagePlayer = new ImagePlayerView(MyPlugin.i().getHostContext());
        imagePlayer.setViewContainer(container);
        imagePlayer.setPos(cfgPos);
        imagePlayer.setId(playerId);
        imagePlayer.setCallback(callback);
        final int zIndex = ZIndexCalc.getZIndexByType("image");
        if (ThreadUtils.mainThread()) {
            container.addView(imagePlayer, cfgPos, zIndex);
        } else {
            Worker.M.post(new Runnable() {
                @Override
                public void run() {
                    container.addView(imagePlayer, cfgPos, zIndex);
                }
            });
        }

        return imagePlayer;
    }

    private void setId(String playerId) {
        this.playerId = playerId;
    }

    private void setPos(Rect cfgPos) {
        this.cfgPos = cfgPos;
    }

    private void setViewContainer(IViewContainer container) {
        this.container = container;
    }

    private void setCallback(IPluginCallback callback) {
        this.callback = callback;
    }

    /**
     * True when the current state equals any of the given states.
     */
    private boolean hasState(PlayerState... states) {
        if (states == null) return false;
        for (PlayerState state : states) {
            if (playerState == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives 0 in ERROR or RELEASED state and before play has created the player.
     */
    public long duration() {
        if (hasState(PlayerState.ERROR, PlayerState.RELEASED)) {
            return 0;
        }
        return imagePlayer != null ? imagePlayer.getDuration() : 0;
    }

    public String getPlayerState() {
        return playerState.toString();
    }

    /**
     * The state becomes RELEASED only when a player exists, so a dispose before play leaves the
     * state as it is; the view is taken out of the container 600 ms later in either case.
     */
    public void dispose() {
        if (hasState(PlayerState.RELEASED)) {
            return;
        }
        if (imagePlayer != null) {
            playerState = PlayerState.RELEASED;
            imagePlayer.dispose();
            imagePlayer = null;
            ResMonitorHelper.dec("IPlayer");
        }
        Worker.M.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (container != null) {
                    container.removeView(ImagePlayerView.this);
                }
            }
        }, 600);
    }

    public void resize(Rect rect) {
        // Rect.equals compares all four edges, so an unchanged position skips the container call;
        // cfgPos is always set by createPlayer.
        if (cfgPos.equals(rect)) {
            return;
        }
        container.resize(this, rect);
        cfgPos = rect;
    }

    /**
     * Does nothing until play has created the player, and repeated stops are skipped by the state
     * check.
     */
    public void stop() {
        if (hasState(PlayerState.RELEASED, PlayerState.STOPPED)) {
            return;
        }
        if (imagePlayer != null) {
            imagePlayer.stop();
            playerState = PlayerState.STOPPED;
        }
    }

    /**
     * Reusing the player after reset keeps the IPlayer count at one per view; times are converted
     * from seconds to milliseconds, so startPos 1.5 becomes 1500 and the default playTime of -1
     * becomes -1000. The sources are set last, after every setting and the listener are in place.
     */
    public void play(JSONArray imageSources, JSONObject options) {
        PlayOption playOption = PlayOption.parse(options);

        if (imagePlayer != null) {
            imagePlayer.reset();
        } else {
            imagePlayer = new ImagePlayer(
                    getContext(), this, new ViewSwitcher.ViewFactory() {
                @Override
                public ImageView makeView() {
                    return new ImageView(getContext());
                }
            }
            );
            ResMonitorHelper.inc("IPlayer");
        }
        imagePlayer.setImageLoadControl(loadControl);
        imagePlayer.setStartBeginPos((long) (playOption.startPos * 1000));
        imagePlayer.setPlayTime((long) (playOption.playTime * 1000));
        imagePlayer.setFillMode(playOption.fillMode);
        imagePlayer.setPlayListener(new IImagePlayerListener() {
            @Override
            public void onItemStart(ImageFrame imageFrame) {
                onEvent("begin", imageFrame);
            }

            @Override
            public void onItemError(ImageFrame imageFrame) {
                // The state is set before the event so a getState call made from the callback
                // already sees ERROR.
                playerState = PlayerState.ERROR;
                onEvent("error", imageFrame);
            }

            @Override
            public void onItemEnd(ImageFrame imageFrame) {
                onEvent("end", imageFrame);
            }

            @Override
            public void onComplete() {
                // The complete event goes out before the state changes to PLAY_END.
                onEvent("complete");
                playerState = PlayerState.PLAY_END;
            }
        });

        imagePlayer.setImageSources(imageSources);
    }

    /**
     * Has no effect until play has created the player, or when the player does not start (after
     * stop, until the next play). It does not check for a RELEASED or ERROR state.
     */
    public void start() {
        if (imagePlayer != null && imagePlayer.start()) {
            playerState = PlayerState.PLAYING;
        }
    }

    // 回调
    private void onEvent(String event, ImageFrame imageFrame) {
        if (callback != null) {
            JSONObject res = new JSONObject();
            try {
                res.put("event", event);
                if (imageFrame != null) {
                    res.put("tag", imageFrame.getTag());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.call(playerId, res.toString());
        }
    }

    private void onEvent(String event) {
        onEvent(event, null);
    }

    /**
     * Defaults to loop false, startPos 0, playTime -1 and fillMode "auto", used whole when options
     * is null or per key when a key is missing.
     */
    public static class PlayOption {
        public boolean loop = false;
        public double startPos = 0;
        public double playTime = -1;//  播放时长，单位 秒
        public String fillMode = "auto";

        private PlayOption() {

        }

        public static PlayOption parse(JSONObject options) {
            if (options == null) {
                return new PlayOption();
            }
            boolean loop = options.optBoolean("loop", false);
            double startPos = options.optDouble("startPos", 0);
            // optDouble returns the default when the key is missing or not a number.
            double playTime = options.optDouble("playTime", -1);
            String fillMode = options.optString("fillMode", "auto");

            PlayOption playOption = new PlayOption();
            playOption.loop = loop;
            playOption.fillMode = fillMode;
            playOption.startPos = startPos;
            playOption.playTime = playTime;
            return playOption;
        }
    }
}
