/*
 * Assigns z-indexes to layers by type. Each type owns a fixed, non-overlapping range, rising from
 * the negative bottom_video range to danmu. Each getZIndexByType call takes the next value in that
 * type's range and wraps at its end, so views of the same type get distinct, increasing indexes
 * until a wrap occurs.
 */
package com.britenia.plugin.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ZIndexCalc {

    public static class ZIndexRange {
        private int minZIndex;
        private int maxZIndex;
        /**
         * Starts at minZIndex, so min itself is handed out only after a wrap.
         */
        private int lastZIndex;

        public ZIndexRange(int minZIndex, int maxZIndex) {
            this.minZIndex = minZIndex;
            this.maxZIndex = maxZIndex;
            this.lastZIndex = minZIndex;
        }

        /**
         * Synchronized so that concurrent callers never receive the same value. For the range (1,
         * 10000000), the first call returns 2; the call after 10000000 returns 1.
         */
        public synchronized int getZIndex() {
            this.lastZIndex++;
            if (this.lastZIndex > this.maxZIndex) { this.lastZIndex = this.minZIndex; }
            return this.lastZIndex;
        }
    }

    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_FRAME = "frame";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_UHDIMAGE = "uhdimage";
    public static final String TYPE_PLAYLIST = "playlist";
    public static final String TYPE_NOTIFY = "notify";
    public static final String TYPE_WALL = "sceenwall";
    public static final String TYPE_TVINPUT = "tv_input";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_WEBVIEW = "webview";
    public static final String TYPE_BOTTOM_VIDEO = "bottom_video";

    public static final String TYPE_DANMU = "danmu";


    /**
     * Filled only in the static initializer and read afterwards, so the unsynchronized HashMap is
     * not mutated after class setup.
     */
    private static final Map<String, ZIndexRange> PLAN = new HashMap<>();

    static {
        // The only negative range, so this layer sorts below every other type.
        PLAN.put(TYPE_BOTTOM_VIDEO, new ZIndexRange(-10000000, -1001));

        PLAN.put(TYPE_VIDEO, new ZIndexRange(1, 10000000));

        PLAN.put(TYPE_FRAME, new ZIndexRange(10000001, 20000000));

        PLAN.put(TYPE_PLAYLIST, new ZIndexRange(20000001, 30000000));

        PLAN.put(TYPE_WALL, new ZIndexRange(50000001, 60000000));

        PLAN.put(TYPE_TVINPUT, new ZIndexRange(60000001, 70000000));

        PLAN.put(TYPE_IMAGE, new ZIndexRange(70000001, 80000000));

        PLAN.put(TYPE_UHDIMAGE, new ZIndexRange(80000001, 90000000));

        PLAN.put(TYPE_WEBVIEW, new ZIndexRange(90000001, 91000000));

        PLAN.put(TYPE_TEXT, new ZIndexRange(91000001, 92000000));

        PLAN.put(TYPE_NOTIFY, new ZIndexRange(92000001, 93000000));

        PLAN.put(TYPE_DANMU, new ZIndexRange(93000001, 99999999));

    }

    public static int getZIndexByType(String type) {
        // Empty or unknown types get 0, which lies in no range: above bottom_video and below
        // video.
        if (TextUtils.isEmpty(type)) return 0;
        ZIndexRange range = PLAN.get(type);
        if (range == null) { return 0; }
        return range.getZIndex();
    }
}
