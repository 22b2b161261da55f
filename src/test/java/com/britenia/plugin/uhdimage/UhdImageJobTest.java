package com.britenia.plugin.uhdimage;

import android.os.Looper;
import android.view.View;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job "uhdimage" through MyPlugin as the host stand-in loads it, with its media on a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class UhdImageJobTest {
    private Host host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        BufferedImage still = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(still, "png", png);
        byte[] body = png.toByteArray();
        // Every path gets the still: there is no video decoder here, so an item's one-frame video
        // fails to decode whatever it holds and the still is shown instead.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
        server.stop(0);
    }

    private String item(String id, String type, int seconds) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id;
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"duration\":" + seconds
                + ",\"url\":\"" + base + ".png\",\"videoUrl\":\"" + base + ".mp4\"}";
    }

    private static String play(String... items) {
        return "{\"func\":\"play\",\"args\":{\"playlist\":[" + String.join(",", items) + "]}}";
    }

    private boolean printed(String text) {
        synchronized (host.lines) {
            return host.lines.stream().anyMatch(l -> l.contains(text));
        }
    }

    private FrameLayout layer() {
        return host.container(Host.HOST_APP).layer;
    }

    @Test
    public void showsEachStillForItsSecondsAndReportsItemsInOrder() {
        String id = host.run("{\"player\":\"uhdimage\"}");
        assertEquals("SUCCESS", host.invoke(play(item("a", "image", 1), item("b", "image", 2),
                item("c", "image", 1).replaceAll(",\"videoUrl\":\"[^\"]*\"", ""))));
        String cb = "callback " + id + " {\"event\":";
        assertTrue(host.waitFor(cb + "\"item-start\",\"id\":\"a\"}", 8000));

        // "a" lasts 1 s of the main clock (the playlist holds ms), not 1 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(printed("item-end"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(printed(cb + "\"item-end\",\"id\":\"a\"}"));
        assertTrue(printed(cb + "\"item-start\",\"id\":\"b\"}"));

        // the one-frame video cannot be decoded here, so "b" shows through Glide over the surface
        UHDVideoView view = (UHDVideoView) layer().getChildAt(0);
        ImageView still = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView) {
                still = (ImageView) view.getChildAt(i);
            }
        }
        assertNotNull(still);
        for (int i = 0; i < 250 && (still.getDrawable() == null || still.getVisibility() != View.VISIBLE); i++) {
            host.waitMs(20);
        }
        assertNotNull(still.getDrawable());
        assertEquals(View.VISIBLE, still.getVisibility());

        // "c" has a url and no videoUrl: it is found in the cache by its url and shown in turn
        assertTrue(host.waitFor(cb + "\"item-start\",\"id\":\"c\"}", 8000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(printed(cb + "\"item-end\",\"id\":\"c\"}"));

        assertEquals("SUCCESS", host.invoke("{\"func\":\"close\"}"));
        host.waitMs(20);
        assertEquals(0, layer().getChildCount());
    }

    @Test
    public void picksTheDecoderViewForStillsAndTheExoViewWhenTheListHoldsVideo() {
        host.run("{\"player\":\"uhdimage\"}");
        // an empty playlist is no playlist: nothing is made, the answer is still SUCCESS
        assertEquals("SUCCESS", host.invoke(play()));
        host.waitMs(20);
        assertEquals(0, layer().getChildCount());

        host.invoke(play(item("a", "image", 5)));
        host.waitMs(20);
        assertTrue(layer().getChildAt(0) instanceof UHDVideoView);
        host.invoke("{\"func\":\"close\"}");
        host.waitMs(20);
        assertEquals(0, layer().getChildCount());

        host.invoke(play(item("a", "image", 5), item("v", "video", 5)));
        host.waitMs(20);
        assertTrue(layer().getChildAt(0) instanceof UHDVideoViewV3);
    }

    @Test
    public void aSecondPlayReplacesTheRunningPlayer() {
        host.run("{\"player\":\"uhdimage\"}");
        host.invoke(play(item("a", "image", 5)));
        host.waitMs(20);
        host.invoke(play(item("b", "image", 5)));
        host.waitMs(20);
        assertEquals(1, layer().getChildCount());
    }

    /** A still's one-frame clip ends before its seconds; the still's timer must not cut the next video short. */
    @Test
    public void aVideoAfterAStillPlaysItsWholeLength() throws Exception {
        for (String clip : new String[]{"uhd1", "plv2_b"}) {
            byte[] body = Files.readAllBytes(Paths.get("examples/media", clip + ".mp4"));
            server.createContext("/" + clip, ex -> {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
        }
        String id = host.run("{\"player\":\"uhdimage\"}");
        host.invoke(play(item("uhd1", "image", 3), item("plv2_b", "video", 6)));
        String end = "callback " + id + " {\"event\":\"item-end\",\"id\":";
        assertTrue(host.waitFor(end + "\"uhd1\"}", 8000));
        assertFalse(host.waitFor(end + "\"plv2_b\"}", 3000));
    }
}
