/*
 * Hands preload URLs to a small shared thread pool, each wrapped in a PreloadTask. While ENABLED
 * is false, preload only logs.
 */
package com.britenia.plugin.utils;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoPreLoader {
    private static final String TAG = "VideoPreLoader";
    private static final boolean ENABLED = false;

    public static void preload(String preloadUrl) {
        if (!ENABLED) {
            Log.i(TAG, "ENABLED == false");
            return;
        }
        mExecutorService.execute(new PreloadTask(preloadUrl));
    }

    /**
     * The pool has one core thread and a queue of 10, and adds a second thread once the queue is
     * full. With two tasks running and ten queued, a thirteenth execute is rejected with
     * RejectedExecutionException.
     */
    static ExecutorService mExecutorService = new ThreadPoolExecutor(
            1, 2, 0L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(10));
}
