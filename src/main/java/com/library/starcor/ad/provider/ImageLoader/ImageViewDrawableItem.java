/*
 * Wraps a View as a XulWorker drawable item and works out the pixel size to request for it.
 * getSize uses the item's own width and height when both are positive; otherwise SizeDeterminer
 * derives a size from layout params, the laid-out size, or the display size. If none is valid yet,
 * the callback is queued and one pre-draw listener re-checks on each frame until both sizes are
 * valid. At that point all queued callbacks are notified and both the callbacks and the listener
 * are dropped.
 */
package com.library.starcor.ad.provider.ImageLoader;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.util.Preconditions;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.xul.XulWorker;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImageViewDrawableItem extends XulWorker.DrawableItem {
    private static final String TAG = "ImageViewDrawableItem";
    /**
     * Held weakly so the item does not keep the view alive; getWrappedView may then return null,
     * and it casts to ImageView, so the wrapped view must be one.
     */
    protected Reference<View> viewRef;
    private SizeDeterminer sizeDeterminer;

    public ImageViewDrawableItem(View view) {
        if (view == null)
            throw new IllegalArgumentException("view must not be null");
        viewRef = new WeakReference<View>(view);
        sizeDeterminer = new SizeDeterminer(view);
    }

    public void getSize(SizeReadyCallback sizeReadyCallback) {
        // width and height are inherited from DrawableItem; when both are positive they are used
        // directly and the determiner is never consulted.
        if (width > 0 && height > 0) {
            sizeReadyCallback.onSizeReady(width, height);
        } else {
            STCAdLog.d(TAG, "size <= 0 .getSize with sizeDeterminer.");
            sizeDeterminer.getSize(sizeReadyCallback);
        }
    }

    public ImageView getWrappedView() {
        return (ImageView) viewRef.get();
    }

    /**
     * A callback that must be called when the size of a target is determined.
     */
    public interface SizeReadyCallback {
        /**
         * Called when a target's size has been determined.
         *
         * @param width  the x dimension in pixels
         * @param height the y dimension in pixels
         */
        void onSizeReady(int width, int height);
    }

    /**
     * Determines the size of the view by first checking its layout parameters, then its laid out size,
     * and for wrap_content falls back on the largest display dimension.
     */
    public static class SizeDeterminer {
        private static final String TAG = "SizeDeterminer";
        // Some negative sizes (SIZE_ORIGINAL) are valid, 0 is never valid.
        private static final int PENDING_SIZE = 0;
        /**
         * Besides positive sizes, this is the only value isDimensionValid accepts.
         */
        private static int SIZE_ORIGINAL = Integer.MIN_VALUE;
        private final List<SizeReadyCallback> callbacks = new ArrayList<SizeReadyCallback>();
        private final View view;
        /*package*/ boolean waitForLayout = false;
        private LayoutListener layoutListener;
        /**
         * Static cache shared by all determiners, so the display is queried only once and later
         * rotations are not seen.
         */
        static Integer maxDisplayLength;

        SizeDeterminer(View view) {
            this.view = view;
        }

        /**
         * For example, a 1920x1080 display gives 1920.
         */
        private static int getMaxDisplayLength(Context context) {
            if (maxDisplayLength == null) {
                Display display = Preconditions.checkNotNull(
                        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point displayDimensions = new Point();
                display.getSize(displayDimensions);
                maxDisplayLength = Math.max(displayDimensions.x, displayDimensions.y);
            }
            return maxDisplayLength;
        }

        /**
         * Holds the determiner weakly so that registering on the view tree does not keep it alive;
         * returning true lets the frame draw normally.
         */
        private static final class LayoutListener implements ViewTreeObserver.OnPreDrawListener {
            private final WeakReference<SizeDeterminer> sizeDeterminerRef;

            LayoutListener(SizeDeterminer sizeDeterminer) {
                sizeDeterminerRef = new WeakReference<SizeDeterminer>(sizeDeterminer);
            }

            @Override
            public boolean onPreDraw() {
                SizeDeterminer sizeDeterminer = sizeDeterminerRef.get();
                Log.d(TAG, ".LayoutListener onPreDraw() sizeDeterminer = " + sizeDeterminer);
                if (sizeDeterminer != null) {
                    sizeDeterminer.checkCurrentDimens();
                }
                return true;
            }
        }

        private void notifyCbs(int width, int height) {
            STCAdLog.d(TAG, "notifyCbs width=" + width + ";height=" + height);
            // Iterates over a copy so that callbacks which add or remove entries while being
            // notified cannot break the loop.
            for (SizeReadyCallback cb : new ArrayList<SizeReadyCallback>(callbacks)) {
                cb.onSizeReady(width, height);
            }
        }

        /**
         * Called on every pre-draw; it does nothing until both sizes are valid, and only then
         * notifies and unregisters.
         */
        void checkCurrentDimens() {
            if (callbacks.isEmpty()) {
                return;
            }
            final int currentWidth = getTargetWidth();
            final int currentHeight = getTargetHeight();
            STCAdLog.d(TAG, "checkCurrentDimens width = " + currentWidth +
                    ";height = " + currentHeight);
            if (!isViewStateAndSizeValid(currentWidth, currentHeight)) {
                return;
            }

            notifyCbs(currentWidth, currentHeight);
            // All callbacks have been notified, so drop them and the pre-draw listener.
            clearCallbacksAndListener();
        }

        /**
         * A callback answered at once is never queued, so it cannot be called twice for the same
         * size.
         */
        void getSize(SizeReadyCallback cb) {
            int currentWidth = getTargetWidth();
            int currentHeight = getTargetHeight();
            if (isViewStateAndSizeValid(currentWidth, currentHeight)) {
                cb.onSizeReady(currentWidth, currentHeight);
                return;
            }

            // Size not known yet: keep the callback (once) and wait for the next pre-draw pass.
            if (!callbacks.contains(cb)) {
                callbacks.add(cb);
            }
            // A single listener serves all queued callbacks, so repeated getSize calls never stack
            // listeners.
            if (layoutListener == null) {
                ViewTreeObserver observer = view.getViewTreeObserver();
                layoutListener = new LayoutListener(this);
                observer.addOnPreDrawListener(layoutListener);
            }
        }

        /**
         * Removing the last callback leaves the listener registered; checkCurrentDimens then
         * returns early on each pass.
         */
        void removeCallback(SizeReadyCallback cb) {
            callbacks.remove(cb);
        }

        void clearCallbacksAndListener() {
            ViewTreeObserver observer = view.getViewTreeObserver();
            // After the view is detached its observer may no longer be alive, so removal is
            // skipped; the field is reset either way so a later getSize registers a new listener.
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(layoutListener);
            }
            layoutListener = null;
            callbacks.clear();
        }

        private boolean isViewStateAndSizeValid(int width, int height) {
            return isDimensionValid(width) && isDimensionValid(height);
        }

        private int getTargetHeight() {
            int verticalPadding = view.getPaddingTop() + view.getPaddingBottom();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Missing layout params count as pending, which always makes the param step in
            // getTargetDimen fail.
            int layoutParamSize = layoutParams != null ? layoutParams.height : PENDING_SIZE;
            return getTargetDimen(view.getHeight(), layoutParamSize, verticalPadding);
        }

        private int getTargetWidth() {
            int horizontalPadding = view.getPaddingLeft() + view.getPaddingRight();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            int layoutParamSize = layoutParams != null ? layoutParams.width : PENDING_SIZE;
            return getTargetDimen(view.getWidth(), layoutParamSize, horizontalPadding);
        }

        /**
         * For example, param 300 with padding 20 gives 280. MATCH_PARENT (-1) with padding 20
         * gives -21 and falls through to the view size, so a 500-pixel view gives 480.
         * WRAP_CONTENT on a view sized 0 with no layout pending gives the largest display
         * dimension.
         */
        private int getTargetDimen(int viewSize, int paramSize, int paddingSize) {
            // Prefer the layout param size, then the laid out view size (both without padding);
            // wrap_content on a laid out view falls back to the largest display dimension.
            int adjustedParamSize = paramSize - paddingSize;
            if (adjustedParamSize > 0) {
                return adjustedParamSize;
            }
            if (waitForLayout && view.isLayoutRequested()) {
                return PENDING_SIZE;
            }

            int adjustedViewSize = viewSize - paddingSize;
            if (adjustedViewSize > 0) {
                return adjustedViewSize;
            }
            if (!view.isLayoutRequested() && paramSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
                return getMaxDisplayLength(view.getContext());
            } else {
                return PENDING_SIZE;
            }
        }

        /**
         * Zero is never valid, so PENDING_SIZE always keeps a callback waiting.
         */
        private boolean isDimensionValid(int size) {
            return size > 0 || size == SIZE_ORIGINAL;
        }
    }
}
