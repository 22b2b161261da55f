/*
 * Wraps an EventListener so events arrive in order: onStartLoad passes once, then start, pause,
 * resume and stop pass until the first onStop, which rearms onStartLoad. Timer updates always
 * pass.
 */
package com.library.starcor.ad.view.mediafile;

public class StrictEventFilter implements IController.EventListener {
    private IController.EventListener inner;
    private boolean isStartLoad;

    public StrictEventFilter(IController.EventListener inner) {
        this.inner = inner;
    }

    @Override
    public void onStartLoad() {
        if (!isStartLoad) {
            isStartLoad = true;

            inner.onStartLoad();
        }
    }

    @Override
    public void onStart() {
        // Dropped before onStartLoad; an onResume sent first never reaches the inner listener.
        if (isStartLoad) {
            inner.onStart();
        }
    }

    @Override
    public void onPause() {
        if (isStartLoad) {
            inner.onPause();
        }
    }

    @Override
    public void onResume() {
        if (isStartLoad) {
            inner.onResume();
        }
    }

    @Override
    public void onTimerUpdate(long play, long total) {
        inner.onTimerUpdate(play, total);
    }

    @Override
    public void onStop(int code, Exception error) {
        if (isStartLoad) {
            // Clearing first means a second onStop is dropped and the next onStartLoad goes
            // through.
            isStartLoad = false;
            inner.onStop(code, error);
        }
    }
}
