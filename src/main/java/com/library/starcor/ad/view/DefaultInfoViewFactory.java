/*
 * Supplies the stock progress spinner, countdown badge and "view details" hint. Each view is built
 * with the container's context and attached through CustomViewHelper before it is returned. Sizes
 * come from Tools.getPercentWidthSize and getPercentHeightSize applied to a number and the
 * context. The hint swaps between two styles on focus changes, taking its text from LanguageHelper
 * with built-in Chinese fallbacks. No custom views are supplied.
 */
package com.library.starcor.ad.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.starcor.ad.utils.AdUIConfig;
import com.library.starcor.ad.utils.LanguageHelper;
import com.library.starcor.ad.utils.Tools;

import java.io.IOException;
import java.io.InputStream;

public class DefaultInfoViewFactory implements InfoViewFactory{
    @Override
    public IProgressView createProgressView(RelativeLayout container) {
        IProgressView progressView = new LoadingProgressBar(container.getContext());
        // Centred at wrap-content size with no margins.
        CustomViewHelper.addView((View) progressView, new LayoutOption.Builder().center().build(), container);
        return progressView;
    }

    @Override
    public ICountDownView createCountDownView(RelativeLayout container) {
        ICountDownView countDownView = new CountDownTextView(container.getContext());
        // The countdown is pinned top-right, with right and top margins from the Tools helpers
        // keeping it off the corner.
        int rightMargin = Tools.getPercentWidthSize(96, container.getContext());
        int topMargin = Tools.getPercentHeightSize(54, container.getContext());
        CustomViewHelper.addView((View) countDownView, new LayoutOption.Builder().rightTop().rightMargin(rightMargin).topMargin(topMargin).build(), container);
        return countDownView;
    }

    @Override
    public View[] createCustomView(RelativeLayout container) {
        // Returns null rather than an empty array, so callers must check for null.
        return null;
    }

    @Override
    public View createClickActionTintView(RelativeLayout container) {
        // The hint can take focus from keys and in touch mode and is clickable. It starts GONE
        // until the caller shows it, and its tag lets it be found with findViewWithTag.
        final Context context = container.getContext();
        final TextView tintView = new TextView(context);
        tintView.setGravity(Gravity.CENTER);
        tintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tools.getPercentWidthSize(28, container.getContext()));
        tintView.setFocusable(true);
        tintView.setClickable(true);
        tintView.setFocusableInTouchMode(true);
        // Applied once for the unfocused state before the listener is set, so the first look is
        // the unfocused one.
        setClickFocusStyle(tintView, context, false);
        tintView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setClickFocusStyle(tintView, context, hasFocus);
            }
        });
        tintView.setVisibility(View.GONE);
        tintView.setTag("default_detail_view");
        CustomViewHelper.addView(tintView, new LayoutOption.Builder().rightTop().build(), container);
        return tintView;
    }

    private void setClickFocusStyle(TextView textView, Context context, boolean focused) {
        // A new background is built on each focus change, since the two states use different
        // colours.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(Tools.getPercentWidthSize(5, context));
        int leftPadding = Tools.getPercentWidthSize(35, context);
        int topPadding = Tools.getPercentHeightSize(15, context);
        if (focused) {
            // The focused branch reads the "exit_play_detail_default" key; an empty result falls
            // back to the built-in text.
            String value = LanguageHelper.getText("exit_play_detail_default");
            if (TextUtils.isEmpty(value)) {
                textView.setText("点击确定键查看详情");
            } else {
                textView.setText(value);
            }
            textView.setTextColor(Color.parseColor("#ffffff"));
            String color = AdUIConfig.getConfigValue("btn_focus_color");
            // The focus colour comes from the btn_focus_color config key, with #c44721 when empty;
            // a non-empty value that is not a colour makes Color.parseColor throw
            // IllegalArgumentException.
            bg.setColor(Color.parseColor(TextUtils.isEmpty(color) ? "#c44721" : color));
            // The icon is cleared and the padding made symmetric, so the focused text is centred.
            textView.setCompoundDrawables(null, null, null, null);
            textView.setPadding(leftPadding, topPadding, leftPadding, topPadding);
            textView.setBackgroundDrawable(bg);
        } else {
            String statusValue = LanguageHelper.getText("exit_play_detail_focus");
            if (TextUtils.isEmpty(statusValue)) {
                textView.setText("选中可查看详情");
            } else {
                textView.setText(statusValue);
            }
            textView.setTextColor(Color.parseColor("#fbfbfb"));

            bg.setColor(Color.parseColor("#333333"));
            textView.setBackgroundDrawable(bg);
            // The unfocused state adds an info icon from the assets on the left and uses the icon
            // gap as the left padding. If the asset cannot be opened, the text and background
            // still change, but the icon and padding stay as they were.
            InputStream inputStream;
            try {
                inputStream = context.getAssets().open("images/ad/ad_info_icon.png");
                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeStream(inputStream));
                // Bounds must be set because setCompoundDrawables draws the drawable with the
                // bounds it already has.
                drawable.setBounds(0, 0, Tools.getPercentWidthSize(28, context), Tools.getPercentHeightSize(28, context));
                int drawablePadding = Tools.getPercentWidthSize(20, context);
                textView.setCompoundDrawablePadding(drawablePadding);
                textView.setPadding(drawablePadding, topPadding, leftPadding, topPadding);
                textView.setCompoundDrawables(drawable, null, null, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dark, semi-transparent pill badge; a 100 px corner radius rounds the ends fully at common
     * badge heights.
     */
    private static class CountDownTextView extends TextView implements ICountDownView {

        public CountDownTextView(Context context) {
            super(context);
            applyStyle(context);
        }

        private void applyStyle(Context context) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor("#88000000"));
            gradientDrawable.setCornerRadius(100);
            // setBackground exists only from API 16, so older versions use the deprecated setter.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(gradientDrawable);
            } else{
                //noinspection deprecation
                setBackgroundDrawable(gradientDrawable);
            }

            int leftPadding = Tools.getPercentWidthSize(44, context);
            int topPadding = Tools.getPercentHeightSize(20, context);
            int textSize = Tools.getPercentWidthSize(34, context);
            setPadding(leftPadding, topPadding, leftPadding, topPadding);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            setGravity(Gravity.CENTER);
            setTextColor(Color.WHITE);
        }

        @Override
        public void updateLeftTime(int time) {
            // Joining with "" turns the number into text; setText(int) would treat it as a string
            // resource id.
            setText("" + time);
        }

        @Override
        public void show() {
            setVisibility(View.VISIBLE);
        }

        @Override
        public void dismiss() {
            setVisibility(View.GONE);
        }
    }

    /**
     * Plain ProgressBar whose show and dismiss switch between VISIBLE and GONE.
     */
    private static class LoadingProgressBar extends ProgressBar implements IProgressView {

        public LoadingProgressBar(Context context) {
            super(context);
        }

        @Override
        public void show() {
            this.setVisibility(View.VISIBLE);
        }

        @Override
        public void dismiss() {
            this.setVisibility(View.GONE);
        }
    }
}
