/*
 * Shows still or animated images loaded through Glide and ends each one after a fixed display
 * time. play clears the previous state and starts an asynchronous load into a custom view target.
 * When the drawable arrives, it is kept and ready is reported. If start was already requested,
 * playback also begins at that point. start shows the drawable, restarts a GIF from its first
 * frame and posts the end timer. pause and stop cancel that timer, and currentPos reports the
 * milliseconds since the last start.
 */
package com.britenia.plugin.wall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.britenia.sunday.plugin.base.Log;

import java.io.File;

/**
 * 图片渲染控制
 */
public class ImageRender extends RenderBase {
    private static final String TAG = "ImageRender";
    private final ImageView imageView;
    /**
     * Set only when Glide delivers a resource and cleared on play and stop; isReady depends on it
     * being non-null.
     */
    private Drawable currentDrawable = null;
    /**
     * Lets a start call made before the image has loaded take effect once onResourceReady runs.
     */
    private boolean playWhenReady = false;
    private long timeDuration = 0;
    private long startTimestamp = 0;

    /**
     * 播放图片计时器
     */
    private Runnable playTimer = () -> {
        Log.i(TAG, "image play completed");
        onEnd();
    };

    public ImageRender(ViewGroup container) {
        Context context = container.getContext();
        ImageView imageView = new ImageView(context);
        imageView.setVisibility(View.GONE);
        container.addView(imageView, -1, -1);
        this.imageView = imageView;
    }

    @Override
    public int currentPos() {
        // Before start, or after stop or a new play, the timestamp is zero and the position is
        // reported as 0.
        if (startTimestamp <= 0) {
            return 0;
        }
        // Elapsed uptime since the last start, e.g. started at uptime 10000 and asked at 12500
        // gives 2500.
        return (int) (SystemClock.uptimeMillis() - startTimestamp);
    }

    @Override
    public void play(String uri, long timeDuration) {
        // Resets timer, timestamp and drawable so nothing from the previous item can fire or be
        // shown.
        removeCallbacks(playTimer);
        this.startTimestamp = 0;
        this.currentDrawable = null;
        this.timeDuration = timeDuration;
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.VISIBLE);
        CustomViewTarget<View, Drawable> viewTarget = new CustomViewTarget<View, Drawable>(imageView) {
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                Log.e(TAG, "image load error");
                // A failed load reports code 500 and cancels any pending end timer, leaving the
                // owner to decide what follows.
                ImageRender.this.onError(500);
                removeCallbacks(playTimer);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                Log.i(TAG, "image prepared.");
                currentDrawable = resource;
                ImageRender.this.onReady();
                // Calls start again, this time with a drawable present, so the image is shown and
                // the timer posted.
                if (playWhenReady) {
                    start();
                }
            }

            @Override
            public void onResourceCleared(@Nullable Drawable placeholder) {

            }
        };

        Uri parsed;
        if (uri.startsWith("/")) {
            parsed = Uri.fromFile(new File(uri));
        } else {
            parsed = Uri.parse(uri);
        }

         Glide.with(imageView)
                 .load(parsed)
                 .into(viewTarget);
    }

    @Override
    public boolean isReady() {
        return currentDrawable != null;
    }

    @Override
    public void start() {
        playWhenReady = true;
        // The timestamp is taken even when nothing has loaded yet; the later start from
        // onResourceReady overwrites it.
        startTimestamp = SystemClock.uptimeMillis();
        if (currentDrawable != null) {
            imageView.setImageDrawable(currentDrawable);
            // Stopping and starting from the first frame makes an animated image replay from the
            // beginning on every start.
            if (currentDrawable instanceof GifDrawable) {
                ((GifDrawable) currentDrawable).stop();
                ((GifDrawable) currentDrawable).startFromFirstFrame();
            }
            // A missing or non-positive duration falls back to five seconds.
            if (timeDuration <= 0) {
                timeDuration = 5000;
            }
            removeCallbacks(playTimer);
            postDelay(playTimer, timeDuration);
        }
    }

    @Override
    public void pause() {
        // Clearing the flag stops a load that completes later from starting playback.
        playWhenReady = false;
        removeCallbacks(playTimer);
    }

    @Override
    public void stop() {
        removeCallbacks(playTimer);
        playWhenReady = false;
        this.startTimestamp = 0;
        imageView.setVisibility(View.GONE);
        imageView.setImageDrawable(null);
        // The animation is stopped before the reference is dropped.
        if (currentDrawable != null && currentDrawable instanceof GifDrawable) {
            ((GifDrawable) currentDrawable).stop();
        }
        currentDrawable = null;
    }
}
