/*
 * Back-button image that is shown on demand and hides itself after a delay. triggerShow makes it
 * visible and restarts a 5000 ms timer whose Runnable sets it INVISIBLE. switchShow toggles
 * between hiding at once and that timed show. The drawables come from the plugin's own Resources
 * rather than from the view's context.
 */
package com.britenia.plugin.player.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.R;
import com.britenia.plugin.player.Utils;

@SuppressLint("AppCompatCustomView")
public class PlayerBackView extends ImageView {

    /**
     * Shared by both methods, so removeCallbacks can cancel the one pending hide.
     */
    private Runnable dismiss = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
        }
    };

    public PlayerBackView(Context context) {
        this(context, null);
    }

    public PlayerBackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerBackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        // Never takes focus, so key navigation passes over it.
        setFocusable(false);

        // The drawables come from MyPlugin's Resources, not from the context passed in.
        Resources resources = MyPlugin.i().getResources();

        Drawable drawable = null;

        // API 21 and up use the overload that takes a theme, passed here as null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = resources.getDrawable(R.drawable.qsy_back_circle_bg, null);
        } else {
            drawable = resources.getDrawable(R.drawable.qsy_back_circle_bg);
        }
        setBackground(drawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = resources.getDrawable(R.drawable.qsy_back, null);
        } else {
            drawable = resources.getDrawable(R.drawable.qsy_back);
        }

        setScaleType(ScaleType.CENTER_INSIDE);

        setImageDrawable(drawable);

        // The same 20 padding is used on all sides, and CENTER_INSIDE shrinks the icon to fit
        // within it if needed.
        int padding = Utils.dp2px(20);

        setPadding(padding, padding, padding, padding);

        requestLayout();
    }


    public void triggerShow() {
        setVisibility(VISIBLE);
        // Removing first means repeated calls restart the 5-second wait instead of queuing several
        // hides.
        removeCallbacks(dismiss);
        postDelayed(dismiss, 5000);
    }


    public void switchShow() {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both lead to triggerShow.
        if (getVisibility() == VISIBLE) {
            // Cancels the timer and hides at once; without the cancel, the pending hide would
            // still fire later.
            removeCallbacks(dismiss);
            dismiss.run();
        } else {
            triggerShow();
        }
    }


}
