package com.britenia.sunday.plugin.base;

import android.content.Context;

/**
 * Feature switches from the host's settings.
 */
public class FeatureControl {
    /**
     * Whether the host rotates every app by the "rotatedegree" setting; off unless set.
     */
    public static boolean isRotateAllAppEnabled(Context context) {
        // Read on each call. Text other than "true" or "false" gives the default, false.
        return CacheHelper.getCacheBoolean(context, "app.features.rotateallapp", false);
    }
}
