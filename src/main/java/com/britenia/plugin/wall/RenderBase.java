/*
 * Base for the renderers a wall player switches between. Every playback control here is a
 * do-nothing default, with position 0 and never ready, for subclasses to override. The on* methods
 * pass playback events to one optional RenderCallback.
 */
package com.britenia.plugin.wall;

import com.britenia.sunday.plugin.base.Worker;

public abstract class RenderBase {

    /**
     * Null means no listener. SlavePlayer sets it to null when it leaves an item, so later events
     * from that render are dropped.
     */
    protected RenderCallback callback;

    public void setRenderCallback(RenderCallback callback) {
        this.callback = callback;
    }

    public int currentPos() {
        return 0;
    }

    public void seekTo(int millis) {
    }

    public void play(String url, long duration) {
    }

    public boolean isReady() {
        return false;
    }

    public void start() {
    }


    public void pause() {
    }

    public void stop() {
    }

    public void release() {
    }

    public void postDelay(Runnable runnable, long delay) {
        Worker.M.postDelayed(runnable, delay);
    }

    public void removeCallbacks(Runnable run) {
        Worker.M.removeCallbacks(run);
    }

    public void onReady() {
        if (callback != null) {
            callback.onReady();
        }
    }

    public void onEnd() {
        if (callback != null) {
            callback.onEnd();
        }
    }

    public void onError(int error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    public interface RenderCallback {
        public void onEnd();

        public void onError(int code);

        public void onReady();
    }
}
