/*
 * Reads the host app's version code and name. It prefers the values from IPluginEnv and falls back
 * to a PackageManager lookup of the host context's package, whose result is cached in a static
 * field shared by both methods.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.britenia.plugin.core.IPluginEnv;

public class PluginEnvCompat {
    private static PackageInfo packageInfo;

    public static long getAppVersionCode(IPluginEnv env) {
        try {
            return env.appVersionCode();
        } catch (Throwable ignore) {
        }
        // Looked up once; a failed lookup leaves null, so the next call retries.
        if (packageInfo == null) {
            Context context = env.getHostContext();
            PackageManager packageManager = context.getPackageManager();
            try {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            } catch (Exception ignore) {
            }
        }
        if (packageInfo != null) {
            // API 28 and later return the full long code; otherwise the int versionCode is used,
            // and 0 is returned when no info was found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        }
        return 0;
    }

    public static String getAppVersionName(IPluginEnv env) {
        try {
            String result = env.appVersionName();
            // An empty or null name falls back to the package info, unlike the version code, where
            // any returned value is used.
            if (!TextUtils.isEmpty(result))
                return result;
        } catch (Throwable ignore) {
        }
        if (packageInfo == null) {
            Context context = env.getHostContext();
            PackageManager packageManager = context.getPackageManager();
            try {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            } catch (Exception ignore) {
            }
        }
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return "";
    }
}
