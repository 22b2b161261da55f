/*
 * A floating navigation bar laid over an AndroidWebView. It inflates its layout from the plugin's
 * own resources and wires five image buttons to back, forward, reload, close and a show/hide
 * toggle. It hides its action buttons by sliding itself sideways by the width of the back button.
 * The `visible` flag records the toggle state and selects the chevron icon. Each show arms a
 * delayed auto-hide on the view's message queue, each hide cancels it, and clicks on back, forward
 * and refresh restart it.
 */
package com.britenia.plugin.webview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.R;

public class NavigatorView extends FrameLayout implements View.OnClickListener {
    private AndroidWebView mWebView;
    /**
     * True while the action buttons are slid into view; only setActionContainerVisible changes it.
     */
    private boolean visible = false;
    /**
     * Holds the latest slide so the next show or hide can end it first, leaving only one animator
     * driving translationX.
     */
    private ObjectAnimator animator;
    private ImageView goBack;
    private ImageView goAhead;
    private ImageView refresh;
    private ImageView close;
    private ImageView switcher;

    public NavigatorView(Context context, AndroidWebView mWebView) {
        super(context);
        setFocusable(false);
        initView(getContext());
        this.mWebView = mWebView;
    }

    private void initView(Context context) {
        Resources res = MyPlugin.i().getResources();
        // The layout comes from the plugin's Resources, not the host context's, so it is inflated
        // through a parser taken from those Resources rather than by layout id.
        @SuppressLint("ResourceType") XmlResourceParser parser = res.getLayout(R.layout.layout_webview_navigator);
        // Inflated without attaching, then added below with WRAP_CONTENT in both directions.
        View view = LayoutInflater.from(context).inflate(parser, this, false);

        addView(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // 左侧切换控制按钮
        View llSwitcher = view.findViewById(R.id.ll_switcher);
        Drawable drawable = res.getDrawable(R.drawable.nv_bkg);
        llSwitcher.setBackground(drawable);

        // 右侧控制按钮
        View llActions = view.findViewById(R.id.ll_actions);
        drawable = res.getDrawable(R.drawable.nv_bkg);
        llActions.setBackground(drawable);

        // 返回
        goBack = view.findViewById(R.id.nv_go_back);
        drawable = res.getDrawable(R.drawable.arrow_left_short);
        goBack.setImageDrawable(drawable);
        // action_selector is fetched again for each button, so every button holds its own Drawable
        // object and its own pressed or focused state.
        drawable = res.getDrawable(R.drawable.action_selector);
        goBack.setBackground(drawable);
        // 前进
        goAhead = view.findViewById(R.id.nv_go_ahead);
        drawable = res.getDrawable(R.drawable.arrow_right_short);
        goAhead.setImageDrawable(drawable);
        drawable = res.getDrawable(R.drawable.action_selector);
        goAhead.setBackground(drawable);
        // 刷新
        refresh = view.findViewById(R.id.nv_refresh);
        drawable = res.getDrawable(R.drawable.arrow_clockwise);
        refresh.setImageDrawable(drawable);
        drawable = res.getDrawable(R.drawable.action_selector);
        refresh.setBackground(drawable);
        // 关闭
        close = view.findViewById(R.id.nv_close);
        drawable = res.getDrawable(R.drawable.x);
        close.setImageDrawable(drawable);
        drawable = res.getDrawable(R.drawable.action_selector);
        close.setBackground(drawable);
        // 切换开关
        switcher = view.findViewById(R.id.nv_switcher);
        drawable = res.getDrawable(R.drawable.action_selector);
        switcher.setBackground(drawable);

        goBack.setOnClickListener(this);
        goAhead.setOnClickListener(this);
        refresh.setOnClickListener(this);
        close.setOnClickListener(this);
        switcher.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Close acts at once and does not restart the auto-hide timer; the toggle flips the state;
        // back, forward and refresh keep the bar up before acting.
        switch (v.getId()) {
            case R.id.nv_close:
                closeInternal();
                break;
            case R.id.nv_go_back:
                keepShow(true);
                goBack();
                break;
            case R.id.nv_go_ahead:
                keepShow(true);
                goAhead();
                break;
            case R.id.nv_refresh:
                keepShow(true);
                refresh();
                break;
            case R.id.nv_switcher:
                switchActionContainer();
                break;
            default:
                break;
        }
    }

    private void switchActionContainer() {
        if (visible) {
            setActionContainerVisible(false);
        } else {
            setActionContainerVisible(true);
        }
    }

    /**
     * The parameter shadows the field; the field is updated only after the icon swap and the slide
     * have started.
     */
    private void setActionContainerVisible(boolean visible) {
        Resources res = MyPlugin.i().getResources();
        if (visible) {
            Drawable drawable = res.getDrawable(R.drawable.chevron_compact_right);
            switcher.setImageDrawable(drawable);
            animate2Show();
            this.visible = true;
        } else {
            Drawable drawable = res.getDrawable(R.drawable.chevron_compact_left);
            switcher.setImageDrawable(drawable);
            animate2Hidden();
            this.visible = false;
        }
    }

    private void refresh() {
        if (mWebView != null) {
            mWebView.reload();
        }

    }

    private void closeInternal() {
        if (mWebView != null) {
            mWebView.closeWeb();
        }
    }

    private void goBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    private void goAhead() {
        if (mWebView != null && mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass, not just the first, posts a hide 50 ms later, so a relayout also
        // collapses an open bar.
        postDelayed(() -> setActionContainerVisible(false), 50);
    }

    /**
     * Slides from w to 0; with a 48 px back button the bar starts 48 px to the right and eases
     * back to its place over 300 ms.
     */
    public void animate2Show() {
        if (animator != null) {
            // end() jumps a running slide to its final value and stops it before the new animator
            // replaces it.
            animator.end();
        }
        int w = goBack.getWidth();
        animator = ObjectAnimator.ofFloat(this, "translationX", w, 0);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(300);
        animator.start();

        keepShow(true);
    }

    /**
     * One shared instance, so removeCallbacks can find and cancel the pending hide.
     */
    private Runnable autoHideRun = () -> setActionContainerVisible(false);

    /**
     * autoHideTime is multiplied by 1000 and raised to at least 5000 ms: 3 gives 5000 ms, 10 gives
     * 10000 ms. A value of 0 neither schedules nor cancels anything.
     */
    private void keepShow(boolean keep) {
        if (keep) {
            long autoHideTime = mWebView.getAutoHideTime();
            if (autoHideTime != 0) {
                // Removing before posting makes repeated clicks push the deadline back instead of
                // queueing several hides.
                removeCallbacks(autoHideRun);
                //最少显示5秒
                postDelayed(autoHideRun, Math.max(autoHideTime * 1000, 5000));
            }
        } else {
            // 取消自动隐藏
            removeCallbacks(autoHideRun);
        }
    }

    public void animate2Hidden() {
        if (animator != null) {
            animator.end();
        }
        int w = goBack.getWidth();
        // The reverse of animate2Show: moves the bar w pixels right from its resting place.
        animator = ObjectAnimator.ofFloat(this, "translationX", 0, w);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(300);
        animator.start();

        keepShow(false);
    }
}
