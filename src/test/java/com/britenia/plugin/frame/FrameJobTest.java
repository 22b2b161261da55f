/*
 * Loads the "frame" plugin through Host and drives it with JSON invoke calls: setFrame, hideFrame
 * and preloadFrame. It then checks the children of the host-app container's layer, their layout
 * params and the trace lines Host records. call() lets 20 ms pass after each invoke so posted work
 * is done before asserting, and idle() advances the main looper clock so frame durations can
 * expire. tearDown releases every reference, resets the shared drawable cache and destroys the
 * plugin, so no view or cached image carries into the next test.
 */
package com.britenia.plugin.frame;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.britenia.plugin.host.Host;
import com.britenia.plugin.image.ImageJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job "frame" as the host stand-in loads the plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class FrameJobTest {
    /**
     * Data URLs reuse ImageJobTest's images, so every load is local.
     */
    private static final String URL = "data:image/png;base64," + ImageJobTest.PNG;
    private static final String URL2 = "data:image/gif;base64," + ImageJobTest.GIF;

    private Host host;
    private FrameLayout layer;

    @Before
    public void setUp() {
        host = new Host();
        layer = host.container(Host.HOST_APP).layer;
    }

    @After
    public void tearDown() {
        host.releaseRef("");
        // DrawableMemoryCache.I is one shared instance. Resetting it keeps the preload test's
        // cache-hit count starting from empty.
        DrawableMemoryCache.I.reset();
        host.destroyPlugin();
    }

    /**
     * A frame's rectangle is sent as JSON with x, y, width and height. The tests use it both to
     * place a frame and as its key.
     */
    private static String pos(int x, int y, int w, int h) {
        return "{\"x\":" + x + ",\"y\":" + y + ",\"width\":" + w + ",\"height\":" + h + "}";
    }

    /** Invokes, then lets the main looper run what the call posted. */
    private String call(String func, String args) {
        String answer = host.invoke("{\"func\":\"" + func + "\",\"args\":" + args + "}");
        host.waitMs(20);
        return answer;
    }

    private String setFrame(String url, int ms, String pos) {
        return call("setFrame", "{\"url\":\"" + url + "\",\"duration\":" + ms + ",\"position\":" + pos + "}");
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The count is taken while holding the lock on host.lines, and each line containing the text
     * counts once.
     */
    private int count(String line) {
        synchronized (host.lines) {
            return (int) host.lines.stream().filter(l -> l.contains(line)).count();
        }
    }

    @Test
    public void setFrameShowsTheStillAtItsRectangleForItsDurationAndReleaseRefTakesItAway() {
        host.run("{\"player\":\"frame\"}");
        assertEquals("SUCCESS", setFrame(URL, 5000, pos(100, 50, 200, 100)));
        // The trace line marks the image as set on its view. Waiting for it keeps the drawable
        // assert from racing the load.
        assertTrue(host.waitFor("trace FrameImage.setFrameImage", 5000));
        assertEquals(1, layer.getChildCount());
        ImageView view = (ImageView) layer.getChildAt(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        // x and y become the left and top margins, and width and height become the view's size, in
        // pixels at mdpi.
        assertEquals(100, lp.leftMargin);
        assertEquals(50, lp.topMargin);
        assertEquals(200, lp.width);
        assertEquals(100, lp.height);
        assertNotNull(view.getDrawable());
        // A different rectangle adds a second view. After 1.5 s its 1000 ms is over and only it is
        // gone, while the 5000 ms frame stays.
        setFrame(URL, 1000, pos(400, 50, 200, 100));
        assertEquals(2, layer.getChildCount());
        idle(1500);
        assertEquals(1, layer.getChildCount());
        assertSame(view, layer.getChildAt(0));
        // the host thread releases everything while a frame shows
        host.releaseRef("");
        host.waitMs(20);
        assertEquals(0, layer.getChildCount());
    }

    @Test
    public void framesAreKeyedByRectangleAndTheSameUrlOnlyExtendsItsTime() {
        host.run("{\"player\":\"frame\"}");
        String a = pos(0, 0, 200, 100);
        String b = pos(300, 0, 200, 100);
        setFrame(URL, 1000, a);
        setFrame(URL, 5000, b);
        assertEquals(2, layer.getChildCount());
        View atA = layer.getChildAt(0);
        // another url at rectangle a reuses a's view
        setFrame(URL2, 1000, a);
        assertEquals(2, layer.getChildCount());
        assertSame(atA, layer.getChildAt(0));
        call("hideFrame", "{\"position\":" + b + "}");
        assertEquals(1, layer.getChildCount());
        assertSame(atA, layer.getChildAt(0));

        idle(800);
        // The same url at the same rectangle logs skipReset once and only restarts the 1000 ms.
        setFrame(URL2, 1000, a);
        assertEquals(1, count("FrameImage.skipReset"));
        // 720 ms after the restart the frame still shows. Counted from the first URL2 call it
        // would already be gone.
        idle(700);
        assertEquals(1, layer.getChildCount());
        // By 1120 ms after the restart its time is over and the view is removed.
        idle(400);
        assertEquals(0, layer.getChildCount());
    }

    @Test
    public void aPreloadedStillIsUsedOnceForTheSameUrlAndSize() {
        host.run("{\"player\":\"frame\"}");
        // The preload is keyed by url and size, 200 × 100, not by where it will be shown.
        call("preloadFrame", "{\"url\":\"" + URL + "\",\"position\":" + pos(0, 0, 200, 100) + "}");
        assertTrue(host.waitFor("trace FrameImage.preload Success", 5000));
        // same size elsewhere: taken from the preload
        setFrame(URL, 1000, pos(500, 500, 200, 100));
        // The first setFrame of that url and size takes the preloaded image from the app memory
        // cache, even at another position.
        assertEquals(1, count("FrameImage.setFrameImage APP_MEMORY_CACHE"));
        call("hideFrame", "{\"position\":" + pos(500, 500, 200, 100) + "}");
        setFrame(URL, 1000, pos(500, 500, 200, 100));
        // The count stays 1, so a second setFrame does not take it from the preload again.
        assertEquals(1, count("FrameImage.setFrameImage APP_MEMORY_CACHE"));
    }

    @Test
    public void aKnownFuncWithoutArgsShowsNothingAndThrowsNothing() {
        host.run("{\"player\":\"frame\"}");
        // A known func with no args still answers SUCCESS and adds no view.
        assertEquals("SUCCESS", host.invoke("{\"func\":\"setFrame\"}"));
        host.waitMs(20);
        assertEquals(0, layer.getChildCount());
    }
}
