package com.library.starcor.ad.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * One cached ad image: a still bitmap or an animated gif drawable (either may be null).
 */
public class ImageCacheMode {
    /**
     * Nothing enforces that exactly one of the two is set; both may be null, or both set.
     */
    private final Bitmap bitmap;
    private final Drawable gif;

    public ImageCacheMode(Bitmap bitmap, Drawable gif) {
        this.bitmap = bitmap;
        this.gif = gif;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Drawable getGif() {
        return gif;
    }
}
