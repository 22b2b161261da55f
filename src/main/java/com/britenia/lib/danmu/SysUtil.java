package com.britenia.lib.danmu;

import android.content.Context;

public class SysUtil {

    /**
     * Converts density-independent pixels to pixels for the display of the given context, rounded
     * to the nearest pixel.
     */
    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for non-negative dp, e.g. 3 dp at
        // density 1.5 gives 5.
        return (int) (dp * scale + 0.5f);
    }
}
