package com.britenia.sunday.plugin.base;

import android.content.Context;

public class HostBuildConfig {
    /**
     * The host app's generated BuildConfig class, "&lt;host package&gt;.BuildConfig", loaded through
     * the host's class loader.
     *
     * @throws ClassNotFoundException when the host has none
     */
    public static Class<?> get(Context context) throws ClassNotFoundException {
        // The true argument runs the class's static initialisers if it is not loaded yet.
        return Class.forName(context.getPackageName() + ".BuildConfig", true, context.getClassLoader());
    }
}
