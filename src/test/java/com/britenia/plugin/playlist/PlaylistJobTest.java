/*
 * Tests the "playlist" player against a local HttpServer on a free port. The server returns PNG
 * bytes for any path ending in .png and a 404 for everything else. Tests build play commands from
 * content items, let time pass with pump or waitMs, and compare this instance's callback payloads
 * in arrival order. MediaCacheHelper.cachePath shows where media end up after preload. One test
 * writes document JSON into that cache in advance, so no download is needed.
 */
package com.britenia.plugin.playlist;

import android.os.Looper;

import com.britenia.plugin.cache.MediaCacheHelper;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job "playlist" as the host stand-in loads the plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlaylistJobTest {
    /**
     * These bytes are served for every .png request and also written straight into the cache as a
     * document page.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEUlEQVR4XmP4z8AARwgWXg4ArpMP8VO3dk4AAAAASUVORK5CYII=");
    private Host host;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 lets the OS pick a free port; base is then built from the bound port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().endsWith(".png");
            // A length of -1 tells HttpServer there is no body, so a 404 carries no bytes.
            ex.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
            // The body stream is closed on both branches, which completes the exchange.
            try (OutputStream out = ex.getResponseBody()) {
                if (found) out.write(PNG);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
        server.stop(0);
    }

    /**
     * Every item lasts 1 s with fillMode fill. Id, type and url are inserted unescaped.
     */
    static String item(String id, String type, String url) {
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"url\":\"" + url + "\",\"duration\":1,\"fillMode\":\"fill\"}";
    }

    /**
     * repeat is 0. With no items this yields an empty contentList, which the player reports as
     * list-error.
     */
    private static String play(boolean preload, String... items) {
        return "{\"func\":\"play\",\"args\":{\"repeat\":0,\"preload\":" + preload + ",\"contentList\":[" + String.join(",", items) + "]}}";
    }

    /** Lets ms of main-looper time pass quickly. */
    private static void pump(long ms) {
        // Advances the main looper in 100 ms steps, so ms rounds up to a multiple of 100 (for
        // example 8000 gives 80 steps). The 2 ms sleep lets work on other threads progress between
        // steps.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Keeps only this instance's lines, with the "callback <id> " prefix stripped, leaving the
     * JSON payloads in order.
     */
    private List<String> events(String id) {
        List<String> out = new ArrayList<>();
        synchronized (host.lines) {
            for (String l : host.lines) {
                if (l.startsWith("callback " + id + " ")) out.add(l.substring(("callback " + id + " ").length()));
            }
        }
        return out;
    }

    private static String ev(String event, String id) {
        // args is always present. A null id gives an empty object, as list-end and list-error
        // carry it.
        return "{\"event\":\"" + event + "\",\"args\":{" + (id == null ? "" : "\"id\":\"" + id + "\"") + "}}";
    }

    @Test
    public void preloadsThenPlaysEachGroupWithItsPlayerAndAnImageGroupAfterAnUnsupportedOne() {
        String id = host.run("{\"player\":\"playlist\",\"x\":0,\"y\":0,\"width\":640,\"height\":360}");
        assertTrue(id.startsWith("playlist"));
        // With preload true, both images are downloaded before the first item starts. The "adpos"
        // item is not supported, adds no events of its own, and only delays b.
        assertEquals("INVOKE_SUCCESS", host.invoke(play(true, item("a", "image", base + "a.png"),
                item("ad", "adpos", base + "ad"), item("b", "image", base + "b.png"))));
        assertTrue(host.waitFor("callback " + id + " " + ev("item-start", "a"), 8000));
        assertTrue(MediaCacheHelper.cachePath(base + "a.png").exists());
        assertTrue(MediaCacheHelper.cachePath(base + "b.png").exists());
        // image 1 s, the "not supported" notice 5 s, image 1 s
        pump(8000);
        // a (1 s), the unsupported notice (5 s) and b (1 s) fit within the 8000 ms pumped.
        assertEquals(Arrays.asList(ev("item-start", "a"), ev("item-end", "a"), ev("item-start", "b"), ev("item-end", "b"),
                ev("list-end", null)), events(id));

        // An empty list adds list-error as the sixth event but leaves the player view in place
        // until release removes it.
        host.invoke(play(false));
        host.waitMs(100);
        assertEquals(ev("list-error", null), events(id).get(5));
        assertEquals(1, host.container(Host.HOST_APP).layer.getChildCount());
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"release\"}"));
        host.waitMs(100);
        assertEquals(0, host.container(Host.HOST_APP).layer.getChildCount());
    }

    @Test
    public void releaseBeforeTheRetryOfAFailedImageLeavesTheRetryHarmless() {
        String id = host.run("{\"player\":\"playlist\",\"x\":0,\"y\":0,\"width\":640,\"height\":360}");
        // gone.jpg does not end in .png, so the server answers 404 and the image fails to load.
        host.invoke(play(false, item("gone", "image", base + "gone.jpg"), item("b", "image", base + "b.png")));
        assertTrue(host.waitFor("callback " + id + " {\"event\":\"item-error\",\"args\":{\"id\":\"gone\",\"message\":\"load failed.\"}}", 8000));
        host.invoke("{\"func\":\"release\"}");
        // This exercises the retry of the failed image after release.
        pump(3000); // the retry posted 2 s after the failure runs here
        // Only the two events logged up to the failure remain; the retry added nothing after
        // release.
        assertEquals(2, events(id).size());
    }

    @Test
    public void aDocumentPageThatFailsToLoadEndsItsDocumentOnceAndTheNextDocumentPlaysOut() throws Exception {
        // Each document's cached JSON names one page. d1's page, missing.png, is never written,
        // while d2's page is written below.
        for (String[] doc : new String[][]{{"d1", "missing.png"}, {"d2", "p.png"}}) {
            File info = MediaCacheHelper.cachePath(base + doc[0] + ".json").toFile();
            info.getParentFile().mkdirs();
            Files.write(info.toPath(), ("{\"pages\":[{\"name\":\"" + doc[1] + "\",\"index\":0}]}").getBytes(StandardCharsets.UTF_8));
        }
        // d2's page file is put at its JSON cache path plus "_p.png", which lets d2 play while
        // d1's page fails.
        Files.write(new File(MediaCacheHelper.cachePath(base + "d2.json").toFile() + "_p.png").toPath(), PNG);
        String id = host.run("{\"player\":\"playlist\",\"x\":0,\"y\":0,\"width\":640,\"height\":360}");
        host.invoke(play(false, item("d1", "pdf", base + "d1.json"), item("d2", "pdf", base + "d2.json"), item("c", "image", base + "c.png")));
        // Real time is used here rather than pump.
        host.waitMs(8000);
        // d1 ends once despite its failed page, and d2 and c still play in order.
        assertEquals(Arrays.asList(ev("item-start", "d1"), ev("item-end", "d1"), ev("item-start", "d2"), ev("item-end", "d2"),
                ev("item-start", "c"), ev("item-end", "c"), ev("list-end", null)), events(id));
    }

    @Test
    public void aPlayWithoutAContentListEndsInAListError() {
        String id = host.run("{\"player\":\"playlist\",\"x\":0,\"y\":0,\"width\":640,\"height\":360}");
        // args without contentList is accepted and reported as list-error, whereas play with no
        // args at all is refused.
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"play\",\"args\":{\"repeat\":0}}"));
        host.waitMs(100);
        assertEquals(Arrays.asList(ev("list-error", null)), events(id));
        assertEquals("INVOKE_ERROR", host.invoke("{\"func\":\"play\"}"));
    }
}
