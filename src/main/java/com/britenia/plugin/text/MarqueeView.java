/*
 * Draws one line of text that scrolls left without end, driven by a ValueAnimator running from 0
 * to 100 whose value is scaled to a pixel offset. The first pass, started by onChanged, moves the
 * text in from the right edge until it reaches the left edge; each later pass, scheduled
 * PAUSE_TIME ms after the previous one ends, shifts by one text width plus gap, and onDraw repeats
 * copies at that period so the loop looks continuous. Any change of text, size, speed, font or
 * layout stops the animation and restarts from the first pass. createPlayer applies the settings
 * and adds the view to a container in a task posted through Worker.M, unless release has cleared
 * the container first.
 */
package com.britenia.plugin.text;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.utils.FontLoader;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class MarqueeView extends View implements FontLoader.FontLoaderCallback {
    private static final String TAG = "TextPlayer";
    /**
     * Bit flags combined in typeface, so bold and italic can be set or cleared independently.
     */
    private static final int TYPEFACE_NORMAL = 0;
    private static final int TYPEFACE_BOLD = 0b0000_0001;
    private static final int TYPEFACE_ITALIC = 0b0001_0000;
    public static final int PAUSE_TIME = 16;// pause duration between loops, ms

    private IViewContainer container;
    private Rect measureRect;
    private TextPaint textPaint;

    private String text;
    private float contentWidth;

    private int textColor = Color.BLACK;
    private float textSize = 12; //px
    private float speed = 2;

    /**
     * Consecutive copies of the text are at least 60 dp apart; dp2px can run here because field
     * initializers follow the View constructor, so resources are available.
     */
    private float minSpaceDistance = dp2px(60);
    private float spaceDistance = minSpaceDistance;
    /**
     * Where the drawn sequence starts: the view width during the first pass, so the text enters
     * from the right, then 0 in later passes.
     */
    private float defaultXOffset = 0;
    /**
     * Current scroll offset, going from 0 down to -scrollDistance over each pass.
     */
    private float xPos;
    /**
     * Pixels moved per second: the width of one wide glyph times speed, capped at 90.
     */
    private float scrollPxPerSecond;
    private int scrollDistance;
    private long scrollTime;

    private int typeface = TYPEFACE_NORMAL;

    /**
     * Set by stop so onDraw draws nothing while no pass runs; cleared just before a new animator
     * starts.
     */
    private boolean stopped = false;
    private ValueAnimator animator;
    /**
     * Pending restart posted by animationEnd; stop removes it so a stopped view does not resume.
     */
    private Runnable loopRun;

    private Animator.AnimatorListener listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Only the end of a pass matters here; it schedules the next pass.
            MarqueeView.this.animationEnd();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (Float) animation.getAnimatedValue();
            MarqueeView.this.textScroll(value);
        }
    };

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public int dp2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel; for example 60 dp at density
        // 2.0 gives 120.5, stored as 120.
        return (int) (dpValue * scale + 0.5f);
    }

    private void initPaint() {
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(this.textColor);
        textPaint.setTextSize(this.textSize);
    }

    //文字字体设置，
    public void setTextStyle(boolean isBold, boolean isItalic) {
        //先读入利用|
        if (isBold) {
            typeface = typeface | MarqueeView.TYPEFACE_BOLD;
        } else {
            typeface = typeface & ~MarqueeView.TYPEFACE_BOLD;
        }

        if (isItalic) {
            typeface = typeface | MarqueeView.TYPEFACE_ITALIC;
        } else {
            typeface = typeface & ~MarqueeView.TYPEFACE_ITALIC;
        }

        //Paint属性配置
        if (isItalicType()) {
            // A negative skew leans glyphs forward to draw them as italic, and fake bold thickens
            // the strokes in the same way.
            textPaint.setTextSkewX(-0.25f);
        } else {
            textPaint.setTextSkewX(0);
        }

        textPaint.setFakeBoldText(isBoldType());
    }

    public void setTypeFace(Typeface typeFace) {
        if (typeFace == null) {
            return;
        }
        textPaint.setTypeface(typeFace);
        invalidate();
    }

    private String fontFamilyUrl;

    public void setFontFamilyUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            Log.i(TAG, "font url is empty, use system default");
            return;
        }
        // The URL is remembered so onLoadFont can drop results for a URL set earlier.
        this.fontFamilyUrl = url;
        FontLoader.loadFontFile(url, this);
    }

    //是否为加粗模式
    public boolean isBoldType() {
        return (typeface & TYPEFACE_BOLD) == TYPEFACE_BOLD;
    }

    //是否为斜体模式
    public boolean isItalicType() {
        return (typeface & TYPEFACE_ITALIC) == TYPEFACE_ITALIC;
    }

    //获取文字所占距离
    private float getContentWidth(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        if (measureRect == null) {
            measureRect = new Rect();
        }
        // Width comes from the drawn bounds of the text, reusing one Rect across calls.
        textPaint.getTextBounds(text, 0, text.length(), measureRect);
        return measureRect.width();
    }

    //监听视图变化
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout restarts scrolling from the first pass, so a resize recomputes the widths
        // and the gap.
        onChanged();
    }

    //获取文字高度
    private float getContentHeight() {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        return Math.abs(metrics.bottom - metrics.top);
    }

    //计算文字基线
    private float getTextBaseline(Rect bounds, Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Centers the text vertically: for example top=-40, descent=10 and centerY=50 give
        // 50+25-10=65, so the glyph box spans 25 to 75 around 50.
        float baseline = (bounds.centerY() + (fontMetrics.descent - fontMetrics.top) / 2 - fontMetrics.descent);
        return baseline;
    }

    private void onChanged() {
        // Stopping first drops any running pass and pending restart; empty text leaves the view
        // stopped and blank.
        stop();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int elementWidth = getWidth();
        contentWidth = getContentWidth(text);
        float blankWidth = elementWidth - contentWidth;

        defaultXOffset = elementWidth;
        // The gap after each copy fills the rest of the view when the text is shorter, else it is
        // minSpaceDistance; for example width 1000 and text 300 give a gap of 700, so copies
        // repeat every 1000 px.
        spaceDistance = blankWidth > minSpaceDistance ? blankWidth : minSpaceDistance;
        scrollDistance = elementWidth;
        // For example a 40 px glyph at speed 2 gives 80 px/s, while speed 3 would give 120, cut to
        // 90.
        scrollPxPerSecond = getContentWidth("中") * speed;//1s滚动的距离，不是速度
        if (scrollPxPerSecond > 90) {
            scrollPxPerSecond = 90;
        }
        // Duration in ms of the first pass; 1920 px at 80 px/s takes 24000 ms.
        scrollTime = (long) (scrollDistance * 1000f / scrollPxPerSecond);
        stopped = false;
        animator = buildAnimator(scrollTime);
        animator.start();
    }

    private ValueAnimator buildAnimator(long scrollTime) {
        // Forces the global animator duration scale back to 1 before each pass, so the pass lasts
        // exactly scrollTime.
        resetDurationScale();
        ValueAnimator anim = ValueAnimator.ofFloat(0, 100).setDuration(scrollTime);
        anim.setRepeatCount(0);
        anim.setInterpolator(new LinearInterpolator());
        anim.addListener(listener);
        anim.addUpdateListener(updateListener);
        return anim;
    }

    private void textScroll(float value) {
        // Maps 0..100 onto 0..scrollDistance; value 50 over 1000 px puts xPos at -500.
        float offset = value * scrollDistance / 100;
        xPos = -offset;
        // postInvalidate can be called off the UI thread, unlike invalidate.
        postInvalidate();
    }

    private void animationEnd() {
        loopRun = new Runnable() {
            @Override
            public void run() {
                // Later passes start with a copy at x=0 and move one period, text width plus gap,
                // so when a pass ends the next copy sits where the first began and the motion
                // appears continuous.
                defaultXOffset = 0;
                scrollDistance = (int) (contentWidth + spaceDistance);
                scrollTime = (long) (scrollDistance * 1000f / scrollPxPerSecond);
                invalidate();
                // stop cancels the finished animator and sets stopped, so stopped is cleared again
                // before the new pass starts.
                stop();
                stopped = false;
                animator = buildAnimator(scrollTime);
                animator.start();
            }
        };
        postDelayed(loopRun, PAUSE_TIME);
    }

    private void resetDurationScale() {
        try {
            Class<ValueAnimator> animatorClass = ValueAnimator.class;
            // The private static duration scale is read and written by reflection; if the field is
            // missing or blocked the exception is ignored and the system scale stays in effect.
            Field field = animatorClass.getDeclaredField("sDurationScale");
            field.setAccessible(true);
            float value = field.getFloat(null);
            if (value == 1.0f) {
                return;
            }
            field.setFloat(null, 1.0f);
        } catch (Throwable error) {
            //ignore
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stopped) {
            return;
        }
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        float startOffSet = defaultXOffset;
        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        float textBaseline = getTextBaseline(bounds, textPaint);
        // Draws copies one period apart from defaultXOffset until they span twice the larger of
        // view width and text width; with period 1000 and width 1000 that gives copies at 0, 1000
        // and 2000, all shifted by xPos.
        do {
            canvas.drawText(text, xPos + startOffSet, textBaseline, textPaint);
            startOffSet += contentWidth + spaceDistance;
        } while (startOffSet - defaultXOffset <= Math.max(getWidth(), contentWidth) * 2);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        onChanged();
    }

    /**
     * Empty text is ignored and the previous text kept; other text restarts scrolling.
     */
    public void setContent(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        this.text = text;
        onChanged();
    }

    public void stop() {
        stopped = true;
        removeCallbacks(loopRun);
        if (animator != null) {
            // Listeners are removed before cancel, because cancel would otherwise run
            // onAnimationEnd and post a new loopRun.
            animator.removeUpdateListener(updateListener);
            animator.removeListener(listener);
            animator.cancel();
            animator = null;
        }
    }

    public void setTextSize(float px) {
        stop();
        textSize = px;
        textPaint.setTextSize(px);
        onChanged();
    }

    public void setTextColor(int color) {
        textColor = color;
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    private static int parseColor(String colorString, int defaultColor) {
        try {
            return Color.parseColor(colorString);
        } catch (Exception error) {
            return defaultColor;
        }
    }

    private void setContainer(IViewContainer container) {
        this.container = container;
    }

    private String instanceId;

    private void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void release() {
        stop();
        // Clearing container also makes a still pending createPlayer task return without adding
        // the view.
        if (container != null) {
            container.removeView(this);
            container = null;
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    public static MarqueeView createPlayer(IViewContainer container, Rect rect, String instanceId, JSONObject property) {
        final Context context = MyPlugin.i().getHostContext();
        final MarqueeView player = new MarqueeView(context);
        player.setInstanceId(instanceId);
        player.setContainer(container);

        Worker.M.post(() -> {
            // Returns if release ran before this task.
            if (player.container == null) {
                return;
            }
            String content = property.optString("content");
            if (TextUtils.isEmpty(content)) {
                Log.w(TAG, "content is empty");
            }
            int fontColor = parseColor(property.optString("fontColor"), Color.BLACK);
            int backgroundColor = parseColor(property.optString("backgroundColor"), Color.WHITE);
            String mode = property.optString("mode", "");
            // Font size is clamped to 15..200 with 20 as the default; 10 becomes 15 and 300
            // becomes 200.
            int fontSize = Math.max(property.optInt("fontSize", 20), 15);
            fontSize = Math.min(fontSize, 200);
            boolean italic = property.optBoolean("italic", false);
            boolean bold = property.optBoolean("bold", false);
            boolean notify = property.optBoolean("notify", false);
            String fontUrl = property.optString("fontUrl",null);

            float speed;
            // mode picks the speed: "slow" gives 1, "fast" gives 3, anything else, including a
            // missing mode, gives 2.
            switch (mode) {
                case "slow":
                    speed = 1;
                    break;
                case "fast":
                    speed = 3;
                    break;
                default:
                    speed = 2;
                    break;
            }

            player.setBackgroundColor(backgroundColor);
            player.setTextColor(fontColor);
            // setSpeed and setTextSize run before setContent, so their restarts find no text and
            // return; setContent then starts the one real scroll.
            player.setSpeed(speed);
            player.setTextSize(fontSize);
            player.setContent(content);
            player.setTextStyle(bold, italic);
            player.setNotifyType(notify);
            player.setFontFamilyUrl(fontUrl);


            int zIndex = ZIndexCalc.getZIndexByType("text");
            // Notify items take the z-index of the notify type instead of the text type.
            if (notify) {
                zIndex = ZIndexCalc.getZIndexByType("notify");
            }
            container.addView(player, rect, zIndex);
        });

        return player;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        TextPlayerHelper.onItemAttached(this);
    }

    private boolean notifyType;

    private void setNotifyType(boolean notifyType) {
        this.notifyType = notifyType;
    }

    public boolean isNotifyType() {
        return notifyType;
    }

    @Override
    public void onLoadFont(String fontFamilyUrl, Typeface typeface) {
        // Results for any URL other than the latest requested one are dropped; a match applies the
        // typeface and restarts scrolling with remeasured widths.
        if (fontFamilyUrl != null && fontFamilyUrl.equals(this.fontFamilyUrl)) {
            setTypeFace(typeface);
            onChanged();
        }
    }
}
