/*
 * Screen areas for scrolling text, each a code plus start and end fractions of the view height.
 */
package com.britenia.lib.danmu.config;

import android.text.TextUtils;

/**
 * @Description: 显示位置
 */
public enum  Position {
    /**
     * The two single-line constants are handled apart in DanmuAdapter.getBestChannel, which uses
     * the first or last channel and never reads their fractions.
     */
    POS_TOP_1("top1",0, -1, "顶部一行"),
    POS_TOP_14("top1/4",0, 0.25F, "上1/4屏"),
    POS_TOP_12("top1/2",0, 0.5F, "上半屏"),
    POS_TOP_34("top3/4",0, 0.75F, "上3/4屏"),
    POS_BOTTOM_1("bottom1",-1, 1F, "底部一行"),
    POS_BOTTOM_14("bottom1/4",0.75F, 1F, "下1/4屏"),
    POS_BOTTOM_12("bottom1/2",0.5F, 1F, "下半屏"),
    POS_BOTTOM_34("bottom3/4",0.25F, 1F, "下3/4屏"),
    POS_FULL_SCREEN("fullscreen",0, 1F, "满屏");

    private final String code;
    private final String name;
    private final float start;
    private final float end;

    Position(String code, float start, float end, String name) {
        this.code = code;
        this.name = name;
        this.start = start;
        this.end = end;
    }

    /**
     * Comparison goes through TextUtils.equals, so a null code is allowed; unknown or null codes
     * return defaultVal.
     */
    public static Position of(String code, Position defaultVal) {
        for (Position pos : Position.values()) {
            if (TextUtils.equals(code, pos.code)) {
                return pos;
            }
        }
        return defaultVal;
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }
}
