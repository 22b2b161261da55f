/*
 * Callback that PlayListView invokes with the PlayItem whose item view was clicked.
 */
package com.britenia.plugin.player.views;

public interface OnItemClickListener {
    public void onItemClicked(PlayItem item);
}
