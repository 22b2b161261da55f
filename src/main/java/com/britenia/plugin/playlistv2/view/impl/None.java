package com.britenia.plugin.playlistv2.view.impl;

import android.content.Context;
import android.view.View;

import com.britenia.plugin.playlistv2.model.ItemStyle;
import com.britenia.plugin.playlistv2.view.BasePlayer;
import com.britenia.plugin.playlistv2.view.Player;

/**
 * Placeholder player: every call does nothing; getView() returns the same empty View, so dispose
 * removes what attachTo added.
 */
public class None extends BasePlayer {
    private final View view;

    public None(Context context, ItemStyle itemStyle) {
        super(context, itemStyle);
        view = new View(context);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setListener(Player.Listener listener) {

    }

    @Override
    public void setContent(String content) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
