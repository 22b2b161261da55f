/*
 * Keeps one shared map from URL string to ImageCacheMode, reached through a singleton that is
 * created on the first getInstance call. Adding an entry under a URL that is already cached first
 * recycles the old entry's bitmap and GIF drawable and then stores the new one. A caller must not
 * keep drawing images taken from the old entry after that. The GIF is released by reflection, so
 * this class has no compile-time dependency on the GIF library.
 */
package com.library.starcor.ad.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 图片缓存
 */

public class ImageCacheHelper {

    private HashMap<String, ImageCacheMode> cacheMap;

    private static ImageCacheHelper instance;

    private ImageCacheHelper() {
        cacheMap = new HashMap<>();
    }

    public static ImageCacheHelper getInstance() {
        if (instance == null) {

            instance = new ImageCacheHelper();
        }

        return instance;
    }

    /**
     * Replacing "a.png" recycles its old bitmap if it is not yet recycled, releases its GIF if it
     * has one, then maps "a.png" to the new mode; a null mode is stored as given.
     */
    public void addCache(String url, ImageCacheMode imageCacheMode) {
        if (cacheMap.containsKey(url)) {

            ImageCacheMode temp = cacheMap.get(url); // 缓存池中已经存在，回收bitmap和gif
            if (temp != null) {
                Bitmap tempBitmap = temp.getBitmap();
                Drawable tempGif = temp.getGif();
                if (tempBitmap != null && !tempBitmap.isRecycled()) {
                    tempBitmap.recycle();
                }

                if (tempGif != null)
                    releaseGIF(tempGif);
            }
            cacheMap.remove(url);

        }

        cacheMap.put(url, imageCacheMode);
    }

    public ImageCacheMode getCacheMode(String url) {

        // Returns null for a URL that was never added.
        return cacheMap.get(url);
    }

    /**
     * Looks up GifDrawable by name and calls its no-argument recycle; if the class is absent, the
     * drawable is another type or the call throws, the trace is printed and nothing is released.
     */
    private void releaseGIF(Drawable gifDrawable) {
        try {

            Class gifDrawableClass = Class.forName("pl.droidsonroids.gif.GifDrawable");
            Method recycle = gifDrawableClass.getMethod("recycle");
            recycle.invoke(gifDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
