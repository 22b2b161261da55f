/*
 * Static entry point that turns JSON commands into image frames drawn over the player. invoke
 * posts parsing to Worker.M and returns at once, so setFrame, hideFrame and preloadFrame reached
 * through it run there. Frames are keyed by rectangle. The one equal to the player container rect
 * is a single shared instance; the others live in displayFrameInfoList and are created on demand.
 * They are removed when hidden or when their timer runs out. preloadFrame fills
 * DrawableMemoryCache so a later setFrame with the same URL and size can show the image at once.
 * When DeviceUtil reports a low device, setFrame and preloadFrame return early.
 */
package com.britenia.plugin.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.utils.DeviceUtil;
import com.britenia.plugin.utils.Traces;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FramePlayer {
    public static final String TAG = "FramePlayer";

    /**
     * Filled once from DeviceInfo when the class loads; later changes to the container rect are
     * not picked up.
     */
    private static final Rect mFullScreen = new Rect();

    static {
        Context context = MyPlugin.i().getHostContext();
        Rect rect = DeviceInfo.getPlayerContainerRect(context);
        mFullScreen.set(rect);
    }

    /**
     * Guarded by synchronizing on the list itself; readers copy it under the lock and scan the
     * copy.
     */
    private static List<DisplayFrameInfo> displayFrameInfoList = new ArrayList<>();

    /**
     * Never added to the list, so removeCacheDisplayInfo and releaseAll do not touch it; only
     * hideFrame with the full-screen rect or its own timer dismisses it.
     */
    private static final DisplayFrameInfo fullScreenFrameInfo = new DisplayFrameInfo(mFullScreen);
    /**
     * Only traces; returning false lets the target's callbacks still run, so buildTarget's
     * onResourceReady can fill the cache.
     */
    private static RequestListener<Drawable> preloadListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            Traces.out("FrameImage.preload Failed");
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            Traces.out("FrameImage.preload Success");
            return false;
        }
    };

    /**
     * Called from DisplayFrameInfo.run when a frame's timer ends; null is ignored.
     */
    public static void removeCacheDisplayInfo(DisplayFrameInfo frameImgInfo) {
        if (frameImgInfo != null) {
            synchronized (displayFrameInfoList) {
                displayFrameInfoList.remove(frameImgInfo);
            }
        }
    }

    private FramePlayer() {
    }

    private static Context getApplicationContext() {
        return MyPlugin.i().getHostContext().getApplicationContext();
    }

    /**
     * Copy and clear under the lock, then dismiss outside it so dismiss never runs while the list
     * is locked; dismiss touches the views, so it runs on Worker.M.
     */
    public static void releaseAll() {
        List<DisplayFrameInfo> tempList = new ArrayList<>();
        synchronized (displayFrameInfoList) {
            tempList.addAll(displayFrameInfoList);
            displayFrameInfoList.clear();
        }

        Worker.M.post(() -> {
            for (DisplayFrameInfo frameInfo : tempList) {
                frameInfo.dismiss();
            }
        });
    }

    /**
     * Returns the shared full-screen frame, or the listed frame with an equal rect, or a new frame
     * added to the list. For example, two setFrame calls for (0,0,320,180) reuse one frame, while
     * (0,10,320,190) gets its own.
     */
    private static DisplayFrameInfo obtainFrameInfo(Rect rect) {
        DisplayFrameInfo retFrameInfo;
        if (isFullScreen(rect)) {
            retFrameInfo = fullScreenFrameInfo;
        } else {
            retFrameInfo = null;
            List<DisplayFrameInfo> tempList = new ArrayList<>();
            synchronized (displayFrameInfoList) {
                tempList.addAll(displayFrameInfoList);
            }
            int size = tempList.size();
            for (int i = 0; i < size; i++) {
                DisplayFrameInfo frameInfo = tempList.get(i);
                if (frameInfo.rectEquals(rect)) {
                    retFrameInfo = frameInfo;
                    break;
                }
            }

            if (retFrameInfo == null) {
                retFrameInfo = new DisplayFrameInfo(rect);
                synchronized (displayFrameInfoList) {
                    displayFrameInfoList.add(retFrameInfo);
                }
            }
        }
        return retFrameInfo;
    }

    private static boolean isFullScreen(Rect rect) {
        return mFullScreen.equals(rect);
    }


    /**
     * Throws IllegalArgumentException from setDurationInMillis when durationInMillis is zero or
     * less.
     */
    public static void setFrame(String url, Rect position, String fillMode, long durationInMillis) {
        if (disabledFrameImage()) {
            Log.i(TAG, "setFrame [frame image is disabled.] ");
            return;
        }

        Log.i(TAG, String.format("setFrame %s, %sms, %s", position.toString(), durationInMillis, url));
        DisplayFrameInfo frameInfo = obtainFrameInfo(position);
        frameInfo.setDurationInMillis(durationInMillis);
        frameInfo.show(url, fillMode);
    }

    /**
     * If a preloaded drawable is ready, shows it at its stored rect for 3000 ms; show then
     * consumes the cache entry.
     */
    public static void tryPreShowFrame(String fillMode) {
        DrawableMemoryCache cache = DrawableMemoryCache.I;
        if (cache.hasCache()) {
            Traces.out("FrameImage.tryPreShowFrame");
            String url = cache.cacheUrl;
            Rect position = cache.size;
            FramePlayer.setFrame(url, position, fillMode, 3000);
        }
    }

    /**
     * The key is recorded before the load starts so setCache accepts this result. A later preload
     * overwrites the key, and then this load's result is dropped.
     */
    public static void preloadFrame(String url, Rect position) {
        if (disabledFrameImage()) {
            Log.i(TAG, "preloadFrame [frame image is disabled.] ");
            return;
        }
        Log.i(TAG, "preloadFrame " + url);
        DrawableMemoryCache.I.setLoadingInfo(url, position);
        Context context = getApplicationContext();
        Glide.with(context)
                .load(url)
                .override(position.width(), position.height())
                .addListener(preloadListener)
                .into(buildTarget(url, position));
    }

    /**
     * Only BitmapDrawable results are cached; the wrapper keeps this target so recycle can clear
     * it later, and onLoadCleared has nothing to release.
     */
    private static CustomTarget<Drawable> buildTarget(String url, Rect size) {
        return new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                if (resource instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                    DrawableMemoryCache.I.setCache(url, size, new DisplayFrameInfo.RecyclableBitmapDrawable(getApplicationContext(), null, bitmap, this));
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        };
    }

    /**
     * A rect that matches no frame is ignored; a listed frame is removed from the list before it
     * is dismissed.
     */
    public static void hideFrame(Rect position) {
        Log.i(TAG, "hideFrame " + position.toString());
        if (isFullScreen(position)) {
            fullScreenFrameInfo.dismiss();
        } else {
            DisplayFrameInfo frameInfo = null;
            List<DisplayFrameInfo> tempList = new ArrayList<>();
            synchronized (displayFrameInfoList) {
                tempList.addAll(displayFrameInfoList);
            }

            int size = tempList.size();
            for (int i = 0; i < size; i++) {
                DisplayFrameInfo info = tempList.get(i);
                if (info.rectEquals(position)) {
                    frameInfo = info;
                    break;
                }
            }

            if (frameInfo != null) {
                synchronized (displayFrameInfoList) {
                    displayFrameInfoList.remove(frameInfo);
                }
                frameInfo.dismiss();
            }
        }
    }

    /**
     * Example:
     * {"func":"setFrame","args":{"url":"…","duration":5000,"position":{"x":0,"y":0,"width":320,"height":180}}}
     * shows the image at (0,0,320,180) for 5000 ms. Unknown func values do nothing.
     */
    public static String invoke(String instanceId, String args) {
        Worker.M.post(() -> {
            Log.i(TAG, String.format("invoke %s", args));
            String func;
            JSONObject jsonArg;

            try {
                JSONObject jsonObj = new JSONObject(args);
                func = jsonObj.optString("func");
                jsonArg = jsonObj.optJSONObject("args");
                if (jsonArg == null) {
                    jsonArg = new JSONObject();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyPlugin.i().reportErrorLogic("2026", "播放器参数格式化错误");
                Log.e(TAG, "parse invoke args error", e);
                return;
            }
            // A missing "func" gives an empty string and matches no case; a missing "args" object
            // is treated as an empty one.
            switch (func) {
                case "setFrame":
                    {
                        String url = jsonArg.optString("url");
                        // Missing duration defaults to 3000 ms; zero or less makes
                        // setDurationInMillis throw inside this posted task.
                        int duration = jsonArg.optInt("duration", 3000);
                        JSONObject positionJson = jsonArg.optJSONObject("position");
                        Rect position = parsePlayerPosition(positionJson);
                        // Both are required; a failure is reported with code 2029 and nothing is
                        // shown.
                        if (TextUtils.isEmpty(url) || position == null) {
                            MyPlugin.i().reportErrorLogic("2029", "播放地址错误");
                            break;
                        }
                        // "auto" is not "fill", so cached images shown this way use FIT_CENTER.
                        setFrame(url, position, "auto", duration);
                    }
                    break;
                case "hideFrame":
                    {
                        JSONObject positionJson = jsonArg.optJSONObject("position");
                        Rect position = parsePlayerPosition(positionJson);
                        // Unlike setFrame, a bad position here is dropped without a report.
                        if (position == null) {
                            break;
                        }
                        hideFrame(position);
                    }
                    break;
                case "preloadFrame":
                    {
                        String url = jsonArg.optString("url");
                        JSONObject positionJson = jsonArg.optJSONObject("position");
                        Rect position = parsePlayerPosition(positionJson);
                        if (TextUtils.isEmpty(url) || position == null) {
                            break;
                        }
                        preloadFrame(url, position);
                    }
                    break;
            }
        });
        // Returned before the posted task runs, so it says nothing about parse or show errors.
        return "SUCCESS";
    }

    /**
     * Turns x, y, width and height into left, top, right and bottom: x=10, y=20, width=100,
     * height=50 gives Rect(10,20,110,70). A null object or a missing or non-integer key is caught
     * and gives null.
     */
    private static Rect parsePlayerPosition(JSONObject positionObj) {
        try {
            int x = positionObj.getInt("x");
            int y = positionObj.getInt("y");
            int width = positionObj.getInt("width");
            int height = positionObj.getInt("height");
            return new Rect(x, y, x + width, y + height);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean disabledFrameImage() {
        return DeviceUtil.isErshizhiLowDevice();
    }

}
