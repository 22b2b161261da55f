/*
 * Scroll directions, each with a numeric code; of maps a code back to its constant and returns
 * defaultValue when no constant has that code.
 */
package com.britenia.lib.danmu.config;

/**
 * @Description: 展示模式
 */
public enum  Mode {
    SCROLL_R2L(0, "从右到左滚动"),SCROLL_L2R(1, "从左到右滚动");
    private final int code;
    private final String name;
    Mode(int code, String name) {
        this.code = code;
        this.name = name;
    }
    public static Mode of(int code, Mode defaultValue) {
        for (Mode item : values()) {
            if (item.code == code) {
                return item;
            }
        }
        return defaultValue;
    }
}
