/*
 * Base scroll speeds in pixels per second; Danmu divides the travel distance by this to get its
 * duration, and Channel adds a random spread of -30 to +29.
 */
package com.britenia.lib.danmu.config;

/**
 * @Description: 显示速度
 */
public enum Speed {
    NORMAL(144), SLOW(90), FAST(200);
    private final int value;
    Speed(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Speed of(int value, Speed defaultVal) {
        for (Speed speed : Speed.values()) {
            if (value == speed.value) {
                return speed;
            }
        }
        return defaultVal;
    }
}
