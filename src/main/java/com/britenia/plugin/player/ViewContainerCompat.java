/*
 * Finds the host's web view container and inserts a full-size FrameLayout behind the web view so
 * native content can show beneath the page. The container is located by adding a marker view
 * through the host's IViewContainer and scanning the marker's grandparent, then cached in a static
 * field; the bottom layer is likewise created once and cached. The web view's background is made
 * transparent when it is found, which lets the layer at index 0 show through.
 */
package com.britenia.plugin.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.sunday.plugin.base.Log;

public class ViewContainerCompat {


    /**
     * Cached after the first successful search; it stays null when no match is found, so each
     * later call searches again.
     */
    private static ViewGroup webviewContainer;

    private static FrameLayout bottomContainer;

    private static Context getContext() {
        return MyPlugin.i().getHostContext();
    }

    /**
     * Throws AssertionError when the host app is not an IViewContainer; makeWebBottomViewContainer
     * catches it as a Throwable and returns null.
     */
    private static IViewContainer getContainer() {
        IPluginEnv env = MyPlugin.i().getPluginEnv();
        IPlugin hostApp = env.getPluginHostApp();
        if (hostApp instanceof IViewContainer) {
            return (IViewContainer) hostApp;
        }
        throw new AssertionError();
    }

    private static ViewGroup getWebViewContainer() {
        if (webviewContainer != null) {
            return webviewContainer;
        }
        // add an empty marker view to locate the host's content root
        TextView mark = new TextView(getContext());
        // A zero-size rectangle keeps the marker from taking visible space; the marker stays in
        // place after the search.
        getContainer().addView(mark, new Rect(0, 0, 0, 0), 0);
        ViewGroup markParent = (ViewGroup) mark.getParent();

        // Relies on the host wrapping each added view in its own parent, so the grandparent holds
        // those wrappers side by side; a wrapper with exactly one child that is the web view is
        // taken as the container.
        ViewGroup container = (ViewGroup) markParent.getParent();
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = container.getChildAt(i);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                if (viewGroup.getChildCount() == 1) {
                    View actualView = viewGroup.getChildAt(0);
                    if (actualView instanceof WebView) {
                        webviewContainer = viewGroup;
                        actualView.setBackgroundColor(Color.TRANSPARENT);
                        return webviewContainer;
                    } else {
                        // getInterfaces lists only the interfaces declared by the view's own
                        // class, so a class that inherits the interface from a superclass does not
                        // match. The name is compared as a string, so the interface class itself
                        // is not needed here.
                        Class<?>[] interfaces = actualView.getClass().getInterfaces();
                        if (interfaces != null) {
                            for (Class<?> check : interfaces) {
                                if (check.getName().equals("com.britenia.sunday.webview.IWebView")) {
                                    webviewContainer = viewGroup;
                                    actualView.setBackgroundColor(Color.TRANSPARENT);
                                    return webviewContainer;
                                }
                            }
                        }
                    }
                }
            }
        }
        return webviewContainer;
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one layer.
     */
    public static synchronized ViewGroup makeWebBottomViewContainer() {

        if (bottomContainer != null) {
            return bottomContainer;
        }

        try {
            ViewGroup parent = getWebViewContainer();
            if (parent == null) {
                Log.w("webview container not found.");
                return null;
            }

            FrameLayout ret = new FrameLayout(getContext());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Index 0 puts the layer first in drawing order, beneath the web view that already
            // sits in this parent.
            parent.addView(ret, 0, lp);
            bottomContainer = ret;

        } catch (Throwable th) {
            Log.w("ViewContainerCompat", "makeWebBottomViewContainer failed.", th);
            // Left null on failure, so the next call tries again.
            bottomContainer = null;
        }

        return bottomContainer;
    }

}
