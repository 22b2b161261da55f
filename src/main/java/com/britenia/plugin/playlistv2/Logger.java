package com.britenia.plugin.playlistv2;

import com.britenia.sunday.plugin.base.Log;

public class Logger {

    public static void log(String tag, String format, Object... args) {
        // The arguments are formatted with String.format, so a "%" inside a message without
        // arguments throws an exception. The tag is prefixed with "Player@".
        Log.i("Player@" + tag, String.format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        // Logs at info level, the same as log().
        Log.i("Player@" + tag, String.format(format, args));
    }

}
