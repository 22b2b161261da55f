package com.britenia.sunday.plugin.base;

public class SystemUtils {
    /**
     * A system property, or defValue when it cannot be read; see DeviceInfo.getPropString.
     */
    public static String getPropString(String key, String defValue) {
        // This passes straight through; null keys and defaults behave exactly as in DeviceInfo.
        return DeviceInfo.getPropString(key, defValue);
    }
}
