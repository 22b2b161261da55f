package com.britenia.plugin.wall.sync;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text forms of times for the wall's debug overlay.
 */
public class Const {

    /**
     * A wall-clock time in milliseconds as "yyyy-MM-dd HH:mm:ss" in the local zone.
     */
    public static String formatTime(long millis) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /**
     * A span in milliseconds as "HH:mm:ss", with ".SSS" when withMillis is set; hours are not
     * wrapped at 24 and a negative span gets a leading "-". 3723004 gives "01:02:03.004".
     */
    public static String formatDuration(long millis, boolean withMillis) {
        String sign = millis < 0 ? "-" : "";
        long abs = Math.abs(millis);
        long hours = abs / 3600000;
        // Divide first, then take the remainder: 3723004 ms is 62 whole minutes, and 62 % 60 gives
        // 2.
        long minutes = abs / 60000 % 60;
        long seconds = abs / 1000 % 60;
        if (withMillis) {
            return String.format(Locale.US, "%s%02d:%02d:%02d.%03d", sign, hours, minutes, seconds, abs % 1000);
        }
        return String.format(Locale.US, "%s%02d:%02d:%02d", sign, hours, minutes, seconds);
    }
}
