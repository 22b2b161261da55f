/*
 * Starts MainActivity under Robolectric on a 1920x1080 landscape mdpi screen and checks the view
 * tree it builds. The root's only child is an AndroidWebView that holds a NavigatorView and a
 * WebView that has loaded the start page.
 */
package com.britenia.plugin;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.britenia.plugin.player.R;
import com.britenia.plugin.webview.AndroidWebView;
import com.britenia.plugin.webview.NavigatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class MainActivityTest {
    @Test
    public void startsWithItsPageAndTheNavigatorInItsRoot() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = activity.findViewById(R.id.root);
        assertEquals(1, root.getChildCount());
        AndroidWebView page = (AndroidWebView) root.getChildAt(0);
        WebView web = null;
        boolean navigator = false;
        // The loop keeps the last WebView child it finds and ORs the navigator flag, so a
        // NavigatorView at any index passes.
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof WebView) {
                web = (WebView) page.getChildAt(i);
            }
            navigator |= page.getChildAt(i) instanceof NavigatorView;
        }
        assertTrue(navigator);
        // getLastLoadedUrl on the WebView's Robolectric shadow gives the URL passed to its last
        // load call.
        assertEquals("https://www.baidu.com", shadowOf(web).getLastLoadedUrl());
    }
}
