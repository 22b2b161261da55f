/*
 * Rewrites every "/file/dfs/1.0/data/" segment in a URL to "/file/image/"; null, empty and other
 * URLs come back unchanged.
 */
package com.britenia.plugin.playlist.util;

import android.text.TextUtils;

public class ImageConverter {

    public static final String convert(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        if (url.contains("/file/dfs/1.0/data/")) {
            url = url.replace("/file/dfs/1.0/data/", "/file/image/");
        }

        return url;
    }
}
