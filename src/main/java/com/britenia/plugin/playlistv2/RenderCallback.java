/*
 * Lets a PlayerView report when an item starts, ends or fails.
 */
package com.britenia.plugin.playlistv2;

import com.britenia.plugin.playlistv2.model.PlayItem;

public interface RenderCallback {
    void onStart(PlayItem playItem);

    void onEnd(PlayItem playItem);

    void onError(PlayItem playItem, String extra);
}
