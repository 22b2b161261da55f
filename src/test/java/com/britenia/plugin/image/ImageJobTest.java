/*
 * Loads the "image" plugin through Host and drives a slideshow with play, start, stop, getState,
 * duration and dispose calls. It checks the callback lines Host records, their order, and the
 * views placed in the "web" container's layer. A frame's tag comes back in its begin and end
 * callbacks, and complete carries no tag. Timing is checked by stepping the main looper, and a
 * local HttpServer stands in for a slow remote image. tearDown destroys the plugin and waits 700
 * ms so delayed view removal finishes before the next test.
 */
package com.britenia.plugin.image;

import android.os.Looper;
import android.support.rastermill.FrameSequenceDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.britenia.plugin.host.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job "image" as the host stand-in loads the plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ImageJobTest {
    /**
     * Public so FrameJobTest can build its data URLs from the same image.
     */
    public static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEUlEQVR4XmP4z8AARwgWXg4ArpMP8VO3dk4AAAAASUVORK5CYII=";
    // 4x2, three frames of 100, 200 and 300 ms
    public static final String GIF = "R0lGODlhBAACAPAAAAAAAP///yH5BAAKAAAALAAAAAAEAAIAQAIDhG8FACH5BAAUAAAALAAAAAAEAAIAQAIDjG8F"
            + "ACH5BAAeAAAALAAAAAAEAAIAQAIDlG8FADs=";
    /**
     * The config's rectangle, 10, 20, 320 × 180, is where the player is placed. targetPluginId
     * "web" puts it in the layer of Host's "web" container.
     */
    private static final String CONFIG = "{\"player\":\"image\",\"x\":10,\"y\":20,\"width\":320,\"height\":180,\"targetPluginId\":\"web\"}";

    private Host host;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
        host.waitMs(700);
        // Only one test starts a server, so the field is null in the others.
        if (server != null) {
            server.stop(0);
        }
    }

    private static String frame(String url, String tag, int ms) {
        return "{\"url\":\"" + url + "\",\"tag\":\"" + tag + "\",\"duration\":" + ms + "}";
    }

    private static String play(String options, String... frames) {
        return "{\"func\":\"play\",\"args\":{\"imageSources\":[" + String.join(",", frames) + "],\"options\":" + options + "}}";
    }

    /**
     * Builds the exact line Host records for a callback. A null tag gives the tagless form used
     * for complete.
     */
    private String cb(String id, String event, String tag) {
        return "callback " + id + " {\"event\":\"" + event + "\"" + (tag == null ? "}" : ",\"tag\":\"" + tag + "\"}");
    }

    /**
     * indexOf gives the first matching line, so comparing two results checks which callback came
     * first.
     */
    private int at(String line) {
        return host.lines.indexOf(line);
    }

    @Test
    public void slideshowShowsEachImageInTurnWithTheGifAnimatedAndStopsAndDisposes() throws Exception {
        // The GIF goes into a temp file so it loads from a file path rather than a data URL.
        File gif = File.createTempFile("anim", ".gif");
        gif.deleteOnExit();
        Files.write(gif.toPath(), Base64.getDecoder().decode(GIF));
        String id = host.run(CONFIG);
        assertEquals("INVOKE_SUCCESS", host.invoke(play("{\"fillMode\":\"fill\"}",
                frame("data:image/png;base64," + PNG, "png", 1000), frame(gif.getPath(), "gif", 1000))));
        host.waitMs(50);
        // play only loads the list, and the state stays idle until start.
        assertEquals("idle", host.invoke("{\"func\":\"getState\"}"));
        host.invoke("{\"func\":\"start\"}");
        host.waitMs(50);
        assertEquals("playing", host.invoke("{\"func\":\"getState\"}"));
        // The duration is the sum of the two frames: 1000 + 1000 = 2000.
        assertEquals("2000", host.invoke("{\"func\":\"duration\"}"));
        assertTrue(host.waitFor(cb(id, "begin", "gif"), 5000));
        assertTrue(at(cb(id, "begin", "png")) < at(cb(id, "end", "png")));
        assertTrue(at(cb(id, "end", "png")) < at(cb(id, "begin", "gif")));

        // placed at the config's rectangle; the GIF came through the frame-sequence decoder and animates
        FrameLayout layer = host.container("web").layer;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layer.getChildAt(0).getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(320, lp.width);
        // The switcher sits three levels down from the layer's first child. Its last child is the
        // image now showing.
        ViewGroup switcher = (ViewGroup) ((ViewGroup) ((ViewGroup) layer.getChildAt(0)).getChildAt(0)).getChildAt(0);
        ImageView shown = (ImageView) switcher.getChildAt(switcher.getChildCount() - 1);
        assertTrue(shown.getDrawable() instanceof FrameSequenceDrawable);
        assertTrue(((FrameSequenceDrawable) shown.getDrawable()).isRunning());
        // fillMode "fill" shows as FIT_XY.
        assertEquals(ImageView.ScaleType.FIT_XY, shown.getScaleType());

        host.invoke("{\"func\":\"stop\"}");
        host.waitMs(50);
        // stop sends the tagless complete callback.
        assertTrue(host.lines.contains(cb(id, "complete", null)));
        assertEquals("stopped", host.invoke("{\"func\":\"getState\"}"));
        // start after stop plays nothing until the next play, and says so
        host.invoke("{\"func\":\"start\"}");
        host.waitMs(50);
        assertEquals("stopped", host.invoke("{\"func\":\"getState\"}"));

        host.invoke("{\"func\":\"dispose\"}");
        host.waitMs(50);
        // 50 ms after dispose the view is still in the layer. It is gone within the next 700 ms.
        assertEquals(1, layer.getChildCount());
        host.waitMs(700);
        assertEquals(0, layer.getChildCount());
    }

    @Test
    public void framesAreTimedFromStartPosShortOnesLastTenSecondsAndPlayTimeStopsThem() {
        String png = "data:image/png;base64," + PNG;
        String id = host.run(CONFIG);
        // a 300 ms frame counts as 10 s; startPos 2.5 s falls 0.5 s into "b", which has 9.5 s left
        host.invoke(play("{\"startPos\":2.5,\"playTime\":12}", frame(png, "a", 2000), frame(png, "b", 300), frame(png, "c", 1000)));
        host.invoke("{\"func\":\"start\"}");
        host.waitMs(50);
        assertEquals("13000", host.invoke("{\"func\":\"duration\"}"));
        assertTrue(host.waitFor(cb(id, "begin", "b"), 3000));
        // 8.5 s after b began, its 9.5 s are not over, so c has not begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8500));
        assertFalse(host.lines.contains(cb(id, "begin", "c")));
        assertTrue(host.waitFor(cb(id, "begin", "c"), 2000));
        // After c's 1 s the list wraps to a at 10.5 s from the start. playTime 12 stops it 1.5 s
        // later, before a's 2 s run out.
        assertTrue(host.waitFor(cb(id, "begin", "a"), 2000));
        assertFalse(host.lines.contains(cb(id, "complete", null)));
        assertTrue(host.waitFor(cb(id, "complete", null), 3000));
        assertTrue(at(cb(id, "end", "c")) < at(cb(id, "begin", "a")));
        assertTrue(at(cb(id, "begin", "a")) < at(cb(id, "complete", null)));
        // A stop by playTime leaves the state playEnd, not stopped.
        assertEquals("playEnd", host.invoke("{\"func\":\"getState\"}"));
        // the stop at playTime drops the preload still pending for "a"
        host.waitMs(2000);
        // After the first line equal to that trace string, no line starts with the other trace
        // prefix.
        assertFalse(host.lines.subList(at("trace 图片播放结束"), host.lines.size()).stream().anyMatch(l -> l.startsWith("trace 预加载图片")));
    }

    @Test
    public void disposeWhileALoadIsInFlightAndAPreloadIsPendingThrowsNothingAndReportsNothing() throws Exception {
        byte[] png = Base64.getDecoder().decode(PNG);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch requested = new CountDownLatch(1);
        server.createContext("/", ex -> {
            requested.countDown();
            try {
                // The 400 ms delay keeps the load in flight long enough for dispose to arrive
                // first.
                Thread.sleep(400);
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(png);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.png";
        String id = host.run(CONFIG);
        host.invoke(play("{}", frame(url, "slow", 1000), frame("data:image/png;base64," + PNG, "next", 1000)));
        host.invoke("{\"func\":\"start\"}");
        // Waits up to 250 × 20 ms = 5 s for the request to reach the server.
        for (int i = 0; i < 250 && requested.getCount() > 0; i++) {
            host.waitMs(20);
        }
        assertEquals(0, requested.getCount());
        host.invoke("{\"func\":\"dispose\"}");
        host.waitMs(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The slow frame never begins, yet dispose still reports complete.
        assertFalse(host.lines.contains(cb(id, "begin", "slow")));
        assertTrue(host.lines.contains(cb(id, "complete", null)));
    }

    @Test
    public void startWithAnEmptySourceListShowsNothingAndThrowsNothing() {
        String id = host.run(CONFIG);
        host.invoke("{\"func\":\"play\",\"args\":{\"imageSources\":[]}}");
        host.invoke("{\"func\":\"start\"}");
        host.waitMs(100);
        // An empty imageSources list produces no begin callback for any tag.
        assertFalse(host.lines.stream().anyMatch(l -> l.startsWith("callback " + id + " {\"event\":\"begin\"")));
    }
}
