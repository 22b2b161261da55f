/*
 * Hook for rewriting image URLs; the default returns each URL unchanged.
 */
package com.britenia.plugin.image.player;

public class ImageLoadControl {

    public ImageLoadControl() {
    }

    public String shouldOverrideUrl(String url) {
        return url;
    }
}
