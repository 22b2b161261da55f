/*
 * A Resources subclass whose display metrics are rescaled so that a fixed design size in dp spans
 * the real screen width, or the height when vertical. getDisplayMetrics takes the base metrics
 * once, has initValue rewrite density, densityDpi and scaledDensity, then caches them. The screen
 * size comes from the default display, using its real size on API 17 and later. Design width and
 * height are static, so each constructor call replaces that value for every instance.
 */
package com.britenia.sunday.plugin.base.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.britenia.sunday.plugin.base.Log;

public class AutoSizeResource extends Resources {

    private final Context context;
    private final boolean vertical;

    private DisplayMetrics displayMetrics = null;

    /**
     * Static, with defaults of 1280 by 720; the constructor overwrites one of them depending on
     * vertical.
     */
    private static float DESIGN_WIDTH = 1280f;
    private static float DESIGN_HEIGHT = 720f;

    public AutoSizeResource(final Context context,
                            final Resources resources,
                            final int designSize,
                            final boolean vertical) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        this.context = context;
        this.vertical = vertical;
        if (!vertical) {
            DESIGN_WIDTH = designSize;
        } else {
            DESIGN_HEIGHT = designSize;
        }
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null) {
            // initValue changes the object returned by super.getDisplayMetrics in place, and that
            // object is kept, so the rescaling runs only on the first call.
            initValue(displayMetrics = super.getDisplayMetrics());
        }
        return displayMetrics;
    }

    // Scales the metrics so the design size maps onto the screen width (or height when vertical).
    private void initValue(DisplayMetrics displayMetrics) {
        final float nonCompatDensity = displayMetrics.density;
        final float nonCompatScaledDensity = displayMetrics.scaledDensity;
        final int screenWidth = getScreenWidth(context);
        final int screenHeight = getScreenHeight(context);
        final float density, scaledDensity;
        int densityDpi;
        if (!vertical) {
            // For example, a 1080-pixel-wide screen with DESIGN_WIDTH 1280 gives density 0.84375,
            // so 1280 dp fills the width exactly.
            density = screenWidth / (1.0f * DESIGN_WIDTH);
        } else {
            density = screenHeight / (1.0f * DESIGN_HEIGHT);
        }
        // Keeps the user's font scale by applying the old scaledDensity to density ratio to the
        // new density.
        scaledDensity = (nonCompatScaledDensity / nonCompatDensity) * density;
        // DENSITY_DEFAULT (160 dpi) is density 1.0, so density 1.5 gives 240; the cast truncates.
        densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * density);
        displayMetrics.density = density;
        displayMetrics.densityDpi = densityDpi;
        displayMetrics.scaledDensity = scaledDensity;
        Log.i(context.getClass().getSimpleName(), "density: " + density);
        Log.i(context.getClass().getSimpleName(), "densityDpi: " + densityDpi);
        Log.i(context.getClass().getSimpleName(), "scaledDensity: " + scaledDensity);
    }


    public static int getScreenWidth(final Context context) {
        Point screenSizePoint = getScreenSizePoint(context);
        return screenSizePoint.x;
    }

    public static int getScreenHeight(final Context context) {
        Point screenSizePoint = getScreenSizePoint(context);
        return screenSizePoint.y;
    }

    public static Point getScreenSizePoint(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screenSizePoint = new Point();
        // getRealSize, available from JELLY_BEAN_MR1, includes the system decor areas; older
        // releases fall back to getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealSize(screenSizePoint);
        else display.getSize(screenSizePoint);
        Log.i(context.getClass().getSimpleName(), String.format("screenSizePoint -> [%s * %s]", screenSizePoint.x, screenSizePoint.y));
        return screenSizePoint;
    }

}
