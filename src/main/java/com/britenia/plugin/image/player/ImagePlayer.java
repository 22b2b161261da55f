/*
 * Plays a looping slideshow of images inside a given FrameLayout, timed by the uptime clock rather
 * than by counting frames. setImageSources turns a JSON array into frames. start records a start
 * timestamp and posts displayRun on the main handler Worker.M. Each run works out which frame the
 * elapsed time falls in, loads it with Glide into the ViewSwitcher, schedules a preload of the
 * following frame and re-posts itself for when that frame's time is up. playState allows start
 * only from idle, while stop, reset and dispose cancel the pending display, preload and completion
 * runnables, and dispose also releases the views.
 */
package com.britenia.plugin.image.player;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.britenia.plugin.image.player.transformations.Animators;
import com.britenia.plugin.image.player.utils.ThreadUtils;
import com.britenia.plugin.image.player.view.ViewSwitcher;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagePlayer {

    /**
     * Main lifecycle: start needs IDLE, stop moves to STOPPED, reset returns to IDLE and dispose
     * ends at DISPOSED, after which stop and dispose return early.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_STOPPED = 2;
    private static final int STATE_DISPOSED = 3;

    /**
     * Progress within the current frame: LOADING when loadImage starts, SWITCHING while the
     * in-animation runs, SHOWING once it ends or is cancelled.
     */
    private static final int SUB_STATE_IDLE = 0;
    private static final int SUB_STATE_LOADING = 1;
    private static final int SUB_STATE_SWITCHING = 2;
    private static final int SUB_STATE_SHOWING = 3;

    /**
     * The hash code in the tag tells apart the log lines of several players.
     */
    public final String TAG = "ImagePlayer" + hashCode();
    // 播放状态
    private int playState = STATE_IDLE;

    private int subPlayState = SUB_STATE_IDLE;

    private ImageList imageList;

    // 开始播放的位置
    private long startBeginPos = 0;

    private FrameLayout parent;
    private FrameLayout imageContainer;
    private IImagePlayerListener imagePlayerListener;
    private ViewSwitcher imageSwitcher;
    private ImageLoadControl imageLoadControl = new ImageLoadControl();

    private Context context;

    /**
     * Uptime in milliseconds when innerStart ran; getCurrentImageAndDuration measures elapsed play
     * time from it.
     */
    private long startTimestamp = 0;

    /**
     * Length of one full loop as reported by the image list at start; zero or less makes
     * displayRun return without rescheduling.
     */
    private long mDuration = 0;

    /**
     * Total play time in milliseconds after which completeRun stops the player; -1 or any value
     * not above zero means no limit.
     */
    private long playTime = -1;

    /**
     * A fresh random id is made for each load, and loadImage returns it.
     */
    private String loadId = null;

    /**
     * Passed unchanged to the switcher with every drawable; null until setFillMode is called.
     */
    private String fillMode;

    public ImagePlayer(Context context, FrameLayout container) {
        this(context, container, null);
    }

    /**
     * context must be assigned before addToContainer, which builds the inner container with it.
     * The switcher fills the inner container (-1 is MATCH_PARENT for both sizes), and its views
     * come from the given factory, or are black-backed ImageViews when factory is null.
     */
    public ImagePlayer(Context context, final FrameLayout container, final ViewSwitcher.ViewFactory factory) {
        this.context = context;
        addToContainer(container);
        // create and add image switcher
        imageSwitcher = new ViewSwitcher(context);
        imageContainer.addView(imageSwitcher, -1, -1);


        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                if (factory == null) {
                    ImageView imageView = new ImageView(context);
                    imageView.setBackgroundColor(Color.BLACK);
                    return imageView;
                }
                return factory.makeView();
            }
        });
        playState = STATE_IDLE;
    }

    /**
     * Throws AssertionError on a null container; the player draws into its own child FrameLayout,
     * sized to match the parent, rather than into the parent directly.
     */
    private void addToContainer(FrameLayout container) {
        if (container == null) throw new AssertionError();
        parent = container;
        imageContainer = new FrameLayout(context);
        parent.addView(imageContainer, -1, -1);
    }

    /**
     * Re-reads the loop length from the list at each start; a null list leaves mDuration as it
     * was, and displayRun then returns at once if it is zero.
     */
    private void innerStart() {
        startTimestamp = SystemClock.uptimeMillis();
        playState = STATE_PLAYING;

        if (imageList != null) {
            mDuration = imageList.getDuration();
        }

        traceInfo("图片开始播放");
        displayImage(0);
    }

    private void handleCompleted() {
        notifyImageComplete();
    }


    /**
     * Frame whose image last finished loading; it is swapped in the load listener so the previous
     * frame can be reported as ended, and on the first load the previous one is null and no end is
     * reported.
     */
    private ImageFrame playingImageFrame = null;

    /**
     * Warms Glide's cache with the frame that follows current, wrapping to the first after the
     * last. The URL goes through the same shouldOverrideUrl as loadImage, so the preload uses the
     * same model the display load will use. Both listener methods only log and return false,
     * leaving failures to Glide's defaults.
     */
    private void preloadNextImage(ImageFrame current) {
        ImageFrame next = getNextImage(current);
        if (next == null) return;
        String url = next.getUrl();
        if (imageLoadControl != null) {
            url = imageLoadControl.shouldOverrideUrl(next.getUrl());
        }
        traceInfo("预加载图片：" + next.getTag());
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                com.britenia.sunday.plugin.base.Log.w(TAG, "Glide.preload onLoadFailed " + e.getMessage());
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                com.britenia.sunday.plugin.base.Log.w(TAG, "Glide.preload onResourceReady ");
                return false;
            }
        };
        // For a data URL, the part after the first comma is Base64 text, and its decoded bytes are
        // what Glide loads.
        if (isBase64Img(url)) {
            String imgBase64 =  url.split(",")[1];
            byte[] bytes = Base64.decode(imgBase64, Base64.DEFAULT);
            Glide.with(context.getApplicationContext())
                    .load(bytes)
                    .addListener(listener)
                    .preload();
        }

        Glide.with(context.getApplicationContext())
                .load(url)
                .addListener(listener)
                .preload();

        com.britenia.sunday.plugin.base.Log.i(TAG, "preload next image: " + url);
    }

    /**
     * Starts the Glide load for one frame and marks the sub-state LOADING. The request listener
     * runs before the view target. On success it records the new frame, reports the old frame's
     * end and the new one's start and installs the effect's animations; returning false lets the
     * target then hand the drawable to the switcher. On failure it reports onItemError and returns
     * true, so the target's own failure handler is not called.
     */
    private String loadImage(final ImageFrame imageFrame, final Pair<Animator, Animator> effect) {
        loadId = UUID.randomUUID().toString();
        String url = imageFrame.getUrl();
        if (imageLoadControl != null) {
            url = imageLoadControl.shouldOverrideUrl(imageFrame.getUrl());
        }
        traceInfo("图片播放器加载图片");
        subPlayState = SUB_STATE_LOADING;

        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                com.britenia.sunday.plugin.base.Log.w(TAG, "Glide.loadImage onLoadFailed " + e.getMessage());
                traceInfo("加载图片失败");
                notifyImageFailed(imageFrame);
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                com.britenia.sunday.plugin.base.Log.w(TAG, "Glide.loadImage onResourceReady ");
                traceInfo("加载图片成功");
                ImageFrame last = playingImageFrame;
                playingImageFrame = imageFrame;
                notifyImageEnd(last);
                notifyImageStart(playingImageFrame);
                // Removing first keeps animatorListener registered at most once on this animator
                // if the same instance comes back for a later frame.
                effect.first.removeListener(animatorListener);
                effect.first.addListener(animatorListener);
                // config anim
                imageSwitcher.setInAnimation(effect.first);
                imageSwitcher.setOutAnimation(effect.second);
                return false;
            }
        };

        // Targets the switcher rather than an ImageView; only a ready resource is acted on, by
        // passing it and fillMode to the switcher.
        CustomViewTarget<ViewSwitcher, Drawable> target = new CustomViewTarget<ViewSwitcher, Drawable>(imageSwitcher) {
            @Override
            protected void onResourceCleared(Drawable placeholder) {

            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {

            }

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                imageSwitcher.setImageDrawable(resource, fillMode);
            }

        };


        // Base64 data URLs load their decoded bytes and return here; any other string is loaded as
        // given.
        if (isBase64Img(url)) {
            String imgBase64 =  url.split(",")[1];
            byte[] bytes = Base64.decode(imgBase64, Base64.DEFAULT);
            Glide.with(context.getApplicationContext())
                    .load(bytes)
                    .addListener(listener)
                    .into(target);
            return loadId;
        }
        Glide.with(context.getApplicationContext())
                .load(url)
                .addListener(listener)
                .into(target);

        return loadId;
    }


    /**
     * Shared by every in-animation that loadImage configures; it only updates subPlayState.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            subPlayState = SUB_STATE_SWITCHING;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            subPlayState = SUB_STATE_SHOWING;

        }

        @Override
        public void onAnimationCancel(Animator animator) {
            subPlayState = SUB_STATE_SHOWING;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            subPlayState = SUB_STATE_SWITCHING;
        }
    };


    /**
     * Cancelling first keeps a single display chain queued on Worker.M; start posts with zero
     * delay, so the first frame is computed right away.
     */
    private void displayImage(long delayMs) {
        Handler mainHandler = Worker.M;
        mainHandler.removeCallbacks(displayRun);
        mainHandler.postDelayed(displayRun, delayMs);
    }


    private Runnable preloadRun;

    /**
     * Heart of the loop. Each run finds the frame for the current elapsed time and the
     * milliseconds left in it, then loads it with its named effect. It re-posts itself after that
     * remainder, so the next run falls on the next frame boundary. When getCurrentImageAndDuration
     * gives null, as after reset clears the list, it returns without re-posting and the loop ends.
     */
    private Runnable displayRun = new Runnable() {

        @Override
        public void run() {
            Pair<ImageFrame, Long> pair = getCurrentImageAndDuration();
            if (pair == null) return;
            final ImageFrame imageFrame = pair.first;
            long duration = pair.second;
            com.britenia.sunday.plugin.base.Log.i(TAG, "tag: " + imageFrame.getTag() + " duration: " + duration);
            traceInfo("播放图片: " + duration + "ms");

            // 图片切换效果
            final String imageEffect = imageFrame.getEffect();
            final Pair<Animator, Animator> effect = Animators.parseAnimatorByName(imageEffect);
            loadImage(imageFrame, effect);
            Handler mainHandler = Worker.M;
            // The next frame is preloaded two seconds after the current load starts; stop and reset
            // (and so dispose) remove a preload still pending.
            mainHandler.removeCallbacks(preloadRun);
            preloadRun = () -> {
                preloadNextImage(imageFrame);
            };
            mainHandler.postDelayed(preloadRun, 2000);
            // Removing this runnable first stops a second pending run from building up beside the
            // new one.
            mainHandler.removeCallbacks(this);
            mainHandler.postDelayed(this, duration);
        }
    };


    /**
     * Each notify method skips null frames and a missing listener and swallows any exception the
     * listener throws, so a listener fault cannot break the load callbacks or the stop path.
     */
    private void notifyImageStart(ImageFrame currentImage) {
        if (currentImage == null) return;
        if (imagePlayerListener == null) return;
        try {
            imagePlayerListener.onItemStart(currentImage);
        } catch (Exception e) {
        }
    }

    private void notifyImageFailed(ImageFrame currentImage) {
        if (currentImage == null) return;
        if (imagePlayerListener == null) return;
        try {
            imagePlayerListener.onItemError(currentImage);
        } catch (Exception e) {
        }
    }

    private void notifyImageEnd(ImageFrame currentImage) {
        if (currentImage == null) return;
        if (imagePlayerListener == null) return;
        try {
            imagePlayerListener.onItemEnd(currentImage);
        } catch (Exception e) {
        }
    }

    /**
     * Takes no frame; stop calls this to raise onComplete each time it gets past its early
     * returns.
     */
    private void notifyImageComplete() {
        if (imagePlayerListener == null) return;
        try {
            imagePlayerListener.onComplete();
        } catch (Exception e) {
        }
    }

    /**
     * Maps elapsed time onto the loop. Example: the list reports 10000 ms for frames of 3000, 5000
     * and 2000 ms, 12000 ms have elapsed and startBeginPos is 500. Then pos is 12500 % 10000 =
     * 2500, the running sum reaches 3000 at the first frame, which exceeds 2500, so the first
     * frame comes back with 500 ms left. Returns null when there is no list or the loop length is
     * not positive.
     */
    private Pair<ImageFrame, Long> getCurrentImageAndDuration() {
        if (imageList == null || mDuration <= 0) return null;
        long now = SystemClock.uptimeMillis();
        // 怎么保证在改变顺序之后获取图片不会一直是第一张
        long pos = (now - startTimestamp + startBeginPos) % mDuration;
        long dp = 0;
        List<ImageFrame> frames = imageList.getFrames();
        for (ImageFrame imageFrame : frames) {
            long d = imageFrame.getDuration();
            dp += d;
            if (dp > pos) {
                return Pair.create(imageFrame, dp - pos);
            }
        }
        // never reach
        return null;
    }

    /**
     * Returns the frame after current, wrapping from the last to the first; a frame not in the
     * list gives index -1 and so also yields the first, and an empty list gives null.
     */
    private ImageFrame getNextImage(ImageFrame current) {
        List<ImageFrame> frames = imageList.getFrames();
        int s = frames.size();
        if (s == 0) return null;
        int ind = frames.indexOf(current);
        int nextInd = (ind + 1) >= s ? 0 : (ind + 1);
        return frames.get(nextInd);
    }

    /**
     * A null control is ignored, and the current one is kept.
     */
    public void setImageLoadControl(ImageLoadControl control) {
        if (control == null) return;
        imageLoadControl = control;
    }

    /**
     * Replaces the list only; a player already running keeps its mDuration until the next start.
     */
    public void setImageSources(JSONArray imageJsons) {
        imageList = parseImageSources(imageJsons);
    }

    /**
     * Reads url, tag, duration and effect for each entry; a missing field yields optString's empty
     * string, opt's null or optLong's 0. Durations below 1000 ms become 10000 ms, so an entry with
     * 800 or with no duration at all shows for ten seconds.
     */
    private ImageList parseImageSources(JSONArray imageJsons) {
        int s = imageJsons.length();
        List<ImageFrame> frames = new ArrayList();
        for (int i = 0; i < s; i++) {
            JSONObject imageJson = imageJsons.optJSONObject(i);
            String url = imageJson.optString("url");
            Object tag = imageJson.opt("tag");
            long duration = imageJson.optLong("duration");
            String effect = imageJson.optString("effect");
            ImageFrame imageFrame = new ImageFrame();
            imageFrame.setUrl(url);
            imageFrame.setTag(tag);
            // 如果时间过小，改为10s
            if (duration < 1000) {
                duration = 10 * 1000;
            }
            imageFrame.setDuration(duration);
            imageFrame.setEffect(effect);
            frames.add(imageFrame);
        }
        return ImageList.create(frames);
    }

    /**
     * Offset in milliseconds added to elapsed time, so playback starts part way through the loop;
     * values past one loop wrap through the modulo.
     */
    public void setStartBeginPos(long pos) {
        startBeginPos = pos;
    }

    /**
     * 设置播放时长
     */
    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }


    public void setPlayListener(IImagePlayerListener listener) {
        imagePlayerListener = listener;
    }

    /**
     * Returns the player to IDLE so start can run again, and cancels the display, completion and
     * preload runnables. It drops the listener, list and offset and installs a default
     * ImageLoadControl, but leaves playTime, fillMode and the views as they are. The listener is
     * not notified.
     */
    public void reset() {
        com.britenia.sunday.plugin.base.Log.i(TAG, "reset");
        playState = STATE_IDLE;
        startTimestamp = 0;
        imagePlayerListener = null;
        startBeginPos = 0;
        mDuration = 0;
        imageList = null;
        Handler mainHandler = Worker.M;
        mainHandler.removeCallbacks(displayRun);
        mainHandler.removeCallbacks(completeRun);
        mainHandler.removeCallbacks(preloadRun);
        imageLoadControl = new ImageLoadControl();
    }

    /**
     * Must run on the main thread. Cancels all three pending runnables before raising onComplete,
     * so no further frame loads or completion callback follow; it runs from IDLE as well as
     * PLAYING, and a repeated call is ignored.
     */
    public void stop() {
        com.britenia.sunday.plugin.base.Log.i(TAG, "stop");
        ThreadUtils.assertMainThread();
        if (playState == STATE_DISPOSED) {
            com.britenia.sunday.plugin.base.Log.i(TAG, "player has been disposed");
            return;
        }

        if (playState == STATE_STOPPED) {
            com.britenia.sunday.plugin.base.Log.i(TAG, "player has been stopped");
            return;
        }
        Handler mainHandler = Worker.M;
        mainHandler.removeCallbacks(displayRun);
        mainHandler.removeCallbacks(completeRun);
        mainHandler.removeCallbacks(preloadRun);
        handleCompleted();
        playState = STATE_STOPPED;
        traceInfo("图片播放器停止");
    }

    /**
     * Stops first unless already stopped, then resets, so the listener receives onComplete only
     * when the player was not already stopped.
     */
    public void dispose() {
        ThreadUtils.assertMainThread();
        if (playState == STATE_DISPOSED) {
            com.britenia.sunday.plugin.base.Log.i(TAG, "player has been disposed");
            return;
        }
        if (playState != STATE_STOPPED) {
            stop();
        }
        reset();

        if (imageSwitcher != null) {
            // A load still in flight would otherwise deliver to the released switcher.
            Glide.with(context.getApplicationContext()).clear(imageSwitcher);
            imageSwitcher.release();
            imageSwitcher = null;
        }

        // Dropping these references lets the context and views be collected; the player cannot be
        // used again, as later stop and dispose calls return early and start refuses any state but
        // IDLE.
        parent = null;
        context = null;
        imageContainer = null;


        imageLoadControl = null;
        playState = STATE_DISPOSED;
        com.britenia.sunday.plugin.base.Log.i(TAG, "dispose");
        traceInfo("图片播放器销毁");
    }

    public boolean start() {
        com.britenia.sunday.plugin.base.Log.i(TAG, "start");
        ThreadUtils.assertMainThread();
        // Only an idle player can start. After stop the state stays STOPPED, so a second start is
        // ignored and false returned; reset is what returns the player to idle.
        if (playState != STATE_IDLE) {
            com.britenia.sunday.plugin.base.Log.i(TAG, "invoke play in wrong state");
            return false;
        }

        // A positive playTime arms completeRun, which stops the player that many milliseconds
        // later, counted from this call rather than from the first frame load.
        if (playTime != -1 && playTime > 0) {
            Worker.M.postDelayed(completeRun, playTime);
        }

        innerStart();
        return true;
    }

    /**
     * Fires at most once per start, since stop removes it; its stop call raises onComplete.
     */
    private Runnable completeRun = new Runnable() {
        @Override
        public void run() {
            stop();
            traceInfo("图片播放结束");
        }
    };

    /**
     * Loop length captured at the last start; 0 before any start and after reset.
     */
    public long getDuration() {
        return mDuration;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        com.britenia.sunday.plugin.base.Log.i(TAG, "-------------------finalized-----------------------");
    }

    /**
     * Routes progress messages to the plugin's trace log through MyPlugin.i().
     */
    private void traceInfo(String info) {
        MyPlugin.i().traceInfo(info);
    }


    /**
     * 判断给定的字符串是不是base64格式的图片
     */
    public static boolean isBase64Img(String imgUrl) {

        // Null or empty input is false; only these four data-URL prefixes count, so other image
        // types are loaded as ordinary strings.
        if (TextUtils.isEmpty(imgUrl)) return false;
        return imgUrl.startsWith("data:image/*;base64,") ||
                imgUrl.startsWith("data:image/png;base64,") ||
                imgUrl.startsWith("data:image/jpeg;base64,") ||
                imgUrl.startsWith("data:image/jpg;base64,");
    }

    /**
     * Takes effect from the next drawable the switcher receives.
     */
    public void setFillMode(String fillMode) {
        this.fillMode = fillMode;
    }

}
