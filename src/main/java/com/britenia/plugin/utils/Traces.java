/*
 * Routes trace strings to the plugin's traceInfo and measures elapsed uptime. A non-empty group is
 * joined with a dot: group "net" and info "open" give "net.open".
 */
package com.britenia.plugin.utils;

import android.os.SystemClock;
import android.text.TextUtils;

import com.britenia.plugin.player.MyPlugin;

public class Traces {

    public static void out(String group, String info) {
        if (TextUtils.isEmpty(group)) {
            out(info);
        } else {
            out(group + "." + info);
        }
    }

    public static void out(final String info) {
        MyPlugin plugin = MyPlugin.i();
        plugin.traceInfo(info);
    }

    /**
     * start must come from SystemClock.uptimeMillis, which does not count deep sleep. For example,
     * start 1000 and now 1250 return 250.
     */
    public static long getTimeDiffInMillis(long start) {
        long end = SystemClock.uptimeMillis();
        long diff = (end - start);
        return diff;
    }

}
