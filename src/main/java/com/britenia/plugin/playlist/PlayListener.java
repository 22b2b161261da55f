/*
 * Callbacks a player raises as items show, start, end, fail or finish.
 */
package com.britenia.plugin.playlist;

public interface PlayListener {

    void onFinished();

    void onShow(String sourceItemId);

    void onStart(String sourceItemId);

    void onEnd(String sourceItemId);

    void onError(String sourceItemId, String errorMsg);
}
