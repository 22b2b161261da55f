/*
 * Runnable base for subclasses, posted on Worker.M with delay and removed by cancel, which acts
 * only on its first call.
 */
package com.britenia.plugin.playlist;

import com.britenia.sunday.plugin.base.Worker;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TimedTask implements Runnable
{
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    public void delay(long delay)
    {
        Worker.M.postDelayed(this, delay);
    }

    public void cancel()
    {
        if (cancelled.getAndSet(true)) return;
        Worker.M.removeCallbacks(this);
    }
}
