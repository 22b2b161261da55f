/*
 * Sends every log line of the ad SDK through one print path that checks two switches. Console
 * output goes to logcat at the given priority, and file output appends a timestamped line under a
 * class-wide lock. The public methods differ only in priority and in whether they use the default
 * tag.
 */
package com.library.starcor.ad.log;

import android.util.Log;

import com.library.starcor.ad.utils.ContextUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging of the ad SDK: to logcat while console output is on, and appended to stcad.log in the
 * SDK context's files folder while file output is on (STCAdConfig.logToConsole / logToFile).
 */
public class STCAdLog {
    private static final String TAG = "STCAd";
    private static final String LOG_FILE = "stcad.log";
    /**
     * Volatile, so a switch set on one thread is seen by print on any other. Console output is on
     * and file output off until they are set.
     */
    private static volatile boolean logoutToConsole = true;
    private static volatile boolean logoutToFile = false;

    public static void setLogoutToConsole(boolean enabled) {
        logoutToConsole = enabled;
    }

    public static void setLogoutToFile(boolean enabled) {
        logoutToFile = enabled;
    }

    public static void v(Object msg) {
        print(Log.VERBOSE, TAG, msg);
    }

    public static void v(String tag, Object msg) {
        print(Log.VERBOSE, tag, msg);
    }

    public static void d(Object msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void d(String tag, Object msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void i(Object msg) {
        print(Log.INFO, TAG, msg);
    }

    public static void i(String tag, Object msg) {
        print(Log.INFO, tag, msg);
    }

    public static void e(Object msg) {
        print(Log.ERROR, TAG, msg);
    }

    public static void e(String tag, Object msg) {
        print(Log.ERROR, tag, msg);
    }

    private static void print(int priority, String tag, Object msg) {
        // String.valueOf turns a null message into "null" rather than throwing.
        String text = String.valueOf(msg);
        if (logoutToConsole) {
            Log.println(priority, tag == null ? TAG : tag, text);
        }
        if (logoutToFile) {
            writeToFile(priority, tag, text);
        }
    }

    // Lines logged before ContextUtil.setContext has run have no folder to go to and are dropped.
    private static synchronized void writeToFile(int priority, String tag, String text) {
        if (!ContextUtil.isSDKInit()) {
            return;
        }
        File file = new File(ContextUtil.getContext().getFilesDir(), LOG_FILE);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Picks one letter by the android.util.Log priority constant. INFO is 4, so position 4
        // gives "I"; VERBOSE 2 gives "V" and ERROR 6 gives "E".
        String level = "??VDIWEA".substring(priority, priority + 1);
        // Opens in append mode and closes after each line, so earlier lines are kept and nothing
        // stays open between calls.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + level + "/" + tag + ": " + text + "\n");
        } catch (IOException e) {
            // The failure goes to logcat directly, whatever the console switch says.
            Log.w(TAG, "cannot write " + file + ": " + e);
        }
    }
}
