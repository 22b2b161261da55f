/*
 * Drives one playlist player. It owns a PlayerSwitcher of two PlayerViews, a PlayDataProvider
 * holding the list and position, and a FallbackRender started when there is no item to play.
 * setPlaylist starts playback through doChangePlayItem, which advances the provider, hands the
 * item to the switcher and schedules preloadRun to pre-render the following item into the hidden
 * view. The views report back through renderCallback: an end moves on at once, an error moves on
 * after 3 s, and each start, end and error goes to the plugin callback as a JSON event. All timed
 * work runs through Worker.M and is cancelled in release.
 */
package com.britenia.plugin.playlistv2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.playlistv2.data.PlayDataProvider;
import com.britenia.plugin.playlistv2.model.PlayItem;
import com.britenia.plugin.playlistv2.model.Pos;
import com.britenia.plugin.playlistv2.preload.PreloadHandler;
import com.britenia.plugin.playlistv2.view.PlayerView;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.sunday.plugin.base.Worker;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渲染管理类
 */
public class RenderHandler {

    /**
     * 播放器id
     */
    private final String playerId;
    /**
     * 宿主应用上下文
     */
    private final Context context;

    /**
     * 插件回调
     */
    private final IPluginCallback callback;

    /**
     * 插件容器, 宿主
     */
    private IViewContainer mParent;

    /**
     * 位置
     */
    private final Pos pos;

    /**
     * 用于预加载
     */
    private final PreloadHandler preloadHandler;

    /**
     * 播放元数据
     */
    private final PlayDataProvider playDataProvider;

    /**
     * 兜底播放器
     */
    private final FallbackRender fallbackRender;

    /**
     * 播放器容器
     */
    private final PlayerSwitcher playerContainer;

    /**
     * 播放开始时间
     */
    private long startTime;


    /**
     * 当前播放
     */
    private PlayItem playingItem = null;

    /**
     * 播放回调, 播放开始/结束
     */
    private RenderCallback renderCallback = new RenderCallback() {
        @Override
        public void onStart(PlayItem playItem) {
            // Recorded before the index check, so onEnd can always measure the elapsed
            // milliseconds for this item.
            startTime = SystemClock.elapsedRealtime();

            int index = playDataProvider.getIndex();
            // With a negative index from the provider, no event is sent.
            if (index < 0) {
                return;
            }
            onItemStart(index, playItem);
        }

        @Override
        public void onError(PlayItem playItem, String extra) {
            int index = playDataProvider.getIndex();
            // With a negative index, neither the event is sent nor the 3-second advance scheduled.
            if (index < 0) {
                return;
            }
            onItemError(index, playItem, extra);

            // 3 秒后切换下一个播放单元
            Handler handler = Worker.M;
            // Removing first keeps at most one advance pending; each new error restarts the
            // 3-second wait.
            handler.removeCallbacks(changeRun);
            handler.postDelayed(changeRun, 3000);
        }

        @Override
        public void onEnd(PlayItem playItem) {
            int index = playDataProvider.getIndex();
            if (index < 0) {
                return;
            }
            // Milliseconds since the last onStart; onItemEnd converts them to seconds.
            long usedTime = SystemClock.elapsedRealtime() - startTime;
            onItemEnd(index, playItem, usedTime);

            // An end advances immediately, without the delay used for errors.
            doChangePlayItem();
        }
    };

    /**
     * 切换下一个播放单元
     */
    private Runnable changeRun = () -> {
        doChangePlayItem();
    };

    /**
     * 预加载任务
     */
    private Runnable preloadRun = new Runnable() {
        @Override
        public void run() {
            // Runs on Worker.M after the delay set by preloadRenderNext or setPlaylist. When there
            // is no next item, nothing is pre-rendered.
            PlayItem item = playDataProvider.getNextItem();
            if (item == null) {
                return;
            }
            Logger.log("RenderHandler", "do preload next %s", item);
            playerContainer.preloadNextPlayItem(item);
        }
    };

    /**
     * 构造方法
     *
     * @param pos     位置信息
     */
    private RenderHandler(Context context, Pos pos, IPluginCallback callback) {
        this.pos = pos;
        this.context = context;
        this.callback = callback;
        // The random id is the key PlaylistV2Helper registers this handler under.
        playerId = Utils.randomId();
        preloadHandler = new PreloadHandler(playerId, callback);
        playDataProvider = new PlayDataProvider();

        fallbackRender = new FallbackRender(context, pos);
        playerContainer = new PlayerSwitcher(context);
        // setFactory calls this twice, so each slot gets its own black PlayerView at the same
        // position, and both report to the same renderCallback.
        playerContainer.setFactory(() -> {
            PlayerView playerView = new PlayerView(context, pos);
            playerView.setBackgroundColor(Color.BLACK);
            playerView.setRenderCallback(renderCallback);
            return playerView;
        });
    }

    /**
     * 静态创建方法
     */
    public static RenderHandler create(Context context, Pos pos, IPluginCallback callback) {
        RenderHandler renderHandler = new RenderHandler(context, pos, callback);
        return renderHandler;
    }

    public View getPlayerView() {
        return playerContainer;
    }

    public String id() {
        return playerId;
    }

    public void setPlaylist(List<PlayItem> itemList, int startIndex) {
        // If nothing is playing, playback starts now at startIndex. Otherwise the current item
        // continues and only the preload is rescheduled, 1 s later, so the next item comes from
        // the new list.
        playDataProvider.replaceList(itemList, playingItem == null ? Math.max(0, startIndex) : -1);
        if (playingItem == null) {
            // Clears both views and the fallback before the first item starts.
            stopCurrentPlayer();
            doChangePlayItem();
        } else {
            Handler handler = Worker.M;
            handler.removeCallbacks(preloadRun);
            handler.postDelayed(preloadRun, 1000);
        }
    }

    private void stopCurrentPlayer() {
        playerContainer.stop();
        fallbackRender.stop();
    }

    /**
     * 切换播放单元
     */
    private void doChangePlayItem() {
        // Cleared first and set again only once the switcher holds the new item, so an empty list
        // leaves the player idle for the next setPlaylist.
        playingItem = null;
        playDataProvider.change2Next();
        PlayItem item = playDataProvider.getItem();
        if (item != null) {
            fallbackRender.release();
            // Re-adds the switcher if it was detached, for example by release, using the same rect
            // and z-index as attachTo. Before attachTo, mParent is null and nothing is added.
            if (!isRenderAttached() && mParent != null) {
                mParent.addView(playerContainer, pos.toRect(), ZIndexCalc.getZIndexByType("playlist"));
            }
            playerContainer.setPlayItem(item);
            playingItem = item;
            // Each new item reschedules the preload of its successor.
            preloadRenderNext(item);
        } else {
            Logger.log("RenderHandler", "no advertisement found, try play fallback resources.");
            // playingItem stays null here, so the next setPlaylist starts playback instead of only
            // rescheduling the preload.
            fallbackRender.start();
        }
    }

    /**
     * 延时预渲染下一个播放单元
     */
    private void preloadRenderNext(PlayItem playItem) {
        // The delay is in seconds. For a 30 s item, 30 - 5 gives 25 s; for an 8 s item, 3 is
        // raised to the 5 s floor. The value is then converted to milliseconds.
        double duration = Math.max(5.0, playItem.getDuration() - 5.0); // 至少5 s 后 预加载
        Logger.log("RenderHandler", "delay %s s do preload", duration);
        Handler handler = Worker.M;
        // Replaces any pending preload, so only the successor of the latest item is pre-rendered.
        handler.removeCallbacks(preloadRun);
        handler.postDelayed(preloadRun, (long) (duration * 1000));
    }


    /**
     * 播放器是否存在容器中
     *
     * @return true: 添加到容器 false: 未添加到容器
     */
    private boolean isRenderAttached() {
        ViewParent myParent = playerContainer.getParent();
        return myParent != null;
    }


    public void release() {
        stopCurrentPlayer();
        fallbackRender.release();
        // Nothing plays any more, so a later setPlaylist starts playback (and re-attaches).
        playingItem = null;
        if (mParent != null) {
            mParent.removeView(playerContainer);
        }
        Handler handler = Worker.M;
        handler.removeCallbacks(changeRun);
        handler.removeCallbacks(preloadRun);
    }

    public void attachTo(IViewContainer parent) {
        this.mParent = parent;
        Rect position = pos.toRect();
        // The switcher is added immediately, before any playlist arrives. doChangePlayItem relies
        // on the mParent set here to re-add it later.
        parent.addView(playerContainer, position, ZIndexCalc.getZIndexByType("playlist"));
        fallbackRender.setContainer(mParent);
    }

    public void preload(List<PlayItem> itemList) {
        preloadHandler.preload(itemList);
    }

    private void onItemStart(int index, PlayItem playItem) {
        if (callback == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", "item-start");
            jsonObject.put("index", index);
            jsonObject.put("id", playItem.getId());
        } catch (JSONException e) {
        }
        String jsonRes = jsonObject.toString();
        // Each event is sent together with this player's id.
        callback.call(id(), jsonRes);
    }

    private void onItemError(int index, PlayItem playItem, String extra) {
        if (callback == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", "error");
            jsonObject.put("index", index);
            jsonObject.put("id", playItem.getId());
            jsonObject.put("error", extra);
        } catch (JSONException e) {
        }
        String jsonRes = jsonObject.toString();
        callback.call(id(), jsonRes);
    }

    private void onItemEnd(int index, PlayItem playItem, long usedTime) {
        if (callback == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", "item-end");
            jsonObject.put("index", index);
            jsonObject.put("id", playItem.getId());
            // Converts elapsed milliseconds to fractional seconds, so 12500 becomes 12.5.
            double second = usedTime / 1000.0;
            jsonObject.put("duration", second);
        } catch (JSONException e) {
        }
        String jsonRes = jsonObject.toString();
        callback.call(id(), jsonRes);
    }
}
