/*
 * Plays one PlayItem as a stack of players, one per layout item. render or preRender builds and
 * attaches them; resume starts them, reports the start and arms a timeout from the item's
 * duration; a player's end or error, or the timeout, goes to the RenderCallback; stop cancels the
 * timer and stops and disposes every player. preRender keeps end and error reports silent until
 * resume, so an item can be laid out ahead of time.
 */
package com.britenia.plugin.playlistv2.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.britenia.plugin.playlistv2.Logger;
import com.britenia.plugin.playlistv2.RenderCallback;
import com.britenia.plugin.playlistv2.model.Item;
import com.britenia.plugin.playlistv2.model.ItemStyle;
import com.britenia.plugin.playlistv2.model.PlayItem;
import com.britenia.plugin.playlistv2.model.Pos;
import com.britenia.plugin.playlistv2.view.impl.Image;
import com.britenia.plugin.playlistv2.view.impl.Marquee;
import com.britenia.plugin.playlistv2.view.impl.None;
import com.britenia.plugin.playlistv2.view.impl.Text;
import com.britenia.plugin.playlistv2.view.impl.Video;
import com.britenia.plugin.utils.TimeoutTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerView extends FrameLayout {

    private final String TAG;

    private Handler mHandler;
    private List<Player> players;

    private PlayItem current;
    private RenderCallback callback;

    private final Pos pos;

    public PlayerView(Context context, Pos pos) {
        super(context);
        // hashCode tells instances apart in log lines.
        this.TAG = "PlayerView@" + this.hashCode();

        // Main-looper handler, so the timeout runs on the main thread.
        this.mHandler = new Handler(Looper.getMainLooper());
        this.players = new ArrayList<>();
        this.pos = pos;
    }

    public int getPlayerActualWidth() {
        // Pos width and height are the base that BasePlayer scales style percentages against.
        return this.pos.getW();
    }

    public int getPlayerActualHeight() {
        return this.pos.getH();
    }

    /**
     * 预渲染播放内容
     *
     * @param item 播放项
     */
    public void preRender(PlayItem item) {
        this.preRender = true;
        this.render(item);
    }

    private boolean preRender = false;

    public PlayItem getCurrent() {
        return current;
    }

    /**
     * 初始化该项的渲染内容
     *
     * @param playItem 播放项
     */
    public void render(PlayItem playItem) {
        // players is not cleared here; stop must run before rendering another item or the old
        // players stay.
        this.current = playItem;
        Logger.log(TAG, "->render %s", playItem);
        List<Item> items = playItem.getLayout();
        // Sorts the item's own layout list in place by ascending z; FrameLayout draws later
        // children on top, so higher z ends up above. The sort is stable, so equal z keeps list
        // order.
        Collections.sort(items, (item1, item2) -> {
            int z1 = item1.getStyle().getZ();
            int z2 = item2.getStyle().getZ();
            if (z1 > z2) {
                return 1;
            }
            if (z1 < z2) {
                return -1;
            }
            return 0;
        });
        for (com.britenia.plugin.playlistv2.model.Item item : items) {
            ItemStyle style = item.getStyle();
            String type = item.getType();
            Player player;
            switch (type) {
                case "image":
                    player = new Image(getContext(), style);
                    break;
                case "video":
                    player = new Video(getContext(), style);
                    break;
                case "text":
                    player = new Text(getContext(), style);
                    break;
                case "marqueeText":
                    player = new Marquee(getContext(), style);
                    break;
                // Unknown types get a None player, so every layout item still has a player.
                default:
                    player = new None(getContext(), style);
                    break;
            }
            player.setListener(getListener());
            // attachTo runs before setContent, so the player's render size is known when content
            // is applied.
            player.attachTo(this);
            String content = item.getContent();
            player.setContent(content);
            players.add(player);
        }
    }

    public void resume() {
        Logger.log(TAG, "->resume %s", current);
        this.preRender = false;
        for (Player player : players) {
            player.start();
        }
        // Needs a prior render, since current is read here; the duration is in seconds, as
        // launchTimeoutTimer shows.
        double duration = current.getDuration();
        launchTimeoutTimer(duration);
        doCallbackStart(current);
    }

    /**
     * 预渲染时阻止调用后续的回调
     */
    private boolean blockCallback() {
        return preRender;
    }

    private Player.Listener getListener() {
        // The listener remembers the item it was made for; onError compares it with current so
        // that errors from players of an earlier item are dropped.
        final PlayItem owner = current;
        return new Player.Listener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd() {
                if (blockCallback()) {
                    return;
                }
                doCallbackEnd(current);
            }

            @Override
            public void onError(String error) {
                if (blockCallback()) {
                    Logger.log(TAG, "onError callback blocked by preload mode.");
                    return;
                }
                if (owner != current) {
                    return;
                }
                doCallbackError(current, error);
            }
        };
    }

    /**
     * 停止播放，并清理所有子View
     */
    public void stop() {
        Logger.log(TAG, "->stop %s", current);
        dropTimer();
        for (Player player : players) {
            player.stop();
            player.dispose();
        }
        this.players.clear();
        this.current = null;
        this.preRender = false;
    }

    public void setRenderCallback(RenderCallback callback) {
        this.callback = callback;
    }

    private TimeoutTimer timeoutTimer = null;
    private static final long DELAY_ALARM = 1000;

    private void launchTimeoutTimer(double duration) {
        if (duration <= 0) {
            return;
        }
        // Adds one second of slack to the item's duration: 5.5 seconds gives 6500 ms. A zero or
        // negative duration arms no timer, and the end has to come from a player.
        long delay = (long) (duration * 1000) + DELAY_ALARM;
        dropTimer();
        timeoutTimer = createTimeoutTimer(this.current);
        mHandler.postDelayed(this.timeoutTimer, delay);
    }

    /**
     * 创建超时定时器，用于在规定时间后结束播放项
     */
    private TimeoutTimer createTimeoutTimer(PlayItem item) {
        return new TimeoutTimer<PlayItem>(item) {
            @Override
            public void onTimeout(PlayItem item) {
                // stop sets current to null, so a timer that fires after stop does nothing. The
                // captured item is reported because stop clears current before doCallbackEnd runs.
                if (current == null) {
                    return;
                }
                PlayerView.this.stop();
                doCallbackEnd(item);
            }
        };
    }

    private void dropTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            mHandler.removeCallbacks(timeoutTimer);
        }
    }

    private void doCallbackEnd(PlayItem playItem) {
        if (callback == null) {
            return;
        }
        if (playItem == null) {
            return;
        }
        // Dropping the timer keeps a pending timeout from reporting the same item again after a
        // player's end or error.
        dropTimer();
        callback.onEnd(playItem);
    }

    private void doCallbackError(PlayItem playItem, String error) {
        if (callback == null) {
            return;
        }
        if (playItem == null) {
            return;
        }
        dropTimer();
        callback.onError(playItem, error);
    }

    private void doCallbackStart(PlayItem playItem) {
        if (callback == null) {
            return;
        }
        if (playItem == null) {
            return;
        }
        callback.onStart(playItem);
    }
}
