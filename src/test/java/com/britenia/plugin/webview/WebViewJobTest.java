/*
 * Tests the webview job by running it into the zlzp-web container, finding the AndroidWebView
 * there and the WebView inside it, and checking invoke results against what Robolectric's
 * ShadowWebView records: the last loaded URL, the last evaluated script, the reload count and
 * destruction.
 */
package com.britenia.plugin.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.britenia.plugin.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job "webview" as the host stand-in loads the plugin: page, scripts, reload, close. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class WebViewJobTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
    }

    /** The only child of that type in the group. */
    static <T extends View> T child(ViewGroup g, Class<T> type) {
        for (int i = 0; i < g.getChildCount(); i++) {
            if (type.isInstance(g.getChildAt(i))) {
                return type.cast(g.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void loadsThePageRunsScriptsReloadsAndClosesAway() throws Exception {
        // The returned id addresses every later invoke and callback for this page.
        String id = host.run("{\"player\":\"webview\",\"x\":100,\"y\":50,\"width\":800,\"height\":450,\"targetPluginId\":\"zlzp-web\",\"backgroundColor\":\"#FFF3E0\"}");
        FrameLayout layer = host.container("zlzp-web").layer;
        AndroidWebView page = child(layer, AndroidWebView.class);
        ShadowWebView web = shadowOf(child(page, WebView.class));

        String url = "data:text/html,<p id=msg>hi</p>";
        // navigator 1 is expected to add a NavigatorView beside the WebView, and script is
        // evaluated after the load.
        assertEquals("INVOKE_SUCCESS", host.invoke(id, "{\"func\":\"loadWebUrl\",\"args\":{\"url\":\"" + url + "\",\"navigator\":1,\"script\":\"document.title='a'\"}}"));
        assertEquals(url, web.getLastLoadedUrl());
        assertEquals("document.title='a'", web.getLastEvaluatedJavascript());
        assertTrue(child(page, NavigatorView.class) != null);
        host.exec("pages");
        // JSON escaping turns each / of the url into \/, so data:text/html becomes data:text\/html
        // in the expected line.
        assertTrue(host.lines.contains("callback " + id + " {\"event\":\"page-loaded\",\"url\":\"" + url.replace("/", "\\/") + "\"}"));

        assertEquals("INVOKE_SUCCESS", host.invoke(id, "{\"func\":\"exec\",\"args\":{\"script\":\"msg.textContent='x'\"}}"));
        assertEquals("msg.textContent='x'", web.getLastEvaluatedJavascript());
        assertEquals("INVOKE_SUCCESS", host.invoke(id, "{\"func\":\"reload\",\"args\":{\"script\":\"r()\"}}"));
        assertEquals(1, web.getReloadInvocations());
        assertEquals("r()", web.getLastEvaluatedJavascript());
        // loadWebUrl without a url must fail.
        assertEquals("INVOKE_ERROR", host.invoke(id, "{\"func\":\"loadWebUrl\",\"args\":{\"navigator\":1}}"));

        assertEquals("INVOKE_SUCCESS", host.invoke(id, "{\"func\":\"close\"}"));
        // After close, the layer is empty, the WebView is destroyed and the id answers NULL.
        assertEquals(0, layer.getChildCount());
        assertTrue(web.wasDestroyCalled());
        assertEquals("NULL", host.invoke(id, "{\"func\":\"exec\",\"args\":{\"script\":\"1\"}}"));
    }

    @Test
    public void reloadWithoutArgsReloadsThePage() {
        String id = host.run("{\"player\":\"webview\",\"x\":0,\"y\":0,\"width\":800,\"height\":450,\"targetPluginId\":\"zlzp-web\"}");
        AndroidWebView page = child(host.container("zlzp-web").layer, AndroidWebView.class);
        // reload with no args still reloads exactly once.
        assertEquals("INVOKE_SUCCESS", host.invoke(id, "{\"func\":\"reload\"}"));
        assertEquals(1, shadowOf(child(page, WebView.class)).getReloadInvocations());
    }
}
