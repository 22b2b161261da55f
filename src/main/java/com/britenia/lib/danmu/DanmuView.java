/*
 * Shows scrolling text items: addDanmu hands strings to a DanmuAdapter, which queues them, picks a
 * free horizontal channel and adds a TextView child whose position an animator moves. The adapter
 * and channels read the settings back through getOptions, and each setOptions call rebuilds the
 * channels. destroy clears live items, the queue and any pending retry.
 */
package com.britenia.lib.danmu;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.britenia.lib.danmu.config.Options;
import com.britenia.lib.danmu.model.DanmuAdapter;
import com.britenia.lib.danmu.render.FpsRender;

import java.util.List;

/**
 * @Description: 滚动弹幕
 */
public class DanmuView extends ViewGroup {

    private DanmuAdapter mAdapter;
    private Options options;
    private FpsRender profRender;

    public DanmuView(Context context) {
        this(context, null);
    }

    public DanmuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DanmuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Assigned before setOptions so the constructor's call already reaches updateOptions; the
        // view is unmeasured then, so no channels are built yet.
        mAdapter = new DanmuAdapter(this);

        setOptions(Options.defaultOptions());
    }

    /**
     * Empty because each child is placed by its own animator through View.layout.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public void setOptions(Options options) {
        this.options = options;
        if (options.isShowProf()) {
            // A ViewGroup skips onDraw unless this is cleared, and the FPS overlay draws there.
            setWillNotDraw(false);
        }
        if (null != mAdapter) {
            mAdapter.updateOptions();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (options.isShowProf()) {
            if (null == profRender) {
                profRender = new FpsRender(this);
            }
            profRender.doRender(canvas);
        }
    }

    public void addDanmu(String item) {
        mAdapter.addItem(item);
    }

    public void addDanmu(List<String> items) {
        mAdapter.addItem(items);
    }

    public void destroy() {
        if (null != mAdapter) {
            mAdapter.destroy();
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        Log.i("DanmuView", "--------------finalize---------------");
    }

    public Options getOptions() {
        return options;
    }
}
