package com.britenia.plugin.playlistv2.model;

/**
 * Position and look of a layer. x, y, w, h are percents of the player's size, z orders the layers
 * (higher is on top), textSize is a percent of the player's width. Gson fills it from the JSON
 * keys of the same names.
 */
public class ItemStyle {
    /**
     * 铺满整个播放区域
     */
    public static final ItemStyle MATCH_PARENT = new ItemStyle(0, 0, 100, 100);

    private float x;
    private float y;
    private float w;
    private float h;
    private int z;
    private String backgroundColor;
    private String textColor;
    /**
     * For example, 5 on a 1920 px wide player gives 96 px.
     */
    private float textSize;

    /**
     * For Gson. A key left out stays 0 or null, so a style without w and h has no size.
     */
    public ItemStyle() {
    }

    /**
     * Only for MATCH_PARENT: it covers the whole area from the origin, with z 0, no colors and
     * textSize 0.
     */
    private ItemStyle(float x, float y, float w, float h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getW() {
        return w;
    }

    public float getH() {
        return h;
    }

    public int getZ() {
        return z;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    @Override
    public String toString() {
        return "ItemStyle{" +
                "x=" + x +
                ", y=" + y +
                ", w=" + w +
                ", h=" + h +
                ", z=" + z +
                ", backgroundColor='" + backgroundColor + '\'' +
                ", textColor='" + textColor + '\'' +
                ", textSize=" + textSize +
                '}';
    }
}
