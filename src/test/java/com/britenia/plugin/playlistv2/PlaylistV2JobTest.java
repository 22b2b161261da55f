/*
 * Tests the "playlistv2" player, which lays out item layers and plays items one after another. It
 * also falls back to a stored offline list when it is given an empty one. Time moves only through
 * advance(), which idles the main looper in 10 ms steps, so timers fire in order and assertions
 * see exact points in the schedule. A local HttpServer serves one PNG for preload. The fallback
 * test instead writes media into MediaCacheHelper's cache directly and stores the list through
 * FallbackDataHandler. The shown item is reached through the layer's PlayerSwitcher, whose current
 * view is a PlayerView.
 */
package com.britenia.plugin.playlistv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.host.Host;
import com.britenia.plugin.offline.FallbackDataHandler;
import com.britenia.plugin.playlistv2.view.PlayerView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs under Robolectric on a 1920x1080 landscape screen at mdpi, so dp and px sizes match.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlaylistV2JobTest {
    /**
     * Decoded with android.util.Base64, which Robolectric provides, and used both as a server body
     * and as a cached file.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mM4oaEBRwzEcQDRQxGBoNNuZAAAAABJRU5ErkJggg==", Base64.DEFAULT);
    private static final String CONFIG = "{\"player\":\"playlistv2\",\"x\":0,\"y\":0,\"width\":1280,\"height\":720}";
    /**
     * An empty contentList, which the second test uses to start the fallback path.
     */
    private static final String PLAY_EMPTY = "{\"func\":\"play\",\"args\":{\"contentList\":[]}}";
    private Host host;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
        // Only the first test starts a server, so it is null in the others.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Lets ms pass on the main looper in frame-sized steps, so frames and posted work run in time order. */
    private static void advance(long ms) {
        // ms rounds up to a multiple of 10. No sleep happens between steps, unlike the real-time
        // waits done through host.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void playsItemsInOrderFromTheFirstWithLayersStackedByZ() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /a.png is mapped; the other items use no network.
        server.createContext("/a.png", ex -> {
            ex.sendResponseHeaders(200, PNG.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(PNG);
            }
        });
        server.start();
        String png = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
        String image = "{\"type\":\"image\",\"content\":\"" + png + "\",\"style\":{\"x\":0,\"y\":0,\"w\":100,\"h\":100,\"z\":0}}";
        // The text layer comes first in the list but has the higher z; its "%" must not break logging.
        String a = "{\"id\":\"A\",\"duration\":1,\"layout\":[{\"type\":\"text\",\"content\":\"100% A\",\"style\":{\"x\":0,\"y\":80,\"w\":100,\"h\":20,\"z\":1}}," + image + "]}";
        // B and C have no style, so they show with the layout defaults.
        String b = "{\"id\":\"B\",\"duration\":1,\"layout\":[{\"type\":\"marqueeText\",\"content\":\"B\"}]}";
        String c = "{\"id\":\"C\",\"duration\":1,\"layout\":[{\"type\":\"text\",\"content\":\"C\"}]}";

        String id = host.run(CONFIG);
        // preload caches A's image and reports preload-finished without showing anything.
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"preload\",\"args\":{\"contentList\":[" + a + "]}}"));
        assertTrue(host.waitFor("callback " + id + " {\"event\":\"preload-finished\"}", 8000));
        assertTrue(MediaCacheHelper.cachePath(png).exists());

        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"play\",\"args\":{\"startIndex\":0,\"contentList\":[" + a + "," + b + "," + c + "]}}"));
        advance(50);
        FrameLayout layer = host.container(Host.HOST_APP).layer;
        // The layer's first child is the PlayerSwitcher, and its current view is the PlayerView of
        // the item on screen.
        PlayerView shown = (PlayerView) ((PlayerSwitcher) layer.getChildAt(0)).getCurrentView();
        assertEquals("A", shown.getCurrent().getId());
        // Children are ordered by z, so the image (z 0) comes first and the text (z 1) is drawn on
        // top, whatever the list order.
        assertEquals(2, shown.getChildCount());
        assertTrue(shown.getChildAt(0) instanceof ImageView);
        assertEquals("100% A", ((TextView) shown.getChildAt(1)).getText().toString());

        // Each item ends after its duration plus one second.
        advance(4200);
        List<String> events = new ArrayList<>();
        synchronized (host.lines) {
            for (String l : host.lines) {
                if (l.startsWith("callback " + id + " {\"event\":\"item")) {
                    // The JSON begins at the first brace, after the "callback <id> " prefix. It
                    // holds the event, the index and the id.
                    JSONObject e = new JSONObject(l.substring(l.indexOf('{')));
                    events.add(e.getString("event") + " " + e.getInt("index") + " " + e.getString("id"));
                }
            }
        }
        assertEquals(List.of("item-start 0 A", "item-end 0 A", "item-start 1 B", "item-end 1 B", "item-start 2 C"), events);

        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"release\"}"));
        advance(50);
        assertEquals(0, layer.getChildCount());
        // A later play starts again and brings the player back.
        host.invoke("{\"func\":\"play\",\"args\":{\"contentList\":[" + c + "]}}");
        advance(50);
        assertEquals(1, layer.getChildCount());
        assertTrue(host.lines.contains("callback " + id + " {\"event\":\"item-start\",\"index\":0,\"id\":\"C\"}"));
    }

    @Test
    public void emptyListPlaysTheStoredFallbackAndReleaseEndsItsRetry() throws Exception {
        String id = host.run(CONFIG);
        FrameLayout layer = host.container(Host.HOST_APP).layer;
        host.invoke(PLAY_EMPTY);
        // Release comes right after the empty play, before any posted work runs.
        host.invoke("{\"func\":\"release\"}");
        advance(50);
        assertEquals(0, layer.getChildCount());

        // The offline type stores a fallback list whose media is cached.
        String url = "http://127.0.0.1:9/fb.png";
        Files.createDirectories(MediaCacheHelper.cachePath(url).toFile().getParentFile().toPath());
        Files.write(MediaCacheHelper.cachePath(url).toFile().toPath(), PNG);
        FallbackDataHandler.updateFallbackConfig(new JSONObject("{\"state\":0,\"playlist\":[{\"id\":\"fb1\",\"type\":\"image\",\"url\":\"" + url + "\",\"duration\":5}]}"));
        // The fallback list appears some time after the update, so this polls every 20 ms for at
        // most 5 s.
        for (int i = 0; i < 250 && FallbackDataHandler.getFallbackList() == null; i++) {
            host.waitMs(20);
        }
        assertNotNull(FallbackDataHandler.getFallbackList());

        // The released player's 3 s retry must not bring the fallback up.
        advance(4000);
        assertEquals(0, layer.getChildCount());

        // A later empty list plays the fallback, without events.
        host.invoke(PLAY_EMPTY);
        advance(50);
        // After a fresh empty play, a player exists again and shows the fallback item fb1.
        assertEquals(1, layer.getChildCount());
        PlayerView shown = (PlayerView) ((PlayerSwitcher) layer.getChildAt(0)).getCurrentView();
        assertEquals("fb1", shown.getCurrent().getId());
        synchronized (host.lines) {
            for (String l : host.lines) {
                // The fallback plays without item-start or item-end callbacks.
                assertFalse(l, l.startsWith("callback " + id + " {\"event\":\"item"));
            }
        }
    }

    @Test
    public void playWithoutArgsPlaysAnEmptyList() {
        host.run(CONFIG);
        // play without args is accepted as an empty list; the advance lets its posted work run
        // without a crash.
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"play\"}"));
        advance(50);
    }
}
