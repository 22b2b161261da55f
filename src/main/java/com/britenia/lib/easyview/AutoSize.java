package com.britenia.lib.easyview;

import android.util.DisplayMetrics;

/**
 * A design size for AutoSizeResourceWrapper, kept per instance: with baseOnWidth the screen width
 * is taken as designSize pixels of design (density = screenWidth / designSize), otherwise the
 * screen height.
 */
public class AutoSize {
    private final float designSize;
    private final boolean baseOnWidth;

    public AutoSize(float designSize, boolean baseOnWidth) {
        this.designSize = designSize;
        this.baseOnWidth = baseOnWidth;
    }

    /**
     * Rescales the metrics in place, keeping the user's font scale: e.g. a 1280-pixel-wide screen
     * with design width 1920 gives density 0.667 and densityDpi 106.
     */
    void apply(DisplayMetrics metrics) {
        // This float division makes every dp unit one design pixel on screen.
        final float density = (baseOnWidth ? metrics.widthPixels : metrics.heightPixels) / designSize;
        // This must run before density is overwritten, because it keeps the old ratio: with a font
        // scale of 1.15, scaledDensity stays 1.15 times the new density.
        metrics.scaledDensity = (metrics.scaledDensity / metrics.density) * density;
        metrics.density = density;
        // DENSITY_DEFAULT is 160, and the cast truncates: 160 × 0.667 gives 106.
        metrics.densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * density);
    }
}
