/*
 * Wraps either a toast made by a host-side class loaded by name or a standard Android toast, so
 * plugin code can show messages through one API. The static block looks up makeText, show and
 * cancel on that class once. makeText tries the host method first and falls back to
 * android.widget.Toast when the lookup failed or the call throws. show and cancel then branch on
 * the wrapped object's type, calling the platform toast directly or the cached reflective method.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;

import java.lang.reflect.Method;

public class Toast {
    /**
     * Passed unchanged as the duration to both the host and the platform makeText; the values
     * match the platform's short and long durations.
     */
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    private static Method makeTextIntMethod;
    private static Method makeTextStringMethod;

    private static Method showMethod;

    private static Method cancelMethod;

    static {
        // The lookups run in order, and any failure leaves the remaining Method fields null. For
        // example, a missing makeText(int) overload also skips the string overload, show and
        // cancel.
        try {
            Class<?> Toast = Class.forName("com.britenia.sunday.Toast");
            makeTextIntMethod = Toast.getMethod("makeText", Context.class, int.class, int.class);
            makeTextStringMethod = Toast.getMethod("makeText", Context.class, String.class, int.class);

            showMethod = Toast.getMethod("show");

            cancelMethod = Toast.getMethod("cancel");
        } catch (Exception ex) {
            //ignore
        }
    }


    /**
     * Holds either the host toast object or a platform Toast. It is null when the host makeText
     * returned null, and then show and cancel do nothing.
     */
    private final Object mInstance;

    private Toast(Object instance) {
        this.mInstance = instance;
    }

    public void show() {
        if(mInstance == null) return;
        if(mInstance instanceof android.widget.Toast) {
            ((android.widget.Toast)mInstance).show();
        } else {
            try {
                // For a host instance, a missing show method makes show silently do nothing;
                // cancel behaves the same way.
                if (showMethod != null) {
                    showMethod.invoke(mInstance);
                }
            } catch (Exception ex) {
                Log.w("Toast", "invoke host show error", ex);
            }
        }
    }

    public void cancel() {
        if(mInstance == null) return;
        if(mInstance instanceof android.widget.Toast) {
            ((android.widget.Toast)mInstance).cancel();
        } else {
            try {
                if (cancelMethod != null) {
                    cancelMethod.invoke(mInstance);
                }
            } catch (Exception ex) {
                Log.w("Toast", "invoke host cancel error", ex);
            }
        }
    }

    public static Toast makeText(Context context, int resId, int duration) {
        if(makeTextIntMethod != null) {
            try {
                // Throwable is caught, so even errors inside the host call fall back to the
                // platform toast. A null host result is still wrapped, not replaced.
                Object host = makeTextIntMethod.invoke(null, context, resId, duration);
                return new Toast(host);
            } catch (Throwable throwable) {
                //ignore
            }
        }
        // The platform fallback resolves resId through the given context.
        android.widget.Toast sdk_toast = android.widget.Toast.makeText(context, resId, duration);
        return new Toast(sdk_toast);
    }

    public static Toast makeText(Context context, String text, int duration) {
        if(makeTextStringMethod != null) {
            try {
                Object host = makeTextStringMethod.invoke(null, context, text, duration);
                return new Toast(host);
            } catch (Throwable throwable) {
                //ignore
            }
        }
        android.widget.Toast sdk_toast = android.widget.Toast.makeText(context, text, duration);
        return new Toast(sdk_toast);
    }
}
