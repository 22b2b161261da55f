package com.britenia.sunday.plugin.base;

import android.content.Context;

public class ScreenUtils {
    /**
     * Rounds to the nearest dp. For example, 30 px at density 2.0 gives 15 dp.
     */
    public static int px2dp(Context context, int px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds non-negative values to the nearest whole number: 31
        // px at 2.0 gives 16.
        return (int) (px / scale + 0.5f);
    }
}
