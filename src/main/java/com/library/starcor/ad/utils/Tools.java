package com.library.starcor.ad.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.library.starcor.ad.External.bean.ClientType;

/**
 * Helpers of the ad SDK. Layout sizes are given in a 1920x1080 design space and scaled to the screen.
 */
public class Tools {
    private static final float DESIGN_WIDTH = 1920f;
    private static final float DESIGN_HEIGHT = 1080f;

    public static String transformNull(String value) {
        // Null becomes ""; any other text is returned unchanged.
        return value == null ? "" : value;
    }

    /**
     * A television UI (set-top box, smart TV) is STB; otherwise a screen at least 600dp wide is a
     * tablet and a smaller one a phone.
     */
    public static ClientType getClientType() {
        Context context = ContextUtil.getContext();
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // If the service is missing, the width test alone decides.
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return ClientType.STB;
        }
        // smallestScreenWidthDp is the shorter side in either orientation, so a tablet stays
        // TABLET in portrait.
        if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            return ClientType.TABLET;
        }
        return ClientType.PHONE;
    }

    public static int getPercentWidthSize(int designPx, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 100 design px on a 1280 px wide screen give round(100 * 1280 / 1920) =
        // round(66.7) = 67.
        return Math.round(designPx * metrics.widthPixels / DESIGN_WIDTH);
    }

    public static int getPercentHeightSize(int designPx, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Height scales against 1080 the same way: 50 design px on a 720 px high screen give 33.
        return Math.round(designPx * metrics.heightPixels / DESIGN_HEIGHT);
    }
}
