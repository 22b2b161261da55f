package com.britenia.plugin.playlistv2.view.impl;

import android.content.Context;
import android.view.View;

import com.britenia.plugin.playlistv2.model.ItemStyle;
import com.britenia.plugin.playlistv2.view.BasePlayer;
import com.britenia.plugin.playlistv2.view.Player;

/**
 * Placeholder player: every call does nothing, and each getView() call returns a fresh empty View.
 */
public class None extends BasePlayer {
    public None(Context context, ItemStyle itemStyle) {
        super(context, itemStyle);
    }

    @Override
    public View getView() {
        View view = new View(getContext());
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
