/*
 * Shows one image in a fixed rectangle over the host's view container for a set time, then takes
 * it down. show attaches the view at the frame z-index, using Worker.M when called off the main
 * thread. It takes the image from the single-entry DrawableMemoryCache when URL and size match,
 * and otherwise loads it with Glide. It then posts this object as a delayed Runnable, and run
 * dismisses the frame and drops it from FramePlayer's list. status goes from IDLE to SHOWING in
 * show and from SHOWING to HIDE in dismiss. setDurationInMillis must be called before show, or the
 * delay is zero.
 */
package com.britenia.plugin.frame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.britenia.plugin.ResMonitorHelper;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.utils.Traces;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

public class DisplayFrameInfo implements Runnable {
    private static final String TAG = "DisplayFrameInfo";
    public static final int Z_INDEX = 90_0000;
    public static final int STATE_IDLE = 0;
    public static final int STATE_SHOWING = 1;
    public static final int STATE_HIDE = 2;

    private Rect position;
    /**
     * Written by show and dismiss; volatile so the timer callback on Worker.M and callers on other
     * threads read the latest value.
     */
    private volatile int status = STATE_IDLE;
    private String url;
    private long durationInMillis;
    /**
     * Uptime at the latest show; every trace line reports milliseconds elapsed since it.
     */
    private long showTimestamp;

    /**
     * Created once and reused for every show; it is added to and removed from the container rather
     * than rebuilt.
     */
    protected final AnimatorImageView imageView;

    /**
     * The Rect is stored by reference and serves both as the on-screen position and as the Glide
     * override size.
     */
    public DisplayFrameInfo(Rect rect) {
        this.position = rect;
        imageView = new AnimatorImageView(MyPlugin.i().getHostContext());
    }

    /**
     * The host app plugin must implement IViewContainer, otherwise this throws AssertionError.
     */
    private static IViewContainer getContainer() {
        IPluginEnv env = MyPlugin.i().getPluginEnv();
        IPlugin appConn = env.getPluginHostApp();
        if (!(appConn instanceof IViewContainer)) {
            throw new AssertionError();
        }
        return (IViewContainer) appConn;
    }

    /**
     * An already attached view is only made visible again. Off the main thread the add is posted,
     * so the view may still have no parent when show returns.
     */
    private static void ensureImageView(final DisplayFrameInfo frameImage) {
        ImageView imageView = frameImage.imageView;
        if (imageView.getParent() != null) {
            imageView.setVisibility(View.VISIBLE);
            return;
        }
        final int zIndex = ZIndexCalc.getZIndexByType("frame");
        if (Looper.getMainLooper() == Looper.myLooper()) {
            getContainer().addView(frameImage.imageView, frameImage.getPosition(), zIndex);
            ResMonitorHelper.inc("Frame");
        } else {
            Worker.M.post(() -> {
                getContainer().addView(frameImage.imageView, frameImage.getPosition(), zIndex);
                ResMonitorHelper.inc("Frame");
            });
        }
    }

    /**
     * Mirror of ensureImageView; the inc and dec calls keep ResMonitorHelper's "Frame" count equal
     * to views added minus views removed.
     */
    private static void removeFrame(final DisplayFrameInfo frameImage) {
        ImageView imageView = frameImage.imageView;
        if (imageView.getParent() == null) {
            return;
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            getContainer().removeView(frameImage.imageView);
            ResMonitorHelper.dec("Frame");
        } else {
            Worker.M.post(() -> {
                getContainer().removeView(frameImage.imageView);
                ResMonitorHelper.dec("Frame");
            });
        }
    }

    /**
     * Loads the URL scaled to the frame's width and height straight into imageView; the listener
     * only traces the result.
     */
    private void setImageUri(String url) {
        RequestBuilder<Drawable> requestBuilder;
        Context context = MyPlugin.i().getHostContext().getApplicationContext();
        requestBuilder = Glide.with(context)
                .load(url)
                .override(position.width(), position.height());

        requestBuilder.addListener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Log.w(TAG, "loadImage failed");
                Traces.out(String.format("FrameImage.setFrameImage Failed %s ms", Traces.getTimeDiffInMillis(showTimestamp)));
                // Returning true tells Glide the failure is handled, so the target is not told and
                // shows no error drawable.
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                Log.i(TAG, "loadImage success");
                Traces.out(String.format("FrameImage.setFrameImage %s %s ms", getReadableDataSources(dataSource), Traces.getTimeDiffInMillis(showTimestamp)));
                // Returning false lets DrawableImageViewTarget go on and set the drawable.
                return false;
            }

            private String getReadableDataSources(DataSource dataSource) {
                switch (dataSource) {
                    case MEMORY_CACHE:
                        return "MEMORY_CACHE";
                    // Both disk cache kinds are reported as a single DISK_CACHE label.
                    case DATA_DISK_CACHE:
                    case RESOURCE_DISK_CACHE:
                        return "DISK_CACHE";
                    case REMOTE:
                        return "REMOTE";
                    case LOCAL:
                        return "LOCAL";
                }
                return "UNKNOWN";
            }
        }).into(new DrawableImageViewTarget(imageView));
    }

    /**
     * The cache step runs on every call, even when this frame is not showing: if the single cache
     * entry matches this URL and size and is recyclable, the entry is reset and its Glide target
     * is cleared. Any exception in that step is swallowed.
     */
    public void dismiss() {
        DrawableMemoryCache cache = DrawableMemoryCache.I;
        try {
            Drawable drawable = cache.getCache(url, position);
            if (drawable != null) {
                if (drawable instanceof RecyclableBitmapDrawable) {
                    cache.reset();
                    ((RecyclableBitmapDrawable) drawable).recycle();
                }
            }
        } catch (Exception ex) {}

        // Only a showing frame is taken down, so a repeat dismiss or a dismiss on an idle frame
        // does nothing past this point.
        if (status != STATE_SHOWING) {
            return;
        }
        status = STATE_HIDE;
        // Cancels the pending timer when dismiss comes from hideFrame or releaseAll, so run does
        // not fire later.
        Worker.M.removeCallbacks(this);
        imageView.stopAnimation();
        removeFrame(this);
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // Clears the preload's Glide target before the view lets go of the drawable.
            if (drawable != null && drawable instanceof RecyclableBitmapDrawable) {
                ((RecyclableBitmapDrawable) drawable).recycle();
            }
            imageView.setImageDrawable(null);
        }
        Traces.out(String.format("FrameImage.hide %s  %s ms",
                position.toShortString(),
                Traces.getTimeDiffInMillis(showTimestamp)));
    }


    /**
     * A repeat call with the same URL while showing only restarts the timer. For example, with a
     * duration of 3000 ms and a second call at 2000 ms, the frame hides 5000 ms after the first
     * show.
     */
    public void show(String url, String fillMode) {
        showTimestamp = SystemClock.uptimeMillis();
        Traces.out(String.format("FrameImage.show %s  %s ms",
                position.toShortString(),
                Traces.getTimeDiffInMillis(showTimestamp)));
        ensureImageView(this);
        //如果已经显示并在等待倒计时 队列清理
        if (status == STATE_SHOWING) {
            Worker.M.removeCallbacks(this);
        }
        //如果是同一个链接 不再重复设置
        if (status == STATE_SHOWING && url.equals(this.url)) {
            Traces.out(String.format("FrameImage.skipReset %s  %s ms",
                    position.toShortString(),
                    Traces.getTimeDiffInMillis(showTimestamp)));
            Worker.M.postDelayed(this, durationInMillis);
            return;
        }

        this.url = url;
        // Kept so it can be recycled once a new image has replaced it.
        Drawable previousDrawable = imageView.getDrawable();
        DrawableMemoryCache cache = DrawableMemoryCache.I;
        // The cache compares URL and width and height only, so a rectangle of the same size at
        // another spot still hits.
        Drawable cacheDrawable = cache.getCache(url, getPosition());
        if (cacheDrawable != null) {
            // fillMode matters only on this cache path: "fill" in any case stretches with FIT_XY,
            // any other value uses FIT_CENTER. The Glide path keeps whatever scale type was set
            // last.
            if ("fill".equalsIgnoreCase(fillMode)) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            imageView.setImageDrawable(cacheDrawable);
            Traces.out(String.format("FrameImage.setFrameImage APP_MEMORY_CACHE %s ms", Traces.getTimeDiffInMillis(showTimestamp)));
            // The entry is used once; a later show of the same URL goes through Glide.
            cache.reset();
        } else {
            setImageUri(this.url);
        }
        // Compared with the drawable now in the view, so an image that is still on screen is never
        // recycled.
        if (previousDrawable instanceof RecyclableBitmapDrawable && previousDrawable != imageView.getDrawable()) {
            ((RecyclableBitmapDrawable) previousDrawable).recycle();
        }
        // The timer is posted before status becomes SHOWING; run dismisses after durationInMillis.
        Worker.M.postDelayed(this, durationInMillis);
        status = STATE_SHOWING;
    }

    @Override
    public void run() {
        dismiss();
        FramePlayer.removeCacheDisplayInfo(this);
    }

    public String getUrl() {
        return url;
    }

    public Rect getPosition() {
        return position;
    }

    public void setDurationInMillis(long durationInMillis) {
        // Zero and negative values are rejected; FramePlayer passes 3000 when the command gives no
        // duration.
        if (durationInMillis <= 0) {
            throw new IllegalArgumentException("durationInMillis is error");
        }
        this.durationInMillis = durationInMillis;
    }

    public boolean rectEquals(Rect rect) {
        if (rect == null) {
            return false;
        }
        // Rect.equals compares all four edges, so the same size at a different offset does not
        // match.
        return rect.equals(position);
    }

    /**
     * Wraps a bitmap from a Glide CustomTarget and keeps that target. recycle clears it through
     * Glide, so Glide releases the request and its resource. The field is then nulled, so a second
     * recycle does nothing.
     */
    public static class RecyclableBitmapDrawable extends BitmapDrawable {
        private CustomTarget target;
        private Context context;

        public RecyclableBitmapDrawable(Context context, Resources resources, Bitmap bitmap, CustomTarget target) {
            super(resources, bitmap);
            this.context = context;
            this.target = target;
        }

        public void recycle() {
            if (this.target == null) {
                return;
            }
            Log.i(TAG, "RecyclableBitmapDrawable.recycle");
            Glide.with(this.context).clear(this.target);
            this.target = null;
        }
    }
}
