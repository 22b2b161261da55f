/*
 * Holds string constants naming source types: video, live, Word, Excel, PowerPoint, marquee text,
 * PDF, image, text and miniapp. The class has only static fields, and the values are compared as
 * plain strings.
 */
package com.britenia.plugin.player.def;

/**
 *
 * 媒体类型
 *
 */
public class SourceType {
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_LIVE = "live";
    public static final String TYPE_WORD = "word";
    public static final String TYPE_EXCEL = "excel";
    public static final String TYPE_POWERPOINT = "powerpoint";
    public static final String TYPE_MARQUEE = "marqueeText";
    public static final String TYPE_PDF = "pdf";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_MINIAPP = "miniapp";
}
