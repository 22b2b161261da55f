/*
 * Holds the SDK's Context in a static field. getContext throws until setContext has been called,
 * while getPackageName returns "" and isSDKInit returns false in that state.
 */
package com.library.starcor.ad.utils;

import android.content.Context;

public class ContextUtil {
	private static Context context;
	public static Context getContext() {
		if (null == context) {
			throw new RuntimeException("context is null");
		}
		return context;
	}

	public static void setContext(Context context) {
		ContextUtil.context = context;
	}

	public static final String getPackageName() {
		if (context == null) {
			return "";
		}
		return context.getPackageName();
	}

    public static boolean isSDKInit() {
        return context != null;
    }
}
