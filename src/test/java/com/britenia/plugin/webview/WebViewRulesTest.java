/*
 * Each test builds a fresh Host whose 1920x1080 window holds a "zlzp-web" container, starts the
 * job through run and loadWebUrl, and takes the newest view of that container's layer as the page.
 * setUp clears DeviceInfo's cached screenRect before the Host is made, and tearDown destroys the
 * plugin on the host thread. Checks read the page's layout params, the Robolectric shadow of its
 * inner WebView, the navigator's translation after stepping the main clock, and the "callback <id>
 * <data>" lines the Host records from the job.
 */
package com.britenia.plugin.webview;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.britenia.plugin.host.Host;
import com.britenia.plugin.player.R;
import com.britenia.sunday.plugin.base.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.britenia.plugin.webview.WebViewJobTest.child;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the job "webview" rests on: screenRect scaling, the navigator's buttons and auto-hide, page reports. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class WebViewRulesTest {
    /**
     * Made anew in setUp for every test, so no page, container or printed line carries over
     * between tests.
     */
    private Host host;

    @Before
    public void setUp() {
        // DeviceInfo keeps the first screen size it sees for the whole process
        ReflectionHelpers.setStaticField(DeviceInfo.class, "screenRect", null);
        host = new Host();
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
    }

    /**
     * Host.run makes the "zlzp-web" container from targetPluginId before runInstance. The page is
     * read as the layer's last child because HostContainer inserts a view after every child whose
     * z is not above its own.
     */
    private AndroidWebView open(String config, String loadArgs) {
        String id = host.run("{\"player\":\"webview\",\"targetPluginId\":\"zlzp-web\"," + config + "}");
        host.invoke(id, "{\"func\":\"loadWebUrl\",\"args\":{\"url\":\"data:text/html,x\"," + loadArgs + "}}");
        FrameLayout layer = host.container("zlzp-web").layer;
        return (AndroidWebView) layer.getChildAt(layer.getChildCount() - 1);
    }

    /**
     * Gives "left,top widthxheight" from the margins and size that HostContainer set from the
     * page's Rect, e.g. "50,50 500x250".
     */
    private static String place(AndroidWebView page) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) page.getLayoutParams();
        return lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height;
    }

    /** Lets ms pass on the main clock, a frame at a time (an animation jumped over in one step stays at its start). */
    private static void idle(long ms) {
        // Steps of 15 ms with the last one cut short: 1000 ms runs as 66 steps of 15 and one of
        // 10.
        for (long t = 0; t < ms; t += 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(15, ms - t)));
        }
    }

    /**
     * Every figure is scaled by min(0.5, 1) = 0.5, position included: x and y 100 become 50, width
     * 1000 becomes 500 and height 500 becomes 250.
     */
    @Test
    public void screenRectScalesThePositionByTheSmallerRatioOfThe1920x1080Screen() {
        // 1920/3840 = 0.5 against 1080/1080 = 1
        assertEquals("50,50 500x250", place(open("\"x\":100,\"y\":100,\"width\":1000,\"height\":500,\"screenRect\":{\"width\":3840,\"height\":1080}", "")));
    }

    @Test
    public void navigatorButtonsGoBackAndForwardOnlyWithHistoryRefreshAndCloseWithAReport() {
        AndroidWebView page = open("\"x\":0,\"y\":0,\"width\":960,\"height\":540", "\"navigator\":1");
        NavigatorView bar = child(page, NavigatorView.class);
        ShadowWebView web = shadowOf(child(page, WebView.class));
        // With no history the back button must not reach the WebView at all, so its goBack count
        // stays 0.
        bar.findViewById(R.id.nv_go_back).performClick();
        assertEquals("no page to go back to", 0, web.getGoBackInvocations());

        // Two entries make back possible. The expected single goForward rests on the back click
        // having left an entry ahead.
        web.pushEntryToHistory("data:text/html,a");
        web.pushEntryToHistory("data:text/html,b");
        bar.findViewById(R.id.nv_go_back).performClick();
        bar.findViewById(R.id.nv_go_ahead).performClick();
        bar.findViewById(R.id.nv_refresh).performClick();
        assertEquals("1 1 1", web.getGoBackInvocations() + " " + web.getGoForwardInvocations() + " " + web.getReloadInvocations());

        // Read before the close, because the lines and the later invoke are matched against this
        // id after the page is gone.
        String id = page.getWebViewId();
        bar.findViewById(R.id.nv_close).performClick();
        assertTrue(host.lines.contains("callback " + id + " {\"event\":\"closed\"}"));
        assertEquals(0, host.container("zlzp-web").layer.getChildCount());
        // "NULL" is the answer expected from invoke for an id the host no longer knows.
        assertEquals("the host's id is gone too", "NULL", host.invoke(id, "{\"func\":\"reload\",\"args\":{}}"));
    }

    @Test
    public void actionsSlideOutAfterAutoHideTimeButNotBefore5sAndNeverWith0() {
        // autoHideTime 2 is below the 5 s floor, so the bar must still show at 4.9 s and be hidden
        // by 5.4 s after the switcher click.
        AndroidWebView page = open("\"x\":0,\"y\":0,\"width\":960,\"height\":540", "\"navigator\":1,\"autoHideTime\":2");
        NavigatorView bar = child(page, NavigatorView.class);
        idle(1000);
        float hidden = bar.getTranslationX();
        // Exact float match (delta 0): the slid-out offset equals the back button's measured
        // width.
        assertEquals("hidden by goBack's width", bar.findViewById(R.id.nv_go_back).getWidth(), hidden, 0);

        bar.findViewById(R.id.nv_switcher).performClick();
        idle(4900);
        assertEquals(0, bar.getTranslationX(), 0);
        // 4900 + 500 = 5400 ms since the click, past the 5 s floor.
        idle(500);
        assertEquals(hidden, bar.getTranslationX(), 0);

        // With 0 the actions never hide, so even 20 s after showing them the offset stays 0.
        page.setAutoHideTime(0);
        bar.findViewById(R.id.nv_switcher).performClick();
        idle(20000);
        assertEquals(0, bar.getTranslationX(), 0);
    }

    @Test
    public void aPageThatFailedIsReportedAsErrorNotAsLoaded() {
        AndroidWebView page = open("\"x\":0,\"y\":0,\"width\":960,\"height\":540", "");
        WebView view = child(page, WebView.class);
        // The client the page installed on its WebView, called by hand to replay a failed load of
        // a.test followed by a good load of b.test.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "http://a.test/", null);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://a.test/");
        // onPageFinished still arrives for the failed page. The job must report it as page-error
        // and not also as page-loaded.
        client.onPageFinished(view, "http://a.test/");
        client.onPageStarted(view, "http://b.test/", null);
        client.onPageFinished(view, "http://b.test/");
        String id = page.getWebViewId();
        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP. The expected text holds slashes escaped as
        // \/.
        assertTrue(host.lines.contains("callback " + id + " {\"event\":\"page-error\",\"url\":\"http:\\/\\/a.test\\/\",\"code\":-2,\"error\":\"net::ERR_NAME_NOT_RESOLVED\"}"));
        assertFalse(host.lines.contains("callback " + id + " {\"event\":\"page-loaded\",\"url\":\"http:\\/\\/a.test\\/\"}"));
        // The error from a.test must not stick: the next page that finishes cleanly is still
        // reported as loaded.
        assertTrue(host.lines.contains("callback " + id + " {\"event\":\"page-loaded\",\"url\":\"http:\\/\\/b.test\\/\"}"));
    }
}
