/*
 * Base for the players that draw one layout item inside a PlayerView. Its ItemStyle gives
 * position, size and text size as percentages of the PlayerView's actual size; attachTo converts
 * them to pixels and adds the subclass's view with those margins, and dispose removes it again.
 * The color getters parse the style's strings with fixed fallbacks.
 */
package com.britenia.plugin.playlistv2.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.britenia.plugin.playlistv2.Logger;
import com.britenia.plugin.playlistv2.model.ItemStyle;

abstract public class BasePlayer implements Player {

    private final Context context;
    private final ItemStyle style;

    public BasePlayer(Context context, ItemStyle style) {
        this.context = context;
        this.style = style;
    }

    public Context getContext() {
        return context;
    }

    public ItemStyle getStyle() {
        return style;
    }

    /**
     * 尝试获得可用的背景色
     */
    public int getBackgroundColor() {
        String backgroundColor = style.getBackgroundColor();
        // Empty strings fall back to transparent, as do strings Color.parseColor rejects with an
        // exception.
        if (TextUtils.isEmpty(backgroundColor)) {
            return Color.TRANSPARENT;
        }
        try {
            return Color.parseColor(backgroundColor);
        } catch (Exception ignore) {
            return Color.TRANSPARENT;
        }
    }

    public int getTextColor() {
        String textColor = style.getTextColor();
        if (TextUtils.isEmpty(textColor)) {
            return Color.WHITE;
        }
        try {
            return Color.parseColor(textColor);
        } catch (Exception ignore) {
            return Color.WHITE;
        }
    }

    /**
     * Text size is a percentage of renderWidth: with width 1920 and the default 30 the result is
     * 576. renderWidth stays 0 until attachTo runs, so this returns 0 before that.
     */
    public Float getTextSize() {
        // 若未配置，或配置的小于等于0，默认使用30的字体大小
        float configured = this.style.getTextSize() <= 0 ? 30 : this.style.getTextSize();
        return configured * renderWidth / 100.0f;
    }

    protected int renderWidth;
    protected int renderHeight;

    @Override
    public void dispose() {
        final View view = this.getView();
        ViewParent parent = view.getParent();
        // A view that was never added has no parent and is left alone.
        if (parent == null) {
            return;
        }
        ((ViewGroup) parent).removeView(view);
    }

    abstract public View getView();

    @Override
    public void attachTo(PlayerView playerView) {
        final View view = this.getView();
        if (view == null) {
            Logger.error("BasePlayer", "item render view is empty. ->" + this.getClass().getSimpleName());
            return;
        }
        this.renderWidth = playerView.getPlayerActualWidth();
        this.renderHeight = playerView.getPlayerActualHeight();
        // Example: a 1920x1080 player with x 10 and w 50 gives a left margin of 192 and a width of
        // 960; the int cast truncates fractions.
        final int x = (int) (style.getX() * renderWidth / 100.0f);
        final int y = (int) (style.getY() * renderHeight / 100.0f);
        final int width = (int) (style.getW() * renderWidth / 100.0f);
        final int height = (int) (style.getH() * renderHeight / 100.0f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        playerView.addView(view, params);
    }
}
