package com.britenia.plugin.playlistv2;

import com.britenia.sunday.plugin.base.Log;

public class Logger {

    public static void log(String tag, String format, Object... args) {
        // Formatted only when arguments are given, so a "%" in a plain message (a URL, JSON) is
        // kept as it is. The tag is prefixed with "Player@".
        Log.i("Player@" + tag, args.length > 0 ? String.format(format, args) : format);
    }

    public static void error(String tag, String format, Object... args) {
        // Logs at info level, the same as log().
        Log.i("Player@" + tag, args.length > 0 ? String.format(format, args) : format);
    }

}
