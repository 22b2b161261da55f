/*
 * Logs under one fixed tag. The info overloads write only while DownloaderConfig reports debug
 * enabled; the warning and error overloads always write.
 */
package com.britenia.libs.downloader;

import android.util.Log;

public class Logger {
    public static final String TAG = "Downloader";

    public static void info(String msg) {
        if (!DownloaderConfig.isDebugEnabled()) return;
        Log.i(TAG, msg);
    }

    public static void info(String msg, Throwable suppressed) {
        if (!DownloaderConfig.isDebugEnabled()) return;
        Log.i(TAG, msg, suppressed);
    }

    public static void warning(String msg) {
        Log.w(TAG, msg);
    }

    public static void warning(String msg, Throwable suppressed) {
        Log.w(TAG, msg, suppressed);
    }

    public static void error(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg, Throwable suppressed) {
        Log.w(TAG, msg, suppressed);
    }
}
