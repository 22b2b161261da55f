/*
 * Static checks that identify vendors, boards and firmware from build fields and system
 * properties, plus helpers for screen size, orientation, rotation and HDMI input support. Several
 * vendor checks lowercase the manufacturer, brand and model and accept a token found in any one of
 * them. Property-based checks read values through getPropString, which uses reflection and falls
 * back to a default. Two static caches hold state: screenRect is filled by the first getScreenRect
 * call and then also read by getScreenWidth and getScreenHeight, and TvInputFeature is set once by
 * hasTvInputFeature. Rotation comes from the cached int under the key "rotatedegree", default 0.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class DeviceInfo {
    /**
     * A match in any of the three fields is enough, and it is a substring test, so a model string
     * containing the token counts even if the manufacturer field differs; the next five checks
     * repeat this pattern with other tokens.
     */
    public static boolean isXiaomiDevice() {
        String MANUFACTURER = Build.MANUFACTURER.toLowerCase();
        String BRAND = Build.BRAND.toLowerCase();
        String MODEL = Build.MODEL.toLowerCase();
        return MANUFACTURER.contains("xiaomi") || BRAND.contains("xiaomi") || MODEL.contains("xiaomi");
    }
    public static boolean isRedmiDevice() {
        String MANUFACTURER = Build.MANUFACTURER.toLowerCase();
        String BRAND = Build.BRAND.toLowerCase();
        String MODEL = Build.MODEL.toLowerCase();
        return MANUFACTURER.contains("redmi") || BRAND.contains("redmi") || MODEL.contains("redmi");
    }
    public static boolean isHuaweiDevice() {
        String MANUFACTURER = Build.MANUFACTURER.toLowerCase();
        String BRAND = Build.BRAND.toLowerCase();
        String MODEL = Build.MODEL.toLowerCase();
        return MANUFACTURER.contains("huawei") || BRAND.contains("huawei") || MODEL.contains("huawei");
    }
    public static boolean isHonorDevice() {
        String MANUFACTURER = Build.MANUFACTURER.toLowerCase();
        String BRAND = Build.BRAND.toLowerCase();
        String MODEL = Build.MODEL.toLowerCase();
        return MANUFACTURER.contains("honor") || BRAND.contains("honor") || MODEL.contains("honor");
    }

    public static boolean isJmGODevice() {
        String MANUFACTURER = Build.MANUFACTURER.toLowerCase();
        String BRAND = Build.BRAND.toLowerCase();
        String MODEL = Build.MODEL.toLowerCase();
        return MANUFACTURER.contains("jmgo") || BRAND.contains("jmgo") || MODEL.contains("jmgo");
    }

    public static boolean isTclDevice() {
        String MANUFACTURER = Build.MANUFACTURER.toLowerCase();
        String BRAND = Build.BRAND.toLowerCase();
        String MODEL = Build.MODEL.toLowerCase();
        return MANUFACTURER.contains("tcl") || BRAND.contains("tcl") || MODEL.contains("tcl");
    }

    /**
     * Needs both the vendor token and one of the two firmware version prefixes checked below.
     */
    public static boolean isTclBussDevice() {
        return isTclDevice() && (isTclBussG62Device() || isTclBussG90Device());
    }

    public static boolean isTclBussG90Device() {
        // A missing property or failed read gives the empty default, which never matches the
        // prefix, so the result is false.
        String value = getPropString("ro.software.version_id", "");
        return value.startsWith("V8-A972T14-");
    }

    public static boolean isTclBussG62Device() {
        String value = getPropString("ro.software.version_id", "");
        return value.startsWith("V8-A972T04-");
    }

    public static boolean isGuangXiTVOSDevice() {
        String project = getPropString("ro.product.project", "");
        String tvosVersion = getPropString("ro.build.tvosversion.release", "");
        // Both properties must hold their tokens; contains here is case-sensitive, unlike the
        // lowercased build-field checks.
        return project.contains("GuangXi") && tvosVersion.contains("TVOS");
    }

    public static boolean isAOC_MT9632Device() {
        // Each board or model check gated this way returns false on any device that fails
        // isAocDevice, even when the model string matches.
        if (!isAocDevice()) {
            return false;
        } else {
            return Build.BOARD.toLowerCase().contains("mt9632");
        }
    }

    public static boolean isAOC_HisiVDevice() {
        return isAOC_HisiV551Device() || isAOC_HisiV560Device();
    }

    public static boolean isAOC_HisiV560Device() {
        if (!isAocDevice()) {
            return false;
        } else {
            String MODEL = Build.MODEL.toLowerCase();
            String PRODUCT = Build.PRODUCT.toLowerCase();
            // True if any model fragment or any product fragment matches; for example, a product
            // containing v560 is enough even when the model holds none of the listed fragments.
            return MODEL.contains("43x") || MODEL.contains("50x") || MODEL.contains("55x") || MODEL.contains("22a1") || MODEL.contains("24v2") || MODEL.contains("43a3") || PRODUCT.contains("v560") || PRODUCT.contains("v352");
        }
    }

    public static boolean isAOC_HisiV551Device() {
        if (!isAocDevice()) {
            return false;
        } else {
            return Build.MODEL.toLowerCase().contains("f2l");
        }
    }

    public static boolean isAOC_32ADevice() {
        if (!isAocDevice()) {
            return false;
        } else {
            return Build.MODEL.toLowerCase().contains("32a1");
        }
    }

    public static boolean isAOC_H55Device() {
        if (!isAocDevice()) {
            return false;
        } else {
            String MODEL = Build.MODEL.toLowerCase();
            return MODEL.contains("h55v5") || MODEL.contains("h50v5");
        }
    }

    public static boolean isAOC_H86Device() {
        if (!isAocDevice()) {
            return false;
        } else {
            return Build.MODEL.toLowerCase().contains("m9652");
        }
    }

    public static boolean isAmoi_351Device() {
        // Not gated by isAocDevice; only the model string is checked.
        return Build.MODEL.toLowerCase().contains("v351");
    }

    private static boolean isAocDevice() {
        String buildBrand = SystemUtils.getPropString("ro.build.brand", "");
        String productBrand = SystemUtils.getPropString("ro.product.brand", "");
        String tpvBrand = SystemUtils.getPropString("ro.build.TPV.BRAND", "");
        // Exact match ignoring case, not a substring test, on any of three brand properties; empty
        // values never match.
        return "AOC".equalsIgnoreCase(buildBrand) || "AOC".equalsIgnoreCase(productBrand) || "AOC".equalsIgnoreCase(tpvBrand);
    }

    public static boolean isHuaweiIdeaHub() {
        return isHuaweiDevice() && Build.MODEL.toLowerCase().contains("ideahub");
    }

    /**
     * Read like utils.DeviceUtil.isHuiduA3L, from the Huidu model property.
     */
    public static boolean isHuiduTech40S() {
        String model = getPropString("ro.product.hd_model", "");
        // Exact match ignoring case; the empty default for a missing property gives false.
        return "Tech40S".equalsIgnoreCase(model);
    }

    public static boolean isZCDevice() {
        return Build.MODEL.toLowerCase().contains("zc");
    }


    public static boolean isWitsDevice() {
        return Build.MODEL.toLowerCase().contains("zc");
    }

    public static String getPropString(String name, String defaultValue) {
        try {
            // android.os.SystemProperties is not public API, so it is looked up by name and its
            // static get(String) is invoked with a null receiver.
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get", String.class);
            method.setAccessible(true);
            String value = (String)method.invoke(null, name);
            if (value != null) {
                return value;
            }
        } catch (Throwable e) {
        }

        // Any Throwable, such as the class or method being absent, or a null result falls through
        // to defaultValue; callers passing null can therefore get null back.
        return defaultValue;
    }

    public static boolean isLauncher(Context context) {
        boolean ret = false;
        // Asks which activities answer MAIN with the HOME category; the result is true if any of
        // them belongs to this package, whether or not it is the current default home.
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.HOME");
        List<ResolveInfo> allApps = context.getPackageManager().queryIntentActivities(intent, 0);

        for(int i = 0; i < allApps.size(); ++i) {
            ResolveInfo resolveInfo = allApps.get(i);
            String pkgName = resolveInfo.activityInfo.packageName;
            if (context.getPackageName().equals(pkgName)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    @Deprecated
    private static Rect getUIRenderRect() {
        DisplayMetrics dm = getSystemResources().getDisplayMetrics();
        Rect rect = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        return rect;
    }

    /**
     * Filled only by getScreenRect and never cleared in this class, so later display or rotation
     * changes do not update it.
     */
    private static Rect screenRect;

    public static Rect getScreenRect(Context context) {
        if (screenRect == null) {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point screenSizePoint = new Point();
            // Same size choice as DesignResource.getScreenSizePoint: the real size on API 17 and
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(screenSizePoint);
            } else {
                display.getSize(screenSizePoint);
            }
            screenRect = new Rect(0, 0, screenSizePoint.x, screenSizePoint.y);
        }
        return screenRect;
    }


    /**
     * Full screen means the rect sits at the origin and exactly matches the screen size. Any
     * offset or size difference counts as windowed.
     */
    public static boolean isFullScreen(Context context, Rect rect) {
        // Compares width and height, rather than right and bottom, against the cached screen rect;
        // e.g. (0,0,1920,1080) on a 1920x1080 screen is full screen.
        if (rect.left == 0 && rect.top == 0) {
            Rect screenRect = getScreenRect(context);
            return rect.width() == screenRect.width() && rect.height() == screenRect.height();
        }
        return false;
    }

    public static int getScreenWidth() {
        // Uses the cached real size only after getScreenRect has run; before that, it falls back
        // to the system metrics' widthPixels.
        if (screenRect != null) {
            return screenRect.width();
        }
        DisplayMetrics dm = getSystemResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight() {
        if (screenRect != null) {
            return screenRect.height();
        }
        DisplayMetrics dm = getSystemResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static boolean isVerticalScreen(Context context) {
        DisplayMetrics displayMetrics = getSystemResources().getDisplayMetrics();
        boolean isVerticalScreen;
        // With rotation enabled, a cached 90 or 270 degree rotation flips the test: metrics of
        // 1920x1080 at 90 degrees give 1920>1080, true; at 0 degrees they give 1080>1920, false.
        if (FeatureControl.isRotateAllAppEnabled(context)) {
            int rotateDegree = CacheHelper.getCacheInt(context, "rotatedegree", 0);
            isVerticalScreen = rotateDegree == 90 || rotateDegree == 270;
            return isVerticalScreen ? displayMetrics.widthPixels > displayMetrics.heightPixels : displayMetrics.heightPixels > displayMetrics.widthPixels;
        } else {
            // Portrait only when height is strictly greater, so a square screen counts as
            // landscape.
            isVerticalScreen = displayMetrics.heightPixels > displayMetrics.widthPixels;
            return isVerticalScreen;
        }
    }

    public static Rect getPlayerContainerRect(Context context) {
        int rotateDegree = getRotateDegree(context);
        Rect screenRect = getScreenRect(context);
        // At 90 or 270 degrees the sides swap, so 1920x1080 becomes (0,0,1080,1920); otherwise the
        // cached screenRect object itself is returned, and callers must not modify it.
        return rotateDegree == 90 || rotateDegree == 270 ? new Rect(0, 0, screenRect.height(), screenRect.width()) : screenRect;
    }

    public static int getRotateDegree(Context context) {
        return CacheHelper.getCacheInt(context, "rotatedegree", 0);
    }

    public static int getDeviceDensityDpi() {
        return getSystemResources().getDisplayMetrics().densityDpi;
    }

    public static float getDeviceDensity() {
        return getSystemResources().getDisplayMetrics().density;
    }

    /**
     * Uses the system-wide Resources rather than a context's, so a DesignResource installed on a
     * context does not change the values read here.
     */
    private static Resources getSystemResources() {
        return Resources.getSystem();
    }

    /**
     * Null until hasTvInputFeature first runs; after that, the stored answer is returned without
     * querying again.
     */
    private static Boolean TvInputFeature = null;
    public static final synchronized boolean hasTvInputFeature(Context context) {
        if (TvInputFeature != null) {
            return TvInputFeature;
        }
        // The TV input service needs API 21; below that, the answer is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            TvInputFeature = false;
        } else {
            Object inputManager = context.getSystemService(Context.TV_INPUT_SERVICE);
            if (inputManager == null) {
                TvInputFeature = false;
            } else {
                try {
                    List<TvInputInfo> list = ((TvInputManager)inputManager).getTvInputList();
                    if (list != null && !list.isEmpty()) {
                        // Starts false and becomes true only when a listed input has the HDMI
                        // type; a null or empty list, or any exception, leaves it false.
                        TvInputFeature = false;

                        for (TvInputInfo tii : list) {
                            if (tii.getType() == TvInputInfo.TYPE_HDMI) {
                                TvInputFeature = true;
                                break;
                            }
                        }
                    } else {
                        TvInputFeature = false;
                    }
                } catch (Exception e) {
                    TvInputFeature = false;
                }
            }
        }

        return TvInputFeature;
    }

    public static boolean isSmdtDevice() {
        File dev = new File("/dev/McuCom");
        File fs = new File("/system/smdt");
        // Both the device node and the system directory must exist.
        return dev.exists() && fs.exists();
    }

    public static boolean isHisenseDevice(){

        String deviceBrand = Build.BRAND;
        String model = Build.MODEL;

        // The brand must equal the name, ignoring case, or the model must equal VIDAA_TV, ignoring
        // case.
        if ("Hisense".equalsIgnoreCase(deviceBrand) || "VIDAA_TV".equalsIgnoreCase(model)){
            return true;
        }
        return false;
    }

    public static boolean isSkyWorthDevice() {
        //skyworth
        String manufacturer = Build.MANUFACTURER;
        // Unlike the three-field checks above, this one guards against null fields and ignores the
        // model.
        if (manufacturer != null && manufacturer.toLowerCase().contains("skyworth")) {
            return true;
        }

        String brand = Build.BRAND;
        if (brand != null && brand.toLowerCase().contains("skyworth")) {
            return true;
        }
        return false;
    }

    public static boolean isJinRuiXianHisiDevice() {

        String manufacturer = getPropString("ro.product.custom.manufacturer",null);
        // The null default means a failed read ends here with false; the custom manufacturer must
        // start with ctv_ before the vendor manufacturer is checked for the hisilicon prefix, and
        // both are compared lowercased.
        if(manufacturer == null ||  !manufacturer.toLowerCase().startsWith("ctv_")){
            return false;
        }
        manufacturer = getPropString("ro.product.vendor.manufacturer",null);
        if(manufacturer != null  &&  manufacturer.toLowerCase().startsWith("hisilicon")){
            return true;
        }
        return false;
    }
}
