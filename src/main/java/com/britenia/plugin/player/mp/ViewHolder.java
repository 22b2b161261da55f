/*
 * A single enum instance creates black-backed RelativeLayout wrappers around a SurfaceView, keeps
 * them in a shared list and later takes them out of their parent views on the main thread.
 * obtainSurface builds a wrapper tagged with the container's hashCode and a copy of the position
 * rect, adds it to the list and raises the "Surface" count. recycleSurfaceView marks a wrapper
 * released and schedules its removal 30 ms later. releaseAll removes every listed wrapper and sets
 * the count to zero. Every access to the list synchronizes on the list itself.
 */
package com.britenia.plugin.player.mp;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.britenia.plugin.ResMonitorHelper;
import com.britenia.plugin.core.IViewContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public enum ViewHolder {
    I;
    private static final String TAG = "ViewHolder";
    /**
     * Main-looper handler: delayed removals and releaseAll run here, so the view tree is only
     * changed on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Live wrappers; removeFromParent drops an entry, so a removed surface does not linger here.
     */
    List<MySurfaceView> sfHolders = new ArrayList<>();


    protected void removeSurfaceView(MySurfaceView holder) {
        synchronized (sfHolders) {
            sfHolders.remove(holder);
        }
    }

    /**
     * Shared id counter: the first wrapper gets 1000, the next 1001, and so on.
     */
    private static int surfaceLastId = 1000;

    public static class MySurfaceView extends RelativeLayout {

        /**
         * Holds the target container's hashCode, set by innerObtainSurface, not a view tag.
         */
        private final int containerObjTag;
        private final Rect posRect;
        private final SurfaceView surfaceView;
        public final int playerId;
        private int reuseCount = 0;
        private boolean released;

        public MySurfaceView(Context context, int containerObjTag, Rect posRect) {
            super(context);
            // A null rect is rejected here, because resize and getPosRect use the stored rect
            // without a null check.
            if (posRect == null) {
                throw new RuntimeException("params is null");
            }
            setBackgroundColor(0xff000000);
            playerId = surfaceLastId++;
            Log.i(TAG, playerId + " create surface");
            surfaceView = new SurfaceView(context);
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(CENTER_IN_PARENT);
            addView(surfaceView, params);
            this.containerObjTag = containerObjTag;
            this.posRect = posRect;
        }

        public void setZOrderMediaOverlay(boolean b) {
            surfaceView.setZOrderMediaOverlay(b);
        }
        public void setZOrderOnTop(boolean b) {
            surfaceView.setZOrderOnTop(b);
        }

        public SurfaceHolder getHolder() {
            return surfaceView.getHolder();
        }

        /**
         * Only the stored rect changes, in place, so a caller holding the result of getPosRect
         * sees the new values; the view's layout is not touched here.
         */
        public void resize(Rect newPos) {
            if (posRect.equals(newPos)) {
                return;
            }
            this.posRect.set(newPos);
        }

        /**
         * Copies width and height from the given params onto the inner SurfaceView's params, then
         * asks the wrapper to lay out again.
         */
        public void updateLayoutParams(MarginLayoutParams params) {
            LayoutParams surfaceParams =
                    (LayoutParams) surfaceView.getLayoutParams();
            if (surfaceParams == null) {
                surfaceParams = new LayoutParams(params.width, params.height);
            }
            surfaceParams.width = params.width;
            surfaceParams.height = params.height;

            this.requestLayout();
        }

        /**
         * Only sets the flag; the actual removal happens when releaseRun runs on the handler, and
         * a second call does nothing.
         */
        void release() {
            if (released) {
                return;
            }
            released = true;
        }

        /**
         * Clearing the flag makes a still-pending releaseRun return early, so a wrapper reused
         * within the 30 ms delay stays attached.
         */
        void reuse() {
            released = false;
            reuseCount++;
        }

        /**
         * The list entry goes first, so even a wrapper already detached leaves the list. The count
         * drops only when the wrapper is really a child of its parent, so it is not decremented
         * twice.
         */
        private void removeFromParent() {
            Log.i(TAG, playerId + " surface destroyed");
            ViewHolder.I.removeSurfaceView(this);
            ViewParent parent = getParent();
            if (parent == null) {
                return;
            }
            if (((ViewGroup) parent).indexOfChild(this) < 0) {
                return;
            }
            ((ViewGroup) parent).removeView(MySurfaceView.this);
            ResMonitorHelper.dec("Surface");
        }

        /**
         * One Runnable per wrapper lets recycleSurfaceView cancel an earlier post of the same
         * removal.
         */
        Runnable releaseRun = new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    return;
                }
                removeFromParent();
            }
        };

        public int getViewContainerObjTag() {
            return containerObjTag;
        }

        public Rect getPosRect() {
            return posRect;
        }
    }

    private RelativeLayout innerObtainSurface(Context context, IViewContainer targetContainer, Rect posRect) {
        // The rect is copied, so later changes to the caller's rect do not move this surface.
        MySurfaceView holder = new MySurfaceView(context, targetContainer.hashCode(), new Rect(posRect));
        synchronized (sfHolders) {
            sfHolders.add(holder);
        }
        ResMonitorHelper.inc("Surface");
        return holder;
    }

    public void recycleSurfaceView(final MySurfaceView obj) {
        Log.i(TAG, obj.playerId + " release surface");
        obj.release();

        // Cancel, then repost: at most one removal is pending. Recycling at 0 ms and again at 20
        // ms moves removal to 50 ms.
        mHandler.removeCallbacks(obj.releaseRun);
        mHandler.postDelayed(obj.releaseRun, 30);


        if (obj.reuseCount >= 100) {
            return;
        }
    }

    public ViewGroup obtainSurface(Context context, IViewContainer targetContainer, Rect posRect) {
        return innerObtainSurface(context, targetContainer, posRect);
    }

    public void releaseAll() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The lock covers only copying the list; the walk goes over the copy, so
                // removeFromParent can remove entries from the list while the walk goes on.
                Iterator<MySurfaceView> it;
                synchronized (sfHolders) {
                    it = new ArrayList<>(sfHolders).iterator();
                }
                while (it != null && it.hasNext()) {
                    MySurfaceView next = it.next();
                    next.removeFromParent();
                }
                ResMonitorHelper.set("Surface", 0);
            }
        });
    }
}
