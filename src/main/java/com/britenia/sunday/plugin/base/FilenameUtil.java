package com.britenia.sunday.plugin.base;

import com.britenia.libs.downloader.util.FilenameUtils;

public class FilenameUtil {
    /**
     * The text after the last '.' of the url's file name, without query or fragment; "" when there
     * is none, never null. Example: "http://h/a/b.MP4?x=1" gives "MP4".
     */
    public static String getExtension(String url) {
        String name = FilenameUtils.getFilename(url);
        if (name == null) {
            return "";
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0) {
            name = name.substring(0, fragment);
        }
        int dot = name.lastIndexOf(FilenameUtils.EXTENSION_SEPARATOR);
        // A trailing dot gives "", and ".hidden" gives "hidden".
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
