/*
 * Keeps a static registry of AndroidWebView instances keyed by random ids and dispatches JSON
 * commands to them. createWebView parses a config, builds the view on the main thread while the
 * caller waits on a latch, and registers it. invokeWebView reads a {"func", "args"} command, looks
 * the view up and routes it to a handler that returns INVOKE_SUCCESS or INVOKE_ERROR. Handlers
 * call the view inline on the main looper and otherwise hand the work to Worker.M, so a success
 * result can mean the work is only queued.
 */
package com.britenia.plugin.webview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class WebViewHelper {
    private static final String TAG = "WebViewHelper";

    private static final String ERROR = "INVOKE_ERROR";
    private static final String SUCCESS = "INVOKE_SUCCESS";


    /**
     * Every read and write goes through a block synchronized on this map.
     */
    private static Map<String, AndroidWebView> webViewMap = new HashMap<>();

    /**
     * Values are copied under the lock and released outside it, because handleRelease removes
     * entries from the map, and removing while iterating the live values would throw
     * ConcurrentModificationException.
     */
    public static void clearAll() {
        Collection<AndroidWebView> values;
        synchronized (webViewMap) {
            values = new ArrayList<>(webViewMap.values());
        }
        for (AndroidWebView webView : values) {
            handleRelease(webView);
        }
    }

    public static void putPlayer(String id, AndroidWebView player) {
        synchronized (webViewMap) {
            webViewMap.put(id, player);
        }
    }

    public static AndroidWebView get(String id) {
        synchronized (webViewMap) {
            return webViewMap.get(id);
        }
    }

    public static AndroidWebView remove(String id) {
        synchronized (webViewMap) {
            return webViewMap.remove(id);
        }
    }

    /**
     * Returns the new id, or null if parsing, construction or waiting fails; the calling thread
     * blocks until the view exists or construction has failed.
     */
    public static String createWebView(String config, IPluginCallback callback) {
        try {
            Log.i(TAG, "createWebView " + config);

            // Null when x, y, width or height is missing; the null is still passed to setPosition.
            Rect position = parsePosition(config);
            String targetPluginId = null;
            String backgroundColor = null;
            try {
                JSONObject obj = new JSONObject(config);
                // optString yields "" when the key is absent; the variable stays null only if
                // config is not valid JSON.
                targetPluginId = obj.optString("targetPluginId");
                // The null fallback means an absent key leaves the web view's default background.
                backgroundColor = obj.optString("backgroundColor", null);
            } catch (Exception ignore) {
            }

            IViewContainer container = MyPlugin.i().findContainerByPluginId(targetPluginId);

            String id = Utils.randomId();

            CountDownLatch latch = new CountDownLatch(1);
            final String finalBackgroundColor = backgroundColor;
            // Views must be built on the main thread. The latch only opens after the task has
            // finished, so a returned id is already findable.
            Runnable task = () -> {
                try {
                    AndroidWebView webView = new AndroidWebView(MyPlugin.i().getHostContext(), container, id);
                    if (finalBackgroundColor != null) {
                        try {
                            // An unparsable colour string throws, is logged, and leaves the view
                            // created with its default background.
                            int color = Color.parseColor(finalBackgroundColor);
                            webView.setBackgroundColor(color);
                        } catch (Exception e) {
                            Log.e(TAG, "backgroundColor error " + finalBackgroundColor);
                        }
                    }

                    webView.setCallback(callback);
                    webView.setPosition(position);
                    putPlayer(id, webView);
                } catch (Exception e) {
                    Log.w(TAG, "创建浏览器失败", e);
                } finally {
                    latch.countDown();
                }
            };
            if (isMainThread()) {
                task.run();
            } else {
                Worker.M.post(task);
            }

            // Already open when the task ran inline on the main thread.
            latch.await();

            return get(id) != null ? id : null;
        } catch (Exception e) {
            Log.w(TAG, "创建浏览器失败", e);
            return null;
        }
    }

    /**
     * Scales page coordinates to the player by the smaller axis ratio. With a 1920x1080 screenRect
     * and a 960x540 player the ratio is 0.5, so x=300, y=100, width=800, height=600 become
     * Rect(150, 50, 550, 350). A 1000x540 player also gives 0.5, the smaller of about 0.52 and
     * 0.5, so the result fits both axes.
     */
    private static Rect parsePosition(String config) {
        int l, t, w, h;

        try {
            JSONObject obj = new JSONObject(config);
            l = obj.getInt("x");
            t = obj.getInt("y");
            w = obj.getInt("width");
            h = obj.getInt("height");

            JSONObject screenRect = obj.optJSONObject("screenRect");
            if (screenRect != null) {
                int screenRectWidth = screenRect.optInt("width");
                int screenRectHeight = screenRect.optInt("height");

                Context context = MyPlugin.i().getHostContext();
                Rect rect = DeviceInfo.getPlayerContainerRect(context);
                int playerWidth = rect.width();
                int playerHeight = rect.height();

                double devicePixelRatio;
                // A zero screenRect dimension makes that axis ratio infinite, so min falls to the
                // other axis.
                devicePixelRatio = Math.min(
                        playerWidth * 1.0 / screenRectWidth,
                        playerHeight * 1.0 / screenRectHeight);

                // A ratio of exactly 1 leaves the coordinates unscaled.
                if (devicePixelRatio != 1) {
                    Log.i(TAG, "devicePixelRatio = " + devicePixelRatio);
                    l = (int) (l * devicePixelRatio);
                    t = (int) (t * devicePixelRatio);
                    w = (int) (w * devicePixelRatio);
                    h = (int) (h * devicePixelRatio);
                }
            }
        } catch (Exception ignore) {
            // Any missing or unconvertible coordinate field rejects the whole position.
            return null;
        }

        // Rect takes left, top, right and bottom, so width and height are added to the origin.
        return new Rect(l, t, l + w, t + h);
    }

    /**
     * Removes first; the second remove inside handleRelease then finds nothing and returns null.
     */
    public static void destroyPlayer(String id) {
        AndroidWebView player = remove(id);
        if (player != null) {
            handleRelease(player);
        }
    }

    /**
     * Expects input like {"func":"exec","args":{"script":"..."}}; a bad JSON string, an empty
     * func, an unknown id or an unknown func all return INVOKE_ERROR.
     */
    public static String invokeWebView(String id, String args) {
        String func = null;
        JSONObject innerArgs = null;
        try {
            JSONObject obj = new JSONObject(args);
            func = obj.optString("func");
            innerArgs = obj.optJSONObject("args");
        } catch (Exception ignore) {
        }

        Log.i(TAG, "invokeWebView: " + args);

        // Covers both an absent "func" (empty string) and unparsable JSON (still null).
        if (TextUtils.isEmpty(func)) {
            Log.e(TAG, "args format error");
            return ERROR;
        }

        AndroidWebView webView = get(id);
        if (webView == null) {
            Log.i(TAG, "webView not found");
            return ERROR;
        }

        if (innerArgs == null) {
            innerArgs = new JSONObject();
        }

        switch (func) {
            case "loadWebUrl":
                // A missing "args" object is handled as an empty one by these handlers.
                return loadWeb(webView, innerArgs);
            case "reload":
                return reloadWeb(webView, innerArgs);
            case "exec":
                return execScript(webView, innerArgs);
            case "requestFocus":
                return requestFocus(webView, innerArgs);
            // Both names release the view and drop it from the registry; release is inline or
            // queued depending on the thread.
            case "close":
            case "release":
                handleRelease(webView);
                return SUCCESS;
            default:
                return ERROR;
        }
    }

    /**
     * focusable defaults to true; false clears focus instead of requesting it.
     */
    private static String requestFocus(AndroidWebView webView, JSONObject innerArgs) {
        boolean focusable = innerArgs.optBoolean("focusable", true);
        if (isMainThread()) {
            webView.setFocusable(focusable);
            if (focusable) {
                webView.requestFocus();
                webView.requestFocusFromTouch();
            } else {
                webView.clearFocus();
            }
        } else {
            Worker.M.post(() -> {
                webView.setFocusable(focusable);
                if (focusable) {
                    webView.requestFocus();
                    webView.requestFocusFromTouch();
                } else {
                    webView.clearFocus();
                }
            });
        }
        return SUCCESS;
    }

    /**
     * The script is optional and is evaluated straight after the reload call, in the same inline
     * or queued block.
     */
    private static String reloadWeb(AndroidWebView webView, JSONObject innerArgs) {
        String script = innerArgs.optString("script", null);

        if (isMainThread()) {
            webView.reload();
            if (!TextUtils.isEmpty(script)) {
                webView.evaluateJavascript(script);
            }
        } else {
            Worker.M.post(() -> {
                webView.reload();
                if (!TextUtils.isEmpty(script)) {
                    webView.evaluateJavascript(script);
                }
            });
        }
        return SUCCESS;
    }

    /**
     * Unlike reload, a missing or empty script is an error here.
     */
    private static String execScript(AndroidWebView webView, JSONObject innerArgs) {
        String script = innerArgs.optString("script", null);
        if (TextUtils.isEmpty(script)) {
            return ERROR;
        }

        if (isMainThread()) {
            webView.evaluateJavascript(script);
        } else {
            Worker.M.post(() -> webView.evaluateJavascript(script));
        }

        return SUCCESS;
    }

    /**
     * The auto-hide, navigator, viewport and content-width settings are applied on the calling
     * thread at once; only focus, loading and the script go through the main-thread check.
     */
    private static String loadWeb(AndroidWebView webView, JSONObject innerArgs) {
        String url = innerArgs.optString("url");
        if (TextUtils.isEmpty(url)) {
            return ERROR;
        }
        String webType = innerArgs.optString("webType", "desktop");
        boolean focusable = innerArgs.optBoolean("focusable", true);
        String script = innerArgs.optString("script", null);

        // Passed through as is; 0 is the default.
        int autoHideTime = innerArgs.optInt("autoHideTime", 0);
        webView.setAutoHideTime(autoHideTime);
        int navigator = innerArgs.optInt("navigator", 0);
        // Only the exact value 1 turns the navigator on.
        webView.setNavigatorEnabled(navigator == 1);

        int contentWidth = innerArgs.optInt("contentWidth", -1);
        // Any webType other than "desktop" (case-insensitive) takes the viewport path, and
        // contentWidth (default -1) is applied only on the desktop path.
        if ("desktop".equalsIgnoreCase(webType)) {
            webView.setViewPort(false);
            webView.setContentWidth(contentWidth);
        } else {
            webView.setViewPort(true);
        }

        if (isMainThread()) {
            webView.setFocusable(focusable);
            if (focusable) {
                webView.requestFocus();
                webView.requestFocusFromTouch();
            } else {
                webView.clearFocus();
            }
            webView.loadWebUrl(url);
            if (!TextUtils.isEmpty(script)) {
                webView.evaluateJavascript(script);
            }
        } else {
            Worker.M.post(() -> {
                webView.setFocusable(focusable);
                if (focusable) {
                    webView.requestFocus();
                    webView.requestFocusFromTouch();
                } else {
                    webView.clearFocus();
                }
                webView.loadWebUrl(url);
                if (!TextUtils.isEmpty(script)) {
                    webView.evaluateJavascript(script);
                }
            });
        }

        return SUCCESS;
    }

    private static boolean isMainThread() {
        // A thread without a Looper gets null here, which never equals the main looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }


    /**
     * The view is dropped from the plugin's id map and from this registry before release, so later
     * lookups no longer return it.
     */
    private static void handleRelease(AndroidWebView webView) {
        String webViewId = webView.getWebViewId();
        MyPlugin.i().removeIdMap(webViewId);
        remove(webViewId);

        MyPlugin.i().traceInfo("handleRelease " + SystemClock.uptimeMillis());

        if (isMainThread()) {
            webView.release();
        } else {
            Worker.M.post(() -> webView.release());
        }
    }
}
