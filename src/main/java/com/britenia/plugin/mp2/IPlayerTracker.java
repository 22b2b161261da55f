/*
 * Hooks a player calls through its life: around creation, stop, reset and release, and on source,
 * preparation, size, buffering, first frame and errors, plus the duration.
 */
package com.britenia.plugin.mp2;

public interface IPlayerTracker {

    void beforeCreate();

    void afterCreate();

    void onSetUrl(String url);

    void onPrepared();

    void onVideoSizeChanged(int width, int height);

    void onBuffering();

    void onFirstFrame();

    void beforeReset();

    void afterReset();

    void beforeStop();

    void afterStop();

    void beforeRelease();

    void afterRelease();

    void onError(int what, int extra);

    void setDuration(long duration);
}
