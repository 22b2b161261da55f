/*
 * Detects particular device families from Build fields, system properties and installed packages.
 * Each check is an independent static predicate. Only isFenglingMenuDevice keeps state: it caches
 * its package probe in fenglingMenuDevice after the first call that passes its SDK and brand
 * checks.
 */
package com.britenia.plugin.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.britenia.plugin.player.MyPlugin;
import com.britenia.sunday.plugin.base.SystemUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceUtil {

    /**
     * null means the package probe has not run yet. After the first probe it holds the cached
     * answer for all later calls.
     */
    private static AtomicBoolean fenglingMenuDevice = null;

    /**
     * Two nulls (or the same reference) count as a match, and one null alone does not. Otherwise
     * the test is a lower-cased substring search, so "ABC-X1" contains "abc".
     */
    private static boolean containsWithIgnoreCase(String str, String search) {
        if (str == search)
            return true;
        if (str == null || search == null)
            return false;
        return str.toLowerCase().contains(search.toLowerCase());
    }

    public static boolean isPPTV() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        // Matches if any one of the three Build fields contains the text, ignoring case.
        return containsWithIgnoreCase(manufacturer, "pptv")
                || containsWithIgnoreCase(brand, "pptv")
                || containsWithIgnoreCase(model, "pptv");
    }

    public static boolean isRockchip3288() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        return containsWithIgnoreCase(manufacturer, "rockchip")
                && containsWithIgnoreCase(model, "rk3288");
    }

    public static boolean isErshizhiLowDevice() {
        String model = android.os.Build.MODEL;
        String product = android.os.Build.PRODUCT;
        // Both fields must match exactly and case-sensitively. TextUtils.equals also treats null
        // as unequal to these literals.
        return TextUtils.equals(model, "v40") && TextUtils.equals(product, "t3_p1");
    }

    public static boolean isFenglingMenuDevice() {
        // The probe runs only on API 28 with an exact, case-sensitive brand match. Other devices
        // return false without touching or filling the cache.
        if (android.os.Build.VERSION.SDK_INT != 28) return false;
        if (!"HiDPT".equals(android.os.Build.BRAND)) return false;
        if (fenglingMenuDevice == null) {
            fenglingMenuDevice = new AtomicBoolean(false);
            MyPlugin plugin = MyPlugin.i();
            Context context = plugin.getHostContext();
            try {
                PackageManager packageManager = context.getPackageManager();
                // getApplicationInfo throws when the package is absent, which leads to the second
                // package probe. If both throw, the cache keeps false for every later call.
                ApplicationInfo info1 = packageManager.getApplicationInfo("com.ys.ys_receiver", 0);
                fenglingMenuDevice.set(info1 != null);
                return fenglingMenuDevice.get();
            } catch (Throwable ignored) {
                try {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo info2 = packageManager.getApplicationInfo("com.yishengkj.achieve", 0);
                    fenglingMenuDevice.set(info2 != null);
                    return fenglingMenuDevice.get();
                } catch (Throwable ignored2) { }
            }
            return false;
        } else {
            return fenglingMenuDevice.get();
        }
    }

    public static boolean isYishengM68Device() {
        if (android.os.Build.VERSION.SDK_INT != 30) return false;
        if (!"rockchip".equals(android.os.Build.BRAND)) return false;
        // A missing property comes back as the empty default, which never equals the factory code
        // literal. The comparison ignores case.
        String isFactoryCode = SystemUtils.getPropString("persist.ys.factroy.code", "");
        return "YSTM6212".equalsIgnoreCase(isFactoryCode);
    }

    public static boolean isHuiduA3L() {
        String model = SystemUtils.getPropString("ro.product.hd_model", "");
        // Unlike the factory-code check, this comparison is case-sensitive.
        return "A3L".equals(model);
    }
}
