/*
 * Plays the fallback source list in an endless cycle on one PlayerSwitcher placed at pos in the
 * container. start() polls FallbackDataHandler every 3 seconds until it has items, turns each into
 * a one-item PlayItem, attaches the view and shows the first item. From then on, the player's
 * onEnd and onError callbacks advance to the next item, and each item schedules a preload of the
 * one after it. setContainer must be called before start() finds data.
 */
package com.britenia.plugin.playlistv2;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.offline.FallbackDataHandler;
import com.britenia.plugin.playlist.model.SourceItem;
import com.britenia.plugin.playlistv2.model.Item;
import com.britenia.plugin.playlistv2.model.ItemStyle;
import com.britenia.plugin.playlistv2.model.PlayItem;
import com.britenia.plugin.playlistv2.model.Pos;
import com.britenia.plugin.playlistv2.view.PlayerView;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.sunday.plugin.base.Collections;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FallbackRender implements RenderCallback {
    private final PlayerSwitcher playerView;
    private final Pos pos;
    private IViewContainer mContainer;
    private List<PlayItem> mFallbackList = new ArrayList<>();
    /**
     * Index of the item now shown; start() sets it to -1 so that getNext(true) then picks 0.
     */
    private int mIndex;
    private AtomicBoolean running = new AtomicBoolean(false);

    public FallbackRender(Context context, Pos pos) {
        this.pos = pos;
        playerView = new PlayerSwitcher(context);
        // Every PlayerView the switcher creates reports back to this object, and those callbacks
        // drive the cycle.
        playerView.setFactory(() -> {

            PlayerView v = new PlayerView(context, pos);
            v.setBackgroundColor(Color.BLACK);

            v.setRenderCallback(this);

            return v;
        });

    }

    public void setContainer(IViewContainer container) {
        mContainer = container;
    }

    private Runnable scheduleRestart = () -> {
        start();
    };

    public boolean start() {
        // Removed first so that repeated start() calls keep at most one pending retry.
        Worker.M.removeCallbacks(scheduleRestart);

        List<SourceItem> fallbackList = FallbackDataHandler.getFallbackList();
        if (Collections.isEmpty(fallbackList)) {
            Worker.M.postDelayed(scheduleRestart, 3000L);
            return false;
        }

        running.getAndSet(true);

        this.mFallbackList.clear();
        for (SourceItem item : fallbackList) {
            PlayItem p = convert(item);
            this.mFallbackList.add(p);
        }
        this.mIndex = -1;
        startInternal();

        return true;
    }

    private PlayItem convert(SourceItem item) {
        PlayItem playItem = new PlayItem();
        playItem.setDuration(item.getDuration());
        playItem.setId(item.getId());
        playItem.setName(item.getId());
        Item subItem = new Item();

        subItem.setContent(item.getUrl());
        subItem.setType(item.getType());
        subItem.setStyle(ItemStyle.MATCH_PARENT);

        playItem.setLayout(Collections.asList(subItem));

        return playItem;
    }

    /**
     * Returns the item after mIndex, wrapping to 0: with three items and mIndex 2 it returns item
     * 0. With conserveIndex false it only peeks and leaves mIndex as it is.
     */
    private synchronized PlayItem getNext(boolean conserveIndex) {
        if (this.mFallbackList.isEmpty()) {
            return null;
        }

        int i = this.mIndex + 1;
        if (i < 0 || i >= this.mFallbackList.size()) {
            i = 0;
        }

        PlayItem next = this.mFallbackList.get(i);

        if (conserveIndex) {
            this.mIndex = i;
        }

        return next;
    }

    private boolean startInternal() {
        ViewParent parent = playerView.getParent();
        // Removed from any current parent first, so a later start() does not add the same view
        // twice.
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(playerView);
        }

        mContainer.addView(playerView, pos.toRect(), ZIndexCalc.getZIndexByType("playlist"));

        change2Next();
        return true;
    }

    public void stop() {
        // The retry is dropped even before the first start() found data, so it cannot outlive a
        // release. running is never cleared here, so after the first start() every stop() goes
        // ahead.
        Worker.M.removeCallbacks(scheduleRestart);
        if (!running.get()) {
            return;
        }
        // Stops playback and drops a pending preload; the item list and mIndex are kept.
        playerView.stop();
        Worker.M.removeCallbacks(preloadRun);
    }

    public void release() {
        stop();
        // Null when setContainer was never called.
        if (mContainer != null) {
            mContainer.removeView(playerView);
        }
    }

    @Override
    public void onStart(PlayItem item) {
        Logger.log("FallbackRender", "onStart-> " +
                item);
    }

    @Override
    public void onError(PlayItem item, String msg) {
        Logger.log("FallbackRender", "onError-> " + item + "   error: " + msg);
        // A failed item is skipped rather than retried; with a one-item list the same item plays
        // again.
        change2Next();
    }

    @Override
    public void onEnd(PlayItem item) {
        Logger.log("FallbackRender", "onEnd-> " + item);
        change2Next();
    }

    private void change2Next() {
        PlayItem next = this.getNext(true);
        if (next == null) {
            Logger.error("FallbackRender","!!!change2Next but get a null item!!!");
            return;
        }

        playerView.setPlayItem(next);
        delayPreRender(next);
    }

    private void delayPreRender(PlayItem item) {
        // 延迟预加载
        double d = Math.max(5, item.getDuration() - 5);
        Logger.log("FallbackRender", "delay %s s do preload", d);
        Worker.M.removeCallbacks(preloadRun);
        Worker.M.postDelayed(preloadRun, (long) (1000 * d));
    }

    private Runnable preloadRun = new Runnable() {
        @Override
        public void run() {

            // Peeks without moving mIndex, so the next change2Next() shows this same item.
            PlayItem next = getNext(false);
            if (next == null) {
                return;
            }

            Logger.log("FallbackRender", "do preload next %s", next);
            playerView.preloadNextPlayItem(next);

        }
    };
}
