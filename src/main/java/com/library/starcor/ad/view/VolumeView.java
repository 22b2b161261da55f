/*
 * Draws a volume indicator over the children of a FrameLayout in a style chosen by pos: a ring for
 * "center" or any unknown value, a horizontal line for "top" or "bottom", and a vertical line for
 * "right". setProgress clamps the level to 0..100, switches the icon between the volume and mute
 * bitmaps and asks for a redraw. dispatchDraw then paints the bar after the children, so it sits
 * on top of them. initImageView creates the icon that setProgress updates, and it does nothing
 * unless setShowVolumeUI(true) was called first. All sizes are design units converted through the
 * Tools percent helpers.
 */
package com.library.starcor.ad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.library.starcor.ad.utils.Tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * 音量控制
 */

public class VolumeView extends FrameLayout {

    /**
     * The level as a percentage, kept between 0 and 100 by setProgress.
     */
    private float progress = 0;

    private Context mContext;

    private float radius;

    private Paint paint;

    /**
     * Stroke width in pixels for both the track and the fill.
     */
    private int width;

    private String pos = "center";

    private Bitmap volumeBitmap;

    private Bitmap muteBitmap;

    private ImageView iv;

    /**
     * Starts as false, so nothing is drawn and no icon is created until setShowVolumeUI(true) is
     * called.
     */
    private boolean showVolumeUI;

    public VolumeView(Context context) {
        super(context);
        init(context);
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VolumeView(Context context, String pos) {
        super(context);
        this.pos = pos;
        init(context);
    }

    public void setShowVolumeUI(boolean show) {
        showVolumeUI = show;
    }

    private void init(Context context) {
        mContext = context;
        initPaint();
        decodeBitmap();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the bar is painted over the ad frame and the icon.
        super.dispatchDraw(canvas);
        if (!showVolumeUI) {
            return;
        }
        switch (pos) {
            case "top":
                drawHorizontalBar(canvas, getPercentHeightSize(60));
                break;
            case "bottom":
                drawHorizontalBar(canvas, getPercentHeightSize(991));
                break;
            case "right":
                drawVerticalBar(canvas, getPercentWidthSize(1835));
                break;
            case "center":
            default:
                drawCircleBar(canvas);
                break;
        }
    }

    /**
     * 设置进度
     */
    public void setProgress(float p) {
        // For example, 46 shows the volume icon and a 46% bar, while -10 becomes 0 and shows the
        // mute icon; 150 becomes 100.
        progress = p;
        if (progress >= 100) {
            progress = 100;
        }
        if (progress <= 0) {
            progress = 0;
            iv.setImageBitmap(muteBitmap);
        } else {
            iv.setImageBitmap(volumeBitmap);
        }
        // postInvalidate allows a redraw request from any thread.
        postInvalidate();
    }

    /**
     * 从圆环方式展示
     */
    private void drawCircleBar(Canvas canvas) {
        // Draws a translucent full ring (alpha 102 of 255) with a shadow, then a white arc that
        // starts at 270 degrees (12 o'clock) and sweeps clockwise progress*3.6 degrees; 50 gives
        // 180.
        float centreX = this.getMeasuredWidth() / 2;
        float centreY = this.getMeasuredHeight() / 2;
        paint.setShadowLayer(10, -1, 0, Color.GRAY); //在内部的画布上设置阴影
        paint.setARGB(102, 255, 255, 255);
        paint.setStrokeWidth(width);
        canvas.drawCircle(centreX, centreY, radius, paint);
        paint.clearShadowLayer();

        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(Color.WHITE);
        canvas.drawArc(new RectF(centreX - radius, centreY - radius, centreX + radius, centreY + radius), 270, progress * 360 / 100, false, paint);
    }

    /**
     * 从上下start
     */
    private void drawHorizontalBar(Canvas canvas, float py) {
        // The track spans 660..1260 design units (600 wide); the fill ends at start plus
        // 600*progress/100, so 25 reaches 150 units past the start.
        float startx = getPercentWidthSize(660);
        float endx = getPercentWidthSize(1260);
        paint.setShadowLayer(10, -1, 0, Color.GRAY); //在内部的画布上设置阴影
        paint.setARGB(102, 255, 255, 255);
        paint.setStrokeWidth(width);
        canvas.drawLine(startx, py, endx, py, paint);
        paint.clearShadowLayer();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(Color.WHITE);
        float l = startx + getPercentWidthSize(600) * progress / 100;
        canvas.drawLine(startx, py, l, py, paint);
    }

    /**
     * 从下右start
     */
    private void drawVerticalBar(Canvas canvas, float px) {
        // Runs upward from 679 to 179 (500 units); the fill rises by 500*progress/100, so 40
        // reaches 200 units above the start.
        float startY = getPercentWidthSize(679);
        float endY = getPercentWidthSize(179);
        paint.setShadowLayer(10, -1, 0, Color.GRAY); //在内部的画布上设置阴影
        paint.setARGB(102, 255, 255, 255);
        paint.setStrokeWidth(width);

        canvas.drawLine(px, startY, px, endY, paint);
        paint.clearShadowLayer();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(Color.WHITE);
        float l = startY - getPercentWidthSize(500) * progress / 100;
        canvas.drawLine(px, startY, px, l, paint);
    }

    private void initPaint() {
        radius = getPercentWidthSize(70);
        width = getPercentWidthSize(20);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // Software rendering is needed because, under hardware acceleration, shadow layers only
        // render on text and not on lines or circles.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Each call adds a new 96x96 icon child and points iv at the newest one; its margins follow
     * pos so that it sits beside the bar that dispatchDraw paints.
     */
    public void initImageView() {
        if (!showVolumeUI) {
            return;
        }
        iv = new ImageView(mContext);
        iv.setImageBitmap(volumeBitmap);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams layoutParams = new LayoutParams(getPercentWidthSize(96), getPercentHeightSize(96));
        //音量位置
        switch (pos) {
            case "center":
                layoutParams.gravity = Gravity.CENTER;
                break;
            case "top":
                layoutParams.gravity = Gravity.TOP;
                layoutParams.topMargin = getPercentHeightSize(15);
                layoutParams.leftMargin = getPercentWidthSize(573);
                break;
            case "bottom":
                layoutParams.gravity = Gravity.BOTTOM;
                layoutParams.bottomMargin = getPercentHeightSize(40);
                layoutParams.leftMargin = getPercentWidthSize(573);
                break;
            case "right":
                layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                layoutParams.rightMargin = getPercentWidthSize(35);
                layoutParams.bottomMargin = getPercentHeightSize(294);
                break;
            default:
                layoutParams.gravity = Gravity.CENTER;
                break;
        }

        iv.setLayoutParams(layoutParams);
        this.addView(iv);
    }

    /**
     * If the first asset fails to open, the second is never read, so both bitmaps stay null.
     */
    private void decodeBitmap() {
        InputStream is = null;
        try {
            is = mContext.getAssets().open("images/ad/volume.png");
            volumeBitmap = BitmapFactory.decodeStream(is);
            is = mContext.getAssets().open("images/ad/mute.png");
            muteBitmap = BitmapFactory.decodeStream(is);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts design units to pixels for this view's context.
     */
    private int getPercentWidthSize(int pt) {
        return Tools.getPercentWidthSize(pt, mContext);
    }

    private int getPercentHeightSize(int pt) {
        return Tools.getPercentHeightSize(pt, mContext);
    }
}
