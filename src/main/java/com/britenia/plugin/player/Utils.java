package com.britenia.plugin.player;

import android.graphics.Rect;

import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.EncryptUtils;

import java.util.UUID;

/**
 * Player-wide helpers. The settings and the screen orientation are read through the host context
 * of the loaded MyPlugin.
 */
public class Utils {
    /**
     * 32 random lower-case hex digits.
     */
    public static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Rounds to the nearest pixel at the device density. For example, 20 dp at 1.5 gives 30 px.
     */
    public static int dp2px(int dp) {
        // Adding 0.5 before the int cast rounds up at the half. For example, 3 dp at 1.5 is 4.5 +
        // 0.5, which gives 5 px.
        return (int) (dp * DeviceInfo.getDeviceDensity() + 0.5f);
    }

    /**
     * A stable file name for the url: the first 16 hex digits (64 bits) of its MD5.
     */
    public static String build64BitFileName(String url) {
        // A null url makes calcMd5 return null, so substring throws NullPointerException.
        return calcMd5(url).substring(0, 16);
    }

    /**
     * MD5 as 32 lower-case hex digits; null for null.
     */
    public static String calcMd5(String text) {
        return EncryptUtils.md5(text);
    }

    public static boolean getCacheBoolean(String key, boolean defValue) {
        // A missing or unparsable value gives defValue, as CacheHelper does.
        return CacheHelper.getCacheBoolean(MyPlugin.i().getHostContext(), key, defValue);
    }

    public static int getCacheInt(String key, int defValue) {
        return CacheHelper.getCacheInt(MyPlugin.i().getHostContext(), key, defValue);
    }

    public static boolean isVerticalScreen() {
        return DeviceInfo.isVerticalScreen(MyPlugin.i().getHostContext());
    }

    /**
     * Devices that must play through ExoPlayer. The code names none, so this is false.
     */
    public static boolean forceExoPlayer() {
        return false;
    }

    /**
     * Devices and sizes that must render on a TextureView. The code names none, so this is false.
     */
    public static boolean forceTextureView(Rect position) {
        // position is not read.
        return false;
    }
}
