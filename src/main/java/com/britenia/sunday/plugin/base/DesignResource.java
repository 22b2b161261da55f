/*
 * Wraps an existing Resources object and rewrites the density fields of its display metrics so
 * that one dp spans the screen's longer side divided by a fixed design width. The target density,
 * scaled density and dpi are computed on the first getDisplayMetrics call and cached in fields.
 * Each later call writes the same values into the metrics again. The screen size comes from the
 * default display, using its real size where the platform offers it.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 支持设置设计分辨率的资源类
 * <p>插件代码如果需要在不同分辨率下使用相同的dp或者sp，可以在插件入口包含的Application对象中，初始化为下面的方式：</p>
 * <pre>@Override
 * protected void attachBaseContext(Context base) {
 *     Resources resource = base.getResources();
 *     if (resource instanceof DesignResource == false) {
 *         resource = new DesignResource(base, resource);
 *         //resource = new DesignResource(base, resource, 720);
 *         //resource = new DesignResource(base, resource, 1920);
 *         ReflectUtils.writePrivateField(base, "mResources", resource);
 *     }
 *     super.attachBaseContext(base);
 * }</pre>
 * <p>这样dp和sp单位，都以{@link #designWidth}像素的屏幕为准。</p>
 */
public class DesignResource extends Resources {
    /**
     * Pixel count the longer screen side is treated as having; 1920 unless given.
     */
    private final float designWidth;
    private float targetDensity;
    private float targetScaledDensity;
    private int targetDensityDpi;
    private final Context mContext;

    public DesignResource(Context context, Resources superResources) {
        this(context, superResources, 1920);
    }

    public DesignResource(Context context, Resources superResources, float designWidth) {
        // Builds on the wrapped object's assets, metrics and configuration; the density changes
        // are applied later, in getDisplayMetrics.
        super(superResources.getAssets(), superResources.getDisplayMetrics(), superResources.getConfiguration());
        mContext = context;
        this.designWidth = designWidth;
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = super.getDisplayMetrics();
        // Edits the metrics object returned by the superclass in place before handing it back.
        scaleDisplayMetrics(metrics);
        return metrics;
    }

    private void scaleDisplayMetrics(DisplayMetrics metrics) {
        Point screenSizePoint = getScreenSizePoint(mContext);
        int width = screenSizePoint.x;
        int height = screenSizePoint.y;
        // Zero means not yet computed; e.g. a 3840x2160 screen with design width 1920 gives
        // density 3840/1920 = 2.0 and dpi (int)(2.0*160) = 320.
        if (targetDensity == 0) {
            float systemDensity = metrics.density;
            float systemScaledDensity = metrics.scaledDensity;
            if (width > height){
                targetDensity = width / designWidth;
            } else {
                targetDensity = height / designWidth;
            }
            // Keeps the system's font-scale ratio: a system density of 2.0 and scaled density of
            // 2.2, with a target of 2.0, give 2.2.
            targetScaledDensity = (systemScaledDensity / systemDensity) * targetDensity;
            targetDensityDpi = (int) (targetDensity * DisplayMetrics.DENSITY_DEFAULT);
        }
        metrics.density = targetDensity;
        metrics.densityDpi = targetDensityDpi;
        metrics.scaledDensity = targetScaledDensity;

    }

    public static Point getScreenSizePoint(Context mContext) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screenSizePoint = new Point();
        // The real size, which includes system decorations, needs API 17; older versions report
        // the app-usable area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(screenSizePoint);
        } else {
            display.getSize(screenSizePoint);
        }
        Log.i(mContext.getClass().getSimpleName(), String.format("screenSizePoint -> [%s * %s]", screenSizePoint.x, screenSizePoint.y));
        return screenSizePoint;
    }

}
