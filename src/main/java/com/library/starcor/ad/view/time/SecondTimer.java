/*
 * Counts elapsed time in 500 ms steps on the main thread's Handler and reports each step and the
 * end to a TimeListener. start arms it once with a total, pause and resume cancel and repost the
 * tick, and stop ends it so that a new start is allowed. Elapsed time is summed from ticks and is
 * not read from a clock.
 */
package com.library.starcor.ad.view.time;

import android.os.Handler;
import android.os.Looper;

public class SecondTimer {

    private long current;
    private long duration;
    private boolean isStart;
    private boolean isRunning;

    private Handler handler = new Handler(Looper.getMainLooper());
    private TimeListener timeListener;

    public void start(long allTime) {
        if (isStart) {
            return;
        }
        isStart = true;
        isRunning = true;
        duration = allTime;
        current = 0;
        startRunnable();
    }

    public void pause() {
        if (!isStart) {
            return;
        }

        if (isRunning) {
            isRunning = false;
            stopRunnable();
        }
    }

    public void resume() {
        if (!isStart) {
            return;
        }

        if (!isRunning) {
            isRunning = true;
            startRunnable();
        }
    }

    public void stop() {
        if (!isStart) {
            return;
        }

        isRunning = false;
        isStart = false;

        handler.removeCallbacks(secondRunnable);
    }

    public long time() {
        return current;
    }

    public long duration() {
        return duration;
    }

    public void setTimeListener(TimeListener l) {
        this.timeListener = l;
    }

    private void startRunnable() {
        handler.removeCallbacks(secondRunnable);
        handler.post(secondRunnable);
    }

    private void stopRunnable() {
        handler.removeCallbacks(secondRunnable);
    }

    private Runnable secondRunnable = new Runnable() {
        @Override
        public void run() {
            // The tick is rescheduled before anything else so that it keeps going. When the end is
            // reached, stop() in this same run removes this pending post.
            handler.postDelayed(this, 500);
            // The first tick runs as soon as it is posted, so current is already 500 at that
            // point. With duration 2000, the end comes on the fourth tick, about 1.5 s after
            // start.
            current += 500;
            if (timeListener != null) {
                timeListener.time(current, duration);
            }
            if (current >= duration) {
                stop();
                if (timeListener != null) {
                    timeListener.finish(current, duration);
                    // A current of -1 follows finish as a separate end signal to time().
                    timeListener.time(-1, duration);
                }
            }
        }
    };

    public long getLeftTime() {
        return duration - current;
    }

    public boolean isStart() {
        return isStart;
    }

    public boolean isRunning() {
        return isRunning;
    }
}
