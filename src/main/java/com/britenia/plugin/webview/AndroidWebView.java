package com.britenia.plugin.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web page in a plugin container: an android.webkit.WebView filling this view and, when enabled,
 * the NavigatorView bar in the top right corner. Page loads, load errors and a close from the bar
 * are reported through the callback as {"event":...} tagged with this view's id.
 */
public class AndroidWebView extends FrameLayout {
    private static final String TAG = "AndroidWebView";

    /**
     * May be null; then setPosition only logs and release skips the removal.
     */
    private final IViewContainer container;
    private final String webViewId;
    private final WebView webView;
    private NavigatorView navigatorView;
    private IPluginCallback callback;
    /**
     * Set on the first setPosition. release removes the view from the container only when it is
     * set.
     */
    private boolean added = false;
    /**
     * One-way. Once set, every page call does nothing, and the destroyed WebView is never touched
     * again.
     */
    private boolean released = false;

    // Settings may be given from any thread; they are applied on the main thread.
    private volatile boolean navigatorEnabled = false;
    private volatile int autoHideTime = 0;
    private volatile boolean viewPort = false;
    private volatile int contentWidth = -1;

    @SuppressLint("SetJavaScriptEnabled")
    public AndroidWebView(Context context, IViewContainer container, String id) {
        super(context);
        this.container = container;
        this.webViewId = id;

        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        // JavaScript is needed for evaluateJavascript, and DOM storage for pages that use
        // localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new PageClient());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public String getWebViewId() {
        return webViewId;
    }

    public void setCallback(IPluginCallback callback) {
        this.callback = callback;
    }

    /**
     * The page gets the same color, so a transparent color shows what lies below the view.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        webView.setBackgroundColor(color);
    }

    /**
     * The first call adds this view to the container at the "webview" z band; later calls move
     * it. Without a container the view is shown nowhere.
     */
    public void setPosition(Rect position) {
        if (container == null) {
            Log.w(TAG, "no container for web view " + webViewId);
            return;
        }
        if (!added) {
            // Set before adding, so every later call goes to resize.
            added = true;
            container.addView(this, position, ZIndexCalc.getZIndexByType(ZIndexCalc.TYPE_WEBVIEW));
        } else {
            container.resize(this, position);
        }
    }

    public void setNavigatorEnabled(boolean enabled) {
        navigatorEnabled = enabled;
        // Each call posts its own run. applyNavigator reads the flag when it runs, so quick
        // toggles settle on the last value.
        runOnMain(this::applyNavigator);
    }

    /**
     * Seconds the navigator's actions stay out after use; 0 keeps them out.
     */
    public void setAutoHideTime(int seconds) {
        // Only stored here; nothing is applied to a navigator already shown.
        autoHideTime = seconds;
    }

    public int getAutoHideTime() {
        return autoHideTime;
    }

    /**
     * On: the page's own viewport decides its layout width, and the page is zoomed out to fit.
     * Off: desktop layout at the view's width, zoomed by the content width when one is set.
     * Applied at the next load.
     */
    public void setViewPort(boolean viewPort) {
        this.viewPort = viewPort;
    }

    /**
     * Width in page pixels that a desktop page is zoomed to fill; -1 leaves the zoom alone.
     */
    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    public void loadWebUrl(String url) {
        if (released) return;
        // applySettings reads getWidth. Before the first layout that is 0, so a content width
        // gives no zoom at that load.
        applySettings();
        Log.i(TAG, "[%s] load %s", webViewId, url);
        webView.loadUrl(url);
    }

    public void evaluateJavascript(String script) {
        // Null or empty scripts are skipped, and the script's result is discarded.
        if (released || TextUtils.isEmpty(script)) return;
        webView.evaluateJavascript(script, null);
    }

    public void reload() {
        if (released) return;
        webView.reload();
    }

    public boolean canGoBack() {
        return !released && webView.canGoBack();
    }

    public void goBack() {
        if (released) return;
        webView.goBack();
    }

    public boolean canGoForward() {
        return !released && webView.canGoForward();
    }

    public void goForward() {
        if (released) return;
        webView.goForward();
    }

    /**
     * Close from the navigator bar: the host is told, the view leaves the helper's registry and is
     * released.
     */
    public void closeWeb() {
        if (released) return;
        // Reported before release, because release clears the callback.
        doCallback("closed", null, null, 0);
        WebViewHelper.destroyPlayer(webViewId);
        release();
    }

    /**
     * Removes the view from its container and destroys the page. Runs once; later calls do
     * nothing.
     */
    public void release() {
        if (released) return;
        released = true;
        // Cleared first, so no page event that comes during teardown reaches the host.
        callback = null;
        if (navigatorView != null) {
            removeView(navigatorView);
            navigatorView = null;
        }
        if (container != null && added) {
            container.removeView(this);
        }
        // Stopped and detached before destroy; after destroy the WebView must not be used again.
        webView.stopLoading();
        removeView(webView);
        webView.destroy();
    }

    private void applyNavigator() {
        if (released) return;
        // Creates or removes only on a change, so repeated calls with the same flag do nothing.
        if (navigatorEnabled && navigatorView == null) {
            navigatorView = new NavigatorView(getContext(), this);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END);
            addView(navigatorView, params);
        } else if (!navigatorEnabled && navigatorView != null) {
            removeView(navigatorView);
            navigatorView = null;
        }
    }

    private void applySettings() {
        WebSettings settings = webView.getSettings();
        if (viewPort) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            // An initial scale of 0 leaves the zoom to the WebView's default.
            webView.setInitialScale(0);
        } else {
            settings.setUseWideViewPort(false);
            settings.setLoadWithOverviewMode(false);
            int width = getWidth();
            if (contentWidth > 0 && width > 0) {
                // The scale is a percent, with integer division: a 1080 px view and content width
                // 1920 give 1080 * 100 / 1920 = 56.
                webView.setInitialScale(width * 100 / contentWidth);
            } else {
                webView.setInitialScale(0);
            }
        }
    }

    private void runOnMain(Runnable r) {
        // On the main thread the change is made at once, before the setter returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            Worker.M.post(r);
        }
    }

    /**
     * {"event":name} with "url", and for errors "code" and "error", when given.
     */
    private void doCallback(String event, String url, String error, int code) {
        IPluginCallback callback = this.callback;
        if (callback == null) return;
        JSONObject json = new JSONObject();
        try {
            json.put("event", event);
            // A null url leaves the key out.
            if (url != null) json.put("url", url);
            if (error != null) {
                // "code" and "error" are added only together, and only when error is non-null.
                json.put("code", code);
                json.put("error", error);
            }
        } catch (JSONException e) {
            // ignore
        }
        callback.call(webViewId, json.toString());
    }

    private class PageClient extends WebViewClient {
        /**
         * Set by an error of the main page, so its finish is not reported as a load.
         */
        private boolean failed = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Cleared at each page start, so an error on an earlier load does not hide this one's
            // finish.
            failed = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (failed) return;
            doCallback("page-loaded", url, null, 0);
        }

        /**
         * Called for the main page only (from Android 6 on through the newer form's default).
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            failed = true;
            Log.w(TAG, "[%s] load error %d %s: %s", webViewId, errorCode, description, failingUrl);
            // A null description becomes "", so "code" and "error" are still sent.
            doCallback("page-error", failingUrl, description == null ? "" : description, errorCode);
        }
    }
}
