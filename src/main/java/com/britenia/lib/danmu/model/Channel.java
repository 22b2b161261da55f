/*
 * One horizontal line of scrolling text. It adds each danmu's view to the DanmuView, starts its
 * animation through Danmu.onAttach and, on removal, hands the view holder back to the adapter's
 * pool. Its first and last items give the edges LineCalculator uses to decide whether a new item
 * fits. Speed, mode and the vertical band are fixed when built from the options.
 */
package com.britenia.lib.danmu.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.britenia.lib.danmu.DanmuView;
import com.britenia.lib.danmu.SysUtil;
import com.britenia.lib.danmu.config.Mode;
import com.britenia.lib.danmu.config.Options;
import com.britenia.lib.danmu.config.Speed;

import java.util.LinkedList;
import java.util.Random;

/**
 * @Description: 弹幕展示通道
 */
public class Channel {
    /**
     * Half-width of the random speed spread added to the configured speed.
     */
    private static final int SPEED_WAVE = 30;
    private LinkedList<Danmu> items = new LinkedList<>();

    private final DanmuAdapter adapter;

    private final int index;    // 通道序号
    private float speed;        // 弹幕移动速度
    private final Speed configSpeed;
    private final Mode mode;
    private final int top, bottom;
    private final DanmuView danmuView;
    private final Context context;

    public Channel(int index, DanmuAdapter adapter, DanmuView danmuView, Options options) {
        int danmuHeight = SysUtil.dp2px(danmuView.getContext(), options.getTextSize() * 1.25F);
        int danmuLineSpace = SysUtil.dp2px(danmuView.getContext(), options.getLineSpace());

        this.index = index;
        this.adapter = adapter;
        this.danmuView = danmuView;
        this.context = danmuView.getContext();
        this.configSpeed = options.getSpeed();
        this.mode = options.getMode();
        // Worked example: if dp2px returns 20 for the height and 5 for the space, index 2 gives
        // top 25*2+2 = 52 and bottom 52+20+2 = 74.
        this.top = (danmuHeight + danmuLineSpace) * index + danmuLineSpace / 2;
        this.bottom = this.top + danmuHeight + danmuLineSpace / 2;

        genChannelSpeed(configSpeed);
    }

    public float getSpeed() {
        return speed;
    }

    public Mode getMode() {
        return mode;
    }

    private void genChannelSpeed(Speed speed) {
        Random random = new Random();
        // nextInt(60) - 30 spans -30 to 29, so NORMAL's 144 becomes 114 to 173.
        int nextInt = random.nextInt(SPEED_WAVE * 2) - SPEED_WAVE;
        this.speed = speed.getValue() + nextInt;
    }

    public void append(Danmu danmu) {
        // A fresh speed is drawn only when the line is empty, so every item added while the line
        // stays busy gets the same speed.
        if (items.isEmpty()) {
            genChannelSpeed(configSpeed);
        }
        items.addLast(danmu);
        danmu.onAttach(this);

        View itemView = danmu.viewHolder.itemView;
        ViewParent parent = itemView.getParent();
        // A recycled view may still have a parent; it is detached first because addView rejects a
        // view that already has one.
        if (null != parent) {
            ((ViewGroup) parent).removeView(itemView);
        }
        danmuView.addView(itemView);
    }

    public void remove(Danmu danmu) {
        items.remove(danmu);
        danmu.onDetach(this);
        danmuView.removeView(danmu.viewHolder.itemView);
        adapter.onViewRecycled(danmu.viewHolder);
    }

    /**
     * -1 when the channel is empty. LineCalculator then treats the line as free in either mode.
     */
    public int getDanmuLeft() {
        Danmu danmu = items.peekFirst();
        if (null == danmu) {
            return -1;
        }
        return danmu.getLeft();
    }

    public int getDanmuRight() {
        Danmu danmu = items.peekLast();
        if (null == danmu) {
            return -1;
        }
        return danmu.getRight();
    }

    public int getWidth() {
        return danmuView.getWidth();
    }

    public int getTop() {
        return top;
    }

    public void dispose() {
        while (true) {
            Danmu danmu = items.pollFirst();
            if (null == danmu) {
                break;
            }
            remove(danmu);
        }
        genChannelSpeed(configSpeed);
    }

    /**
     * True when the line's band lies fully inside the given pixel range, so a band crossing the
     * range edge is excluded.
     */
    public boolean locateIn(int top, int bottom) {
        return top <= this.top && bottom >= this.bottom;
    }

    public Context getContext() {
        return context;
    }
}
