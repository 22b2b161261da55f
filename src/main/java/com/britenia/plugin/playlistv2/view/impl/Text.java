/*
 * Shows static centered text: setContent applies the style's background, text color and size and
 * sets the text at once, while start and stop only make the TextView visible or gone. No events
 * are reported, so setListener keeps nothing.
 */
package com.britenia.plugin.playlistv2.view.impl;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.britenia.plugin.playlistv2.model.ItemStyle;
import com.britenia.plugin.playlistv2.view.BasePlayer;
import com.britenia.plugin.playlistv2.view.Player;

public class Text extends BasePlayer {

    private TextView textView;

    public Text(Context context, ItemStyle itemStyle) {
        super(context, itemStyle);
        initPlayer();
    }

    private void initPlayer() {
        textView = new TextView(getContext());
    }


    @Override
    public void setListener(Player.Listener listener) {

    }

    @Override
    public void setContent(String text) {
        int backgroundColor = getBackgroundColor();
        textView.setBackgroundColor(backgroundColor);
        int textColor = getTextColor();
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.CENTER);
        Float textSize = getTextSize();
        // The style's size is applied as pixels, not the TextView default of scaled points,
        // matching the pixel size the marquee player uses.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(text);
    }

    @Override
    public void start() {
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        textView.setVisibility(View.GONE);
    }

    @Override
    public View getView() {
        return textView;
    }
}
