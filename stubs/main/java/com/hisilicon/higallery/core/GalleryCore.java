// Stand-in for HiSilicon's GalleryCore (the vendor's 4K/8K still-image layer on the video plane, a device service): reports the layer as absent.
package com.hisilicon.higallery.core;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

/**
 * No device here has the gallery layer, so it is never enabled and no instance is handed out; the
 * callers then show images through the video decoder instead.
 */
public class GalleryCore {

    public enum AnimType {
        ANIM_NONE
    }

    public interface CallbackWithUrl {
        void onReceiveCMDWithUrl(int cmd, Parcel reply);
    }

    private GalleryCore() {
    }

    public static boolean galleryCoreEnabled() {
        return false;
    }

    /**
     * The layer's service cannot be bound, so there is no gallery.
     */
    public static GalleryCore getGallery(Looper looper, Context context) {
        return null;
    }

    public int getFormat() {
        throw new UnsupportedOperationException("no gallery layer");
    }

    public void enablePQ(boolean enable) {
        throw new UnsupportedOperationException("no gallery layer");
    }

    public void init(int width, int height) {
        throw new UnsupportedOperationException("no gallery layer");
    }

    public void setAnimationType(AnimType type, int durationMs) {
        throw new UnsupportedOperationException("no gallery layer");
    }

    public void setCallbackWithUrl(CallbackWithUrl callback) {
        throw new UnsupportedOperationException("no gallery layer");
    }

    public int getDecode() {
        throw new UnsupportedOperationException("no gallery layer");
    }

    public void viewImage(String path) {
        throw new UnsupportedOperationException("no gallery layer");
    }

    public void deinit() {
    }
}
