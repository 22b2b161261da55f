package com.britenia.sunday.plugin.base;

/**
 * Logging front for the plugin over android.util.Log. The message is run through String.format
 * only when arguments are given, so a message without arguments may hold a literal '%'. A null
 * message prints as "null".
 */
public class Log {
    /**
     * Used only by w(String); every other method logs under the caller's tag.
     */
    private static final String TAG = "zlzp-Player";

    public static void v(String tag, String fmt, Object... args) {
        android.util.Log.v(tag, format(fmt, args));
    }

    public static void i(String tag, String fmt, Object... args) {
        android.util.Log.i(tag, format(fmt, args));
    }

    public static void i(String tag, String fmt, Throwable tr, Object... args) {
        android.util.Log.i(tag, format(fmt, args), tr);
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, format(msg));
    }

    public static void w(String tag, String fmt, Object... args) {
        android.util.Log.w(tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Throwable tr, Object... args) {
        android.util.Log.w(tag, format(fmt, args), tr);
    }

    public static void e(String tag, String fmt, Object... args) {
        android.util.Log.e(tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Throwable tr, Object... args) {
        android.util.Log.e(tag, format(fmt, args), tr);
    }

    /**
     * For example, ("%d ms", 5) gives "5 ms", while ("100%") with no arguments stays "100%". A
     * null fmt gives "null" even when arguments are given.
     */
    private static String format(String fmt, Object... args) {
        if (fmt == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return fmt;
        }
        return String.format(fmt, args);
    }
}
