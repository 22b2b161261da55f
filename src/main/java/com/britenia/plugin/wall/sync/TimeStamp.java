/*
 * Supplies the monotonic clock for all ping and receive times.
 */
package com.britenia.plugin.wall.sync;

import android.os.SystemClock;

public class TimeStamp {
  public static final long time() {
    return SystemClock.elapsedRealtime();
  }
}
