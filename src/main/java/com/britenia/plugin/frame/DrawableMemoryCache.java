/*
 * An enum singleton that holds at most one drawable, keyed by URL and rectangle. preloadFrame
 * first records the key with setLoadingInfo and no drawable. setCache then stores the result only
 * if its URL and rect equal that key, so a load for an older, replaced preload is dropped.
 * hasCache is true only once a drawable has been stored.
 */
package com.britenia.plugin.frame;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public enum DrawableMemoryCache {

    I;

    protected String cacheUrl;
    protected Rect size;
    protected Drawable drawable;

    public void setCache(String cacheUrl, Rect size, Drawable drawable) {
        if (!checkCanCache(cacheUrl, size)) {
            return;
        }
        this.cacheUrl = cacheUrl;
        this.size = size;
        this.drawable = drawable;
    }

    public void setLoadingInfo(String cacheUrl, Rect size) {
        this.cacheUrl = cacheUrl;
        this.size = size;
        this.drawable = null;
    }

    private boolean checkCanCache(String cacheUrl, Rect size) {
        if(cacheUrl == null || size == null) {
            return false;
        }
        return cacheUrl.equals(this.cacheUrl) && size.equals(this.size);
    }

    public void reset() {
        this.cacheUrl = null;
        this.size = null;
        this.drawable = null;
    }

    public Drawable getCache(String url, Rect size) {
        if (this.cacheUrl == null || size == null) {
            return null;
        }
        if (!this.cacheUrl.equals(url)) {
            return null;
        }

        // Only the size is compared: a cached (0,0,100,50) matches a request for (10,10,110,60)
        // because both are 100 by 50.
        if (this.size.width() != size.width()
                || this.size.height() != size.height()) {
            return null;
        }
        return drawable;
    }

    public boolean hasCache() {
        return this.cacheUrl != null && this.size != null && this.drawable != null;
    }
}
