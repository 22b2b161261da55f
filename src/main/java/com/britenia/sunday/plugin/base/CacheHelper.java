package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The host's settings, kept in the host context's SharedPreferences file {@value #PREFS_NAME}.
 * Every value is stored as a string; ints and booleans are parsed on reading, and a missing or
 * unparsable value gives the default.
 */
public class CacheHelper {
    public static final String PREFS_NAME = "host_settings";

    private static SharedPreferences prefs(Context context) {
        // Looked up on each call; the platform returns the same instance for the same name.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getCacheString(Context context, String key, String defValue) {
        // A value stored as an int or boolean rather than a string would throw ClassCastException
        // here.
        return prefs(context).getString(key, defValue);
    }

    public static void putCacheString(Context context, String key, String value) {
        // apply writes to disk in the background; readers see the new value at once.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getCacheInt(Context context, String key, int defValue) {
        String value = getCacheString(context, key, null);
        if (value == null) {
            return defValue;
        }
        try {
            // Surrounding spaces are allowed: " 42 " gives 42, while "4.2" gives defValue.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static boolean getCacheBoolean(Context context, String key, boolean defValue) {
        String value = getCacheString(context, key, null);
        if (value == null) {
            return defValue;
        }
        // Boolean.parseBoolean would read any other text as false; only "true"/"false" count.
        value = value.trim();
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defValue;
    }
}
