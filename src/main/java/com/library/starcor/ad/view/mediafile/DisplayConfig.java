/*
 * Holds how an ad's media should be drawn: a width and height fixed at construction, a fillet
 * value and an ImageView scale type, handed to each controller's loadAd by MediaFilePlayer.
 */
package com.library.starcor.ad.view.mediafile;

import android.widget.ImageView;

public class DisplayConfig {
    private int displayWidth;
    private int displayHeight;
    private float displayFillet = 0;
    /**
     * MediaFilePlayer.getDisplayConfig sets FIT_XY on every config it returns, overriding any
     * earlier setScaleType.
     */
    private ImageView.ScaleType ScaleType = android.widget.ImageView.ScaleType.FIT_XY;

    public DisplayConfig(int displayWidth, int displayHeight) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    public DisplayConfig() {
        // Without arguments both dimensions are stored as -1, and having no setters they never
        // change afterwards.
        this(-1, -1);
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public float getDisplayFillet() {
        return displayFillet;
    }

    public void setDisplayFillet(float displayFillet) {
        this.displayFillet = displayFillet;
    }

    public ImageView.ScaleType getScaleType() {
        return ScaleType;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        ScaleType = scaleType;
    }
}
