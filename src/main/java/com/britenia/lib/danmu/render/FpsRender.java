/*
 * Draws a red readout of frames per second and the view's child count near the bottom-left of a
 * canvas, over a black box that covers what was drawn there before. Each doRender call records one
 * timestamp, so the rate measures how often doRender itself runs. The two paints and the rectangle
 * are static, created lazily and shared by every instance.
 */
package com.britenia.lib.danmu.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;

import com.britenia.lib.danmu.DanmuView;

import java.util.LinkedList;

public class FpsRender {

    private static final int MAX_RECORD_SIZE = 50;
    private static final int ONE_SECOND = 1000;
    private static final RectF RECT = new RectF();
    private static Paint PAINT_FPS = null;
    private static Paint PAINT = null;
    private final DanmuView view;
    private long mUpdateFpsTime = 0;
    private float mFps = 0.0f;
    private LinkedList<Long> mDrawTimes;

    public FpsRender(DanmuView view) {
        this.view = view;
    }

    public void doRender(Canvas canvas) {
        // 获取FPS
        float fps = fps();

        // 初始化画笔
        if (PAINT_FPS == null) {
            PAINT_FPS = new Paint();
            PAINT_FPS.setColor(Color.RED);
            PAINT_FPS.setTextSize(30);
        }

        long now = SystemClock.uptimeMillis();
        // The rate is sampled on every call so the window stays current, but the shown value
        // changes only after a gap of more than 200 ms, which keeps it readable.
        if (now - mUpdateFpsTime > 200) {
            mFps = fps;
            mUpdateFpsTime = now;
        }

        int left = 10;
        int y = canvas.getHeight() - 50;

        String fpsText = String.format("fps: %.2f, count: %03d", mFps, view.getChildCount());
        float fpsLength = PAINT_FPS.measureText(fpsText);
        // The third argument is used as a right edge, not a width: the box spans x from 10 to
        // textWidth+20, from 50 px above the baseline down to the canvas bottom.
        clearCanvas(canvas, left, y - 50, (int)(fpsLength + 20), canvas.getHeight());
        canvas.drawText(fpsText, left, y, PAINT_FPS);
    }

    public static void clearCanvas(Canvas canvas, float left, float top, float right, float bottom) {
        RectF rectF = RECT;
        // Reuses the one static rectangle instead of allocating a new one each frame.
        rectF.set(left, top, right, bottom);
        clearCanvas(canvas, rectF);
    }

    private static void clearCanvas(Canvas canvas, RectF rect) {
        if(rect.width() <= 0 || rect.height() <= 0) return;
        if(PAINT == null) {
            PAINT = new Paint();
            PAINT.setColor(Color.BLACK);
        }
        canvas.drawRect(rect, PAINT);
    }

    private float fps() {
        if (mDrawTimes == null) {
            mDrawTimes = new LinkedList<>();
        }
        long lastTime = SystemClock.uptimeMillis();
        mDrawTimes.addLast(lastTime);
        Long t = mDrawTimes.peekFirst();
        if (t == null) return 0.0f;
        float dtime = lastTime - t.longValue();
        // At most 50 stamps are kept, and the oldest is dropped only after the span is measured:
        // with 51 stamps 20 ms apart, dtime is 1000 and size is 50, giving 50 fps.
        if (mDrawTimes.size() > MAX_RECORD_SIZE) mDrawTimes.removeFirst();
        // On the first call there is a single stamp and dtime is 0, so the result is 0.
        return dtime > 0.0f ? (mDrawTimes.size() * ONE_SECOND) / dtime : 0.0f;
    }
}
