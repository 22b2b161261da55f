/*
 * A single compile-time flag, currently false, for switching debug features on.
 */
package com.britenia.plugin.wall;

/**
 * 调试控制，用于屏蔽各种调试功能。
 */
public class Debug {
    public static final boolean ENABLE = false;
}
