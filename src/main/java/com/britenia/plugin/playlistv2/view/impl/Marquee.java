/*
 * Plays a scrolling text item through a MarqueeView: setContent applies the style's background,
 * text color and pixel size at once but only stores the text, and start hands the text over, which
 * begins the scroll. stop halts the animation; the listener is ignored, so this player reports no
 * end or error.
 */
package com.britenia.plugin.playlistv2.view.impl;

import android.content.Context;
import android.view.View;

import com.britenia.plugin.playlistv2.model.ItemStyle;
import com.britenia.plugin.playlistv2.view.BasePlayer;
import com.britenia.plugin.playlistv2.view.Player;
import com.britenia.plugin.text.MarqueeView;

public class Marquee extends BasePlayer {

    private MarqueeView textView;
    private String content;

    public Marquee(Context context, ItemStyle itemStyle) {
        super(context, itemStyle);
        initPlayer();
    }

    private void initPlayer() {
        textView = new MarqueeView(getContext());
    }

    @Override
    public void setListener(Player.Listener listener) {

    }

    @Override
    public void setContent(String content) {
        int backgroundColor = getBackgroundColor();
        textView.setBackgroundColor(backgroundColor);
        int textColor = getTextColor();
        textView.setTextColor(textColor);
        Float textSize = getTextSize();
        textView.setTextSize(textSize);
        this.content = content;
    }

    @Override
    public void start() {
        // Each call restarts scrolling from the right edge; null or empty content is ignored by
        // the view.
        textView.setContent(content);
    }

    @Override
    public void stop() {
        textView.stop();
    }

    @Override
    public View getView() {
        return textView;
    }
}
