/*
 * Checks whether the caller is on the Android main looper, and throws a RuntimeException from the
 * assert when it is not.
 */
package com.britenia.plugin.image.player.utils;

import android.os.Looper;

public class ThreadUtils {

    public static void assertMainThread() {
        if (!mainThread()) {
            throw new RuntimeException("not in ui thread");
        }
    }

    public static boolean mainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
