package com.britenia.sunday.plugin.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Shared handlers: M runs on the main looper, W on one background thread that is started when
 * this class loads and lives as long as the process.
 */
public class Worker {
    public static final Handler M = new Handler(Looper.getMainLooper());
    public static final Handler W;

    static {
        HandlerThread thread = new HandlerThread("plugin-worker");
        // The thread must be started before getLooper is called, or there is no looper for W to
        // use.
        thread.start();
        W = new Handler(thread.getLooper());
    }
}
