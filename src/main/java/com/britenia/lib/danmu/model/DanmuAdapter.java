/*
 * Queues incoming strings and feeds them into channels. Each add or recycled view calls
 * notifyAddDanmu, which drops items queued longer than 10 s, asks getBestChannel for a line with
 * room, binds a pooled or new TextView holder and appends it; when no line has room it retries
 * after 3 s. Channels are built from the view's measured height, lazily on first need and again on
 * each options change. Views leaving the screen return through onViewRecycled into a per-type
 * pool.
 */
package com.britenia.lib.danmu.model;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.britenia.lib.danmu.DanmuView;
import com.britenia.lib.danmu.SysUtil;
import com.britenia.lib.danmu.config.Options;
import com.britenia.lib.danmu.config.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * @Description: 弹幕适配器
 */
public class DanmuAdapter<VH extends DanmuAdapter.ViewHolder> {
    /**
     * FIFO queue; notifyAddDanmu always works on index 0, the oldest item.
     */
    private List<DataHolder<String>> mData = new ArrayList<>();

    /**
     * Pool size that triggers trimming in onViewRecycled.
     */
    public static final int MAX_COUNT = 20;
    /**
     * Pool of reusable view holders keyed by item type.
     */
    private SparseArray<List<VH>> mArray;
    private DanmuView danmuView;

    private Channel[] channels;
    private int danmuLines;

    public DanmuAdapter(DanmuView danmuView) {
        this.danmuView = danmuView;
        this.mArray = new SparseArray<>();
    }

    public Context getContext() {
        return danmuView.getContext();
    }

    public Options getOptions() {
        return danmuView.getOptions();
    }

    public void addItem(String item) {
        mData.add(new DataHolder<>(item));
        notifyAddDanmu();
    }

    public void addItem(List<String> items) {
        for (String item : items) {
            mData.add(new DataHolder<>(item));
        }
        notifyAddDanmu();
    }


    public void destroy() {
        cleanChannels();

        mData.clear();
        mArray.clear();
        danmuView.removeCallbacks(delayNotify);
    }

    public void updateOptions() {
        danmuView.removeCallbacks(delayNotify);
        init();
        // Cleared after init has recycled the danmu on screen, so no view styled by the old options is reused.
        mArray.clear();
        notifyAddDanmu();
    }

    private int getItemType(int position) {
        // Every item has type 0, so all views share one pool list.
        return 0;
    }

    private int getItemCount() {
        return mData.size();
    }

    private void init() {
        int danmuHeight = SysUtil.dp2px(getContext(), getOptions().getTextSize() * 1.25F);
        int danmuLineSpace = SysUtil.dp2px(getContext(), getOptions().getLineSpace());
        // Integer division: an unmeasured view of height 0 yields 0 lines and an empty channel
        // array, while a 1000 px view with 25 px per line yields 40.
        this.danmuLines = danmuView.getMeasuredHeight() / (danmuHeight + danmuLineSpace);
        // Old channels are disposed first so their on-screen items are removed and their holders
        // pooled.
        cleanChannels();
        this.channels = new Channel[danmuLines];
        for (int i = 0; i < danmuLines; i++) {
            channels[i] = new Channel(i, this, danmuView, getOptions());
        }
    }

    private void cleanChannels() {
        if (null != channels && channels.length > 0) {
            for (Channel c : channels) {
                c.dispose();
            }
        }
    }

    private ViewHolder getViewHolder(int itemType) {
        TextView textView = new TextView(getContext());

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getOptions().getTextSize());
        textView.setTextColor(Color.WHITE);
        textView.setSingleLine();
        textView.setShadowLayer(0, 2, 2, Color.BLACK);
        textView.setGravity(Gravity.CENTER);

        return new ViewHolder(itemType, textView);
    }

    private ViewHolder obtainViewHolder(int itemType) {
        List<VH> vhs = mArray.get(itemType);
        // The pool is taken from the front; a new styled TextView is made when the list is missing
        // or empty.
        if (vhs == null || vhs.size() <= 0) {
            return getViewHolder(itemType);
        } else {
            return vhs.remove(0);
        }
    }

    public class ViewHolder {
        public final int itemType;
        public final View itemView;

        public ViewHolder(int itemType, View itemView) {
            if (null == itemView) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemType = itemType;
            this.itemView = itemView;
        }

        public void onBindData(DataHolder<String> dataHolder) {
            if (itemView instanceof TextView) {
                ((TextView) itemView).setText(dataHolder.data);
            }
        }
    }

    private Runnable delayNotify = () -> {
        Log.i("DanmuAdapter", "notify append danmu by timer");
        notifyAddDanmu();
    };

    private void notifyAddDanmu() {
        boolean delayRetry = false;

        // Drains the queue until it is empty or no line has room; timed-out heads are skipped
        // without looking for a channel.
        while (getItemCount() > 0) {
            DataHolder<String> dataHolder = mData.get(0);
            if (dataHolder.isTimeout()) {
                mData.remove(0);
                Log.i("DanmuAdapter", "drop timeout item: " + dataHolder.data);
                continue;
            }

            Channel channel = getBestChannel();
            if (channel != null) {
                mData.remove(0);
                int itemType = getItemType(0);
                ViewHolder vh = obtainViewHolder(itemType);
                vh.onBindData(dataHolder);
                channel.append(new Danmu(vh));
            } else {
                delayRetry = true;
                break;
            }
        }
        if (delayRetry) {
            // Replaces any pending retry so only one is scheduled at a time.
            danmuView.removeCallbacks(delayNotify);
            danmuView.postDelayed(delayNotify, TimeUnit.SECONDS.toMillis(3));
        }
    }

    private Channel getBestChannel() {
        if (null == channels || channels.length <= 0) {
            // Built lazily the first time items arrive; while the view is unmeasured channels
            // stays an empty array, so init reruns on each attempt.
            init();
        }
        if (channels.length <= 0) {
            // Not laid out yet: no channel, so the caller retries later.
            return null;
        }

        int viewWidth = danmuView.getMeasuredWidth();
        int viewHeight = danmuView.getMeasuredHeight();

        Position position = getOptions().getPosition();
        // Single-line positions check only the first or last channel.
        if (position == Position.POS_BOTTOM_1 || position == Position.POS_TOP_1) {
            // 只展示一行
            Channel channel;
            if (position == Position.POS_TOP_1) {
                channel = channels[0];
            } else {
                channel = channels[channels.length - 1];
            }
            if (LineCalculator.lineValid(channel, viewWidth, getOptions())) {
                return channel;
            } else {
                return null;
            }
        }

        float startPos = position.getStart();
        float endPos = position.getEnd();
        // Worked example: height 1000 and POS_TOP_12 (0 to 0.5) give the range 0 to 500 px; only
        // channels whose band fits inside compete.
        int top = (int) (viewHeight * startPos);
        int bottom = (int) (viewHeight * endPos);

        // Score starts at 0, so a line with no free tail length (len 0 or less) is never picked,
        // and the strict comparison keeps the lowest index on ties.
        int score = 0;
        Channel matchChannel = null;
        for (int i = 0; i < danmuLines; i++) {
            Channel channel = channels[i];
            if (channel.locateIn(top, bottom)) {
                int len = LineCalculator.lineTailLength(channel, viewWidth, getOptions());
                if (len > score) {
                    score = len;
                    matchChannel = channel;
                }
            }
        }
        // Null here also leads the caller to retry in 3 s.
        return matchChannel;
    }

    public void onViewRecycled(VH holder) {
        // Called by Channel.remove whenever an item leaves its line.
        int itemType = holder.itemType;

        List<VH> vhs = mArray.get(itemType);
        if (vhs == null) {
            vhs = new ArrayList<>();
            mArray.put(itemType, vhs);
        }
        vhs.add(holder);

        // Trim example: the 21st holder makes maxCount 21, and the loop removes from the front
        // while size exceeds 11.0, leaving 11.
        if (vhs.size() > MAX_COUNT) {
            int maxCount = vhs.size();
            while (vhs.size() > maxCount / 2.0 + 0.5) {
                vhs.remove(0);
            }
        }

        // A freed line may now fit the next queued item, so placement is tried again right away.
        notifyAddDanmu();
    }

    public class DataHolder<T> {

        public final T data;

        /**
         * Queued items older than this are dropped by notifyAddDanmu rather than shown late.
         */
        private final long timeout = TimeUnit.SECONDS.toMillis(10);

        private final long insertTime;

        public DataHolder(T data) {
            this.data = data;
            // elapsedRealtime is monotonic, so wall-clock changes do not affect the timeout.
            this.insertTime = SystemClock.elapsedRealtime();
        }

        public boolean isTimeout() {
            return SystemClock.elapsedRealtime() - insertTime > timeout;
        }
    }
}
