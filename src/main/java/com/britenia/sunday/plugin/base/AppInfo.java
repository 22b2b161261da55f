/*
 * Answers questions about the running app for plugin code: the host index URL and its
 * scheme-plus-host prefix, the package version and label, the current process name, the web engine
 * flavour and host-side feature flags. Many answers come by reflection, either on host classes
 * looked up by name at call time or on fields of the class that HostBuildConfig.get returns. Those
 * reflective lookups fall back to null, false, 0 or an empty string when the class, member or cast
 * fails. Only the index URL and host prefix are cached, in static fields; other values are read
 * again on every call.
 */
package com.britenia.sunday.plugin.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

public class AppInfo {
    private final static String TAG = "AppInfo";

    /**
     * Cache for getAppIndexUrl; it stays null until a lookup returns a non-empty string, so a
     * failed or empty lookup is retried on the next call.
     */
    private static String indexUrl = null;
    /**
     * Cache for getHostPrefix; like indexUrl, only a non-empty result is kept.
     */
    private static String hostUrl = null;

    public static String getHostPrefix() {
        if (!TextUtils.isEmpty(hostUrl)) return hostUrl;
        String url = getAppIndexUrl();
        if (TextUtils.isEmpty(url)) return null;
        try {
            URL u = new URL(url);
            String host = u.getHost();
            int port = u.getPort();
            // The port is appended only when it is positive and neither 80 nor 443, whatever the
            // scheme.
            if (port != 80 && port != 443 &&  port > 0) {
                host += ":" + port;
            }
            String protocol = u.getProtocol();
            hostUrl = String.format("%s://%s", protocol, host);
            return hostUrl;
        } catch (Exception ex) {
            android.util.Log.w(TAG, "url parse error", ex);
            return null;
        }
    }

    public static String getAppIndexUrl() {
        if (!TextUtils.isEmpty(indexUrl)) return indexUrl;

        try {
            // The URL comes from a no-argument getIndexUrl on a host class found by name. The
            // method is invoked with a null receiver, so it must be static. A missing class or
            // method, an instance method, or a non-String result all land in the catch and return
            // null.
            Class<?> host = Class.forName("com.britenia.sunday.helper.IndexUrlHelper");
            Method getIndexUrlMethod = host.getDeclaredMethod("getIndexUrl");
            indexUrl = (String) getIndexUrlMethod.invoke(null);
            return indexUrl;
        } catch (Exception ex) {
            android.util.Log.w(TAG, "getAppIndexUrl error", ex);
            return null;
        }
    }

    /**
     * 检测是否为该定制版本
     *
     * @return true|false
     */
    public static boolean isXiechengVersion() {
        // If the invoked method returns null, unboxing to boolean throws, and the catch turns that
        // into false, the same as a missing class. The other Boolean lookups below work the same
        // way.
        try {
            Class<?> host = Class.forName("com.britenia.sunday.version.AppVersion");
            Method isXiechengVersionMethod = host.getDeclaredMethod("isXiechengVersion");
            return (Boolean)isXiechengVersionMethod.invoke(null);
        } catch (Exception ex) {
            return  false;
        }
    }

    /**
     * 获取app的 引擎配置
     *
     * @return 引擎配置
     */
    private static String getAppWebEngine(Context _context) {
        try {
            // Reads the static String field FLAVOR_engine from the build-config class that
            // HostBuildConfig resolves for this context. The engine checks below compare it
            // case-insensitively against fixed names, so a null result makes all of them false.
            Class<?> buildConfig = HostBuildConfig.get(_context);
            Field field = buildConfig.getDeclaredField("FLAVOR_engine");
            return (String) field.get(null);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 获取应用包的版本名
     */
    public static String getVersionName(Context _context) {
        PackageManager manager = _context.getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(_context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 获取应用包版本号
     */
    public static long getVersionCode(Context _context) {
        PackageManager manager = _context.getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(_context.getPackageName(), 0);
            // API 28 and later read the long version code; older releases use the int field. The
            // catch returns 0 when the package lookup fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * 是否为webview独立进程
     */
    public static boolean isChildProcess(Context _context) {
        String pkg = _context.getApplicationContext().getPackageName();
        String curProcess = getCurrentProcess(_context);

        // True only when the process name is exactly the package name plus ":webview". equals is
        // called on the built string, so a null process name gives false.
        return (pkg + ":webview").equals(curProcess);
    }

    /**
     * 获取当前进程名（完整版）
     */
    public static String getCurrentProcess(Context context) {
        int myPid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
        // The system can return a null or empty list, in which case the name is unknown and null
        // is returned.
        if (runningAppProcessInfos == null || runningAppProcessInfos.isEmpty()) {
            return null;
        }
        // Takes the name of the entry whose pid equals this process's pid. It returns null when no
        // entry matches.
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfos) {
            try {
                if (processInfo.pid == myPid) {
                    return processInfo.processName;
                }
            } catch (Exception ex) {
                //ignore
            }
        }
        return null;
    }


    /**
     * 是否使用系统引擎
     */
    public static boolean isSystemEngine(Context _context) {
        return ("webview").equalsIgnoreCase(getAppWebEngine(_context));
    }

    /**
     * 是否使用xwalk引擎
     */
    public static boolean isXwalkEngine(Context _context) {
        return ("xwalk").equalsIgnoreCase(getAppWebEngine(_context));
    }

    public static boolean isX5Engine(Context _context) {
        return ("x5").equalsIgnoreCase(getAppWebEngine(_context));
    }


    public static boolean isPlayerRotated() {
        // Starts false, so any reflection failure, including a null return that fails unboxing,
        // leaves the answer false.
        boolean isRotated = false;
        try {
            Class<?> host = Class.forName("com.britenia.sunday.PlayerRotateHelper");
            Method isPlayerRotatedMethod = host.getDeclaredMethod("isPlayerRotated");
            isRotated = (Boolean)isPlayerRotatedMethod.invoke(null);
        } catch (Exception ex) {
            //ignore
        }
        return isRotated;
    }

    public static int getSystemWebViewVersionCode() {
        try {
            Class<?> host = Class.forName("com.britenia.sunday.version.AppVersion");
            Method getSystemWebViewVersionCode = host.getDeclaredMethod("getSystemWebViewVersionCode");
            // The result is cast to Integer and unboxed. Any failure, including a null result,
            // returns 0.
            return (Integer)getSystemWebViewVersionCode.invoke(null);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static String getSystemWebViewVersion() {
        try {
            Class<?> host = Class.forName("com.britenia.sunday.version.AppVersion");
            Method getSystemWebViewVersion = host.getDeclaredMethod("getSystemWebViewVersion");
            return (String)getSystemWebViewVersion.invoke(null);
        } catch (Exception ex) {
            // On failure this returns an empty string rather than null, so callers can use the
            // result without a null check.
            return "";
        }
    }

    public static boolean isXWalkConfiged() {
        try {
            Class<?> host = Class.forName("com.britenia.sunday.version.AppVersion");
            Method isXWalkConfiged = host.getDeclaredMethod("isXWalkConfiged");
            return (Boolean)isXWalkConfiged.invoke(null);
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isX5Configed(Context _context) {
        // This flag comes from the cached value under "app.features.x5browser", defaulting to
        // false. It is not read by reflection like isXWalkConfiged.
        return CacheHelper.getCacheBoolean(_context, "app.features.x5browser", false);
    }

    public static boolean isXWalkEnabled() {
        try {
            // Asks a host engine helper class by name. A missing helper means the engine is
            // reported as disabled, and isX5Enabled follows the same pattern.
            Class<?> host = Class.forName("com.britenia.sunday.helper.BrowserEngineHelper");
            Method isXWalkEnabled = host.getDeclaredMethod("isXWalkEnabled");
            return (Boolean)isXWalkEnabled.invoke(null);
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isX5Enabled() {
        try {
            Class<?> host = Class.forName("com.britenia.sunday.helper.BrowserEngineHelper");
            Method isX5Enabled = host.getDeclaredMethod("isX5Enabled");
            return (Boolean)isX5Enabled.invoke(null);
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isXJYYVersion() {
        try {
            Class<?> host = Class.forName("com.britenia.sunday.version.AppVersion");
            Method isXJYYVersion = host.getDeclaredMethod("isXJYYVersion");
            return (Boolean)isXJYYVersion.invoke(null);
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isJLSJVersion() {
        try {
            Class<?> host = Class.forName("com.britenia.sunday.version.AppVersion");
            Method isJLSJVersion = host.getDeclaredMethod("isJLSJVersion");
            return (Boolean)isJLSJVersion.invoke(null);
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean getOfflineModeDefault(Context _context) {
        // Offline mode defaults to on only for version codes above 52552. So 52552 gives false and
        // 52553 gives true. A failed lookup returns 0 and also gives false.
        return getVersionCode(_context) > 52552;
    }


    public static String getSpCode(Context context) {

        try {
            // Reads the static String field spCode from the host build-config class. Unlike
            // getAppWebEngine, it prints the stack trace before returning null.
            Class<?> buildConfig = HostBuildConfig.get(context);
            Field field = buildConfig.getDeclaredField("spCode");
            return (String) field.get(null);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String getAppName(Context context) {

        PackageManager manager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = manager.getApplicationInfo(context.getPackageName(), 0);
            // The label is resolved by PackageManager from the application info. If the package
            // lookup throws, the result is null.
            CharSequence charSequence = manager.getApplicationLabel(applicationInfo);
            return charSequence.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean isPswlVersion(Context context) {
        String spCode = getSpCode(context);
        // equals is called on the literal, so a null spCode yields false instead of throwing.
        boolean isPswlVersion = ("1212").equals(spCode);
        return isPswlVersion;
    }

}
