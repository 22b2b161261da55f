/*
 * Plays image items one at a time in a ViewSwitcher whose image views have a black background.
 * play resets the cursor and calls playNext, which takes the next SourceItem. innerShowItem
 * rewrites that item's URL for blur, prefers a cached copy, and starts both a Glide load and a
 * TimedTask for the item's duration. When the timer fires, the end is reported and the cycle
 * repeats; a failed load skips ahead after 2 s, and a null item ends playback with onFinished.
 * currentTag remembers the last URI shown so a repeated image is not set twice.
 */
package com.britenia.plugin.playlist;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Pair;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.britenia.plugin.cache.CacheFile;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.image.player.transformations.Animators;
import com.britenia.plugin.image.player.view.ViewSwitcher;
import com.britenia.plugin.playlist.model.SourceItem;
import com.britenia.plugin.playlist.model.TypeSourceItems;
import com.britenia.plugin.utils.DeviceUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

/**
 * @desc: image player.
 */
public class ImagePlayer extends BasePlayer {
    private static final String TAG = "ImagePlayer";
    private ViewSwitcher mPlayer;
    private TypeSourceItems sources;
    private TimedTask timedTask;
    private Object currentTag = null;
    private CustomTarget<Drawable> customTarget;

    public ImagePlayer(FrameLayout container) {
        super(container);
    }

    @Override
    public void play(TypeSourceItems sources) {
        this.sources = sources;
        initPlayer();
        this.sources.resetCursor();
        playNext();
    }

    @Override
    public void stop() {
        if (timedTask != null) {
            timedTask.cancel();
            timedTask = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            removePlayView(mPlayer);

            mPlayer = null;
            // Clearing currentTag makes the first image after a new play get set even if its URI
            // matches the last one shown.
            currentTag = null;
        }
    }

    private void innerShowItem(final SourceItem item) {
        if (item == null) {
            onFinished();
            return;
        }
        String animation = item.getAnimation();
        Pair<Animator, Animator> animator = Animators.parseAnimatorByName(animation);
        mPlayer.setInAnimation(animator.first);
        mPlayer.setOutAnimation(animator.second);
        String url = item.getUrl();
        // On devices that DeviceUtil flags, b_5 is inserted after every "@" unless the URL already
        // contains "b_": a@w_100 becomes a@b_5,w_100.
        if (DeviceUtil.isErshizhiLowDevice()) {
            try {
                if (url.contains("@") && !url.contains("b_")) {//不是模糊的情况下,设置模糊参数，默认的
                    url = url.replace("@", "@b_5,");//增加模糊处理
                }
            } catch (Exception e) {

            }
        } else {
            // On other devices b_80 is inserted the same way, unless the fill mode is "fill" in
            // any letter case.
            String fillMode = item.getFillMode();
            if (!"fill".equalsIgnoreCase(fillMode)) {
                if (url.contains("@") && !url.contains("b_")) {//不是模糊的情况下,设置模糊参数，默认的
                    url = url.replace("@", "@b_80,");//增加模糊处理
                }
            }
        }

        Uri uri = Uri.parse(url);
        // The cache lookup uses the rewritten URL, so the blurred variant is the one looked up.
        CacheFile cacheFile = MediaCacheHelper.cachePath(url);
        if (cacheFile.exists()) {
            uri = cacheFile.toPlayUri();
        }
        final Uri finalUri = uri;
        Context context = getContext().getApplicationContext();
        // Clearing the previous target cancels its load, so an earlier slow image cannot land over
        // this item.
        if (customTarget != null) {
            Glide.with(context).clear(customTarget);
            customTarget = null;
        }
        customTarget = new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                Log.i(TAG, "onResourceReady " + resource.getClass().getName());
                // The switcher is not given the same URI twice in a row, so consecutive identical
                // items leave the current image in place.
                if (!finalUri.equals(currentTag)) {
                    innerSetImage(resource, item.getFillMode());
                }
                onShow(item.getId());
                currentTag = finalUri;
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // Failure reports the item, stops its timer and moves on after 2 s instead of
                // waiting out the duration, unless the player has been stopped by then.
                onItemError(item.getId(), "load failed.");
                if (timedTask != null) {
                    timedTask.cancel();
                }
                Worker.M.postDelayed(() -> {
                    if (mPlayer != null) playNext();
                }, 2000);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }
        };
        // The memory cache is skipped, so each item is decoded again; the request times out after
        // 5000 ms.
        Glide.with(context).load(uri).skipMemoryCache(true).timeout(5000).into(customTarget);

        if (timedTask != null) {
            timedTask.cancel();
        }
        timedTask = obtainTimedTask(item);
        // Seconds become milliseconds: 7.5 gives 7500 ms, timed from when the load is issued
        // rather than from when the image appears.
        long duration = (long) (item.getDuration() * 1000.0);
        timedTask.delay(duration);
        Log.i(TAG, "image duration " + duration);
        onItemStart(item.getId());
    }

    private TimedTask obtainTimedTask(final SourceItem item) {
        return new TimedTask() {
            @Override
            public void run() {
                // The timer reports the end and advances; onLoadFailed cancels it, so a failed
                // item does not advance twice.
                String eid = item.getId();
                onItemEnd(eid);
                playNext();
            }
        };
    }

    private void playNext() {
        SourceItem next = sources.next();
        innerShowItem(next);
    }

    private void innerSetImage(Drawable resource, String fillMode) {
        if (mPlayer != null) {
            // Size is logged only for bitmap drawables; other drawables are set without logging.
            if (resource != null && resource instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                Log.i(TAG, String.format("innerSetImage %s x %s", w, h));
            }
            mPlayer.setImageDrawable(resource, fillMode);
        }
    }

    private void initPlayer() {
        if (mPlayer != null) return;
        mPlayer = new ViewSwitcher(getContext());
        mPlayer.setFactory(() -> {
            ImageView image = new ImageView(getContext());
            image.setBackgroundColor(Color.BLACK);
            return image;
        });
        addPlayView(mPlayer);
    }

    @Override
    public boolean canplay(String type) {
        // Only the exact, case-sensitive type "image" is accepted.
        return "image".equals(type);
    }
}
