/*
 * Holds process-wide static switches for the ad library: the server base path, external-storage
 * caching for splash and boot ads, cache use for volume and channel ads, and flags for debug mode
 * and surface state. Several InitData setters write these fields directly, so a change is seen by
 * every reader in the process.
 */
package com.library.starcor.ad.External;

import com.library.starcor.ad.log.STCAdLog;

public class STCAdConfig
{

    public static String AD_HOST = "http://192.168.95.3:9002/AD/v1/";

    public static boolean SPLASH_AD_CACHE_EXT_STORAGE = true;
    public static boolean BOOT_AD_CACHE_EXT_STORAGE = true;
    public static boolean VOLUME_AD_USE_CACHE = false;
    public static boolean CHANNEL_AD_USE_CACHE = false;
    public static boolean IS_FILTER_RETURN_DATA = true;
    public static boolean IS_DEBUG_MODE = false;
    public static boolean IS_WINDOW_SMALL_MODE = false;
    public static boolean IS_SURFACE_DESTORY = false;

    public static boolean isDeBug() {
        return false;
    }

    public static void setDebugMode(boolean isDeBug) {
        IS_DEBUG_MODE = isDeBug;
    }

    /**
     * Forwards to STCAdLog and stores nothing here, so the current console and file logging state
     * lives only in STCAdLog.
     */
    public static void logToConsole(boolean isEabled){
        STCAdLog.setLogoutToConsole(isEabled);
    }

    public static void logToFile(boolean isEnabled){
        STCAdLog.setLogoutToFile(isEnabled);
    }

}
