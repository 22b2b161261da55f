package com.britenia.lib.easyview;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Resources over the same assets and configuration as base whose metrics are rescaled once by the
 * given AutoSize, so dp/sp values and getDisplayMetrics().density follow that design size.
 */
public class AutoSizeResourceWrapper extends Resources {
    private final AutoSize autoSize;
    /**
     * This stays null until the first getDisplayMetrics call. After that it holds the scaled
     * metrics, which are never scaled again.
     */
    private DisplayMetrics displayMetrics;

    public AutoSizeResourceWrapper(Resources base, AutoSize autoSize) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.autoSize = autoSize;
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        // Only the first call scales, so repeated calls cannot shrink the density twice.
        if (displayMetrics == null) {
            // The metrics object of this instance is scaled in place on first access, so resource
            // lookups through it use the same density.
            autoSize.apply(displayMetrics = super.getDisplayMetrics());
        }
        return displayMetrics;
    }
}
