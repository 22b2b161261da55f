/*
 * Formats wall-clock times as text for display.
 */
package com.britenia.sunday.plugin.base;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Formatter {
    /**
     * Wall-clock millis as local "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatTime(long millis) {
        // A new formatter each call avoids sharing a SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
