/*
 * Callback pair the timers call on each tick and at the end of a countdown.
 */
package com.library.starcor.ad.view.time;

public interface TimeListener {
    void time(long current, long duration);

    void finish(long current, long duration);
}
