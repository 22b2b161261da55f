/*
 * Forwards player lifecycle events to an optional tracker. Each protected hook passes its call on
 * only when a tracker was supplied, so with a null tracker every hook does nothing. The player
 * keeps no other state of its own, and the hooks are independent of each other.
 */
package com.britenia.plugin.mp2;

abstract class BaseMediaPlayer implements IMediaPlayer {
    private IPlayerTracker tracker;

    protected BaseMediaPlayer(IPlayerTracker tracker) {
        this.tracker = tracker;
    }

    protected void beforeCreate() {
        if (this.tracker != null) this.tracker.beforeCreate();
    }

    protected void afterCreate() {
        if (this.tracker != null) this.tracker.afterCreate();
    }

    protected void onSetUrl(String url) {
        if (this.tracker != null) this.tracker.onSetUrl(url);
    }

    protected void onPrepared() {
        if (this.tracker != null) {
            this.tracker.onPrepared();
            // The length comes from this player's own getDuration() right after the prepared
            // notice, so the tracker gets both in one step.
            this.tracker.setDuration(this.getDuration());
        }
    }

    protected void onVideoSizeChanged(int width, int height) {
        if (this.tracker != null) this.tracker.onVideoSizeChanged(width, height);
    }

    protected void onBuffering() {
        if (this.tracker != null) this.tracker.onBuffering();
    }

    protected void onFirstFrame() {
        if (this.tracker != null) this.tracker.onFirstFrame();
    }

    protected void beforeReset() {
        if (this.tracker != null) this.tracker.beforeReset();
    }

    protected void afterReset() {
        if (this.tracker != null) this.tracker.afterReset();
    }

    protected void beforeStop() {
        if (this.tracker != null) this.tracker.beforeStop();
    }

    protected void afterStop() {
        if (this.tracker != null) this.tracker.afterStop();
    }

    protected void beforeRelease() {
        if (this.tracker != null) this.tracker.beforeRelease();
    }

    protected void afterRelease() {
        if (this.tracker != null) this.tracker.afterRelease();
    }

    protected void onError(int what, int extra) {
        if (this.tracker != null) this.tracker.onError(what, extra);
    }
}
