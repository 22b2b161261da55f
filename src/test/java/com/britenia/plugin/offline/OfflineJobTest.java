/*
 * Loads the "offline" plugin through Host, with a local HttpServer that answers every path with
 * the same PNG. setFallbackList stores a playlist. The tests wait until it is written to the
 * cache, then check through FallbackDataHandler what was kept and that its item points at a local
 * file. play shows a PlaylistPlayerView when a list is stored and an OfflineEmptyView when none
 * is. The main looper is stepped by whole seconds to count the heartbeat lines Host records until
 * release stops them.
 */
package com.britenia.plugin.offline;

import android.os.Looper;

import com.britenia.plugin.host.Host;
import com.britenia.plugin.playlist.PlaylistPlayerView;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job "offline" as the host stand-in loads the plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class OfflineJobTest {
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEUlEQVR4XmP4z8AARwgWXg4ArpMP8VO3dk4AAAAASUVORK5CYII=");
    /**
     * The start of the line Host records for a heartbeat invoke sent to plugin zlzp-DeviceInfo.
     */
    private static final String HEARTBEAT = "plugin zlzp-DeviceInfo {\"func\":\"heartbeat\"";
    private Host host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, PNG.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(PNG);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
        server.stop(0);
    }

    /**
     * Counts children of the host-app layer of the given type, so views of other types in the
     * layer are ignored.
     */
    private int views(Class<?> type) {
        int n = 0;
        for (int i = 0; i < host.container(Host.HOST_APP).layer.getChildCount(); i++) {
            if (type.isInstance(host.container(Host.HOST_APP).layer.getChildAt(i))) n++;
        }
        return n;
    }

    private long heartbeats() {
        synchronized (host.lines) {
            return host.lines.stream().filter(l -> l.startsWith(HEARTBEAT)).count();
        }
    }

    @Test
    public void storedFallbackListPlaysFullScreenWithTheHeartbeatAcrossASecondPlayUntilRelease() {
        assertEquals("offline-player-1", host.run("{\"player\":\"offline\"}"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fb.png";
        // The list holds one image and one live item, both at the served url.
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"setFallbackList\",\"args\":{\"fallback\":{\"state\":0,\"playlist\":["
                + "{\"id\":\"fb\",\"type\":\"image\",\"url\":\"" + url + "\",\"duration\":2},{\"id\":\"x\",\"type\":\"live\",\"url\":\"" + url + "\"}]}}}"));
        // Polls up to 200 × 50 ms = 10 s for the list to be written under the key
        // "fallback-list-".
        for (int i = 0; i < 200 && CacheHelper.getCacheString(host.activity, "fallback-list-", null) == null; i++) {
            host.waitMs(50);
        }
        // Only the image item is kept.
        assertEquals(1, FallbackDataHandler.getFallbackList().size());
        // Its url now starts with "file:", so the image was fetched and is played from a local
        // file.
        assertTrue(FallbackDataHandler.getFallbackList().get(0).getUrl().startsWith("file:"));

        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"play\"}"));
        // A second play still leaves one player view.
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"play\"}"));
        host.waitMs(100);
        assertEquals(1, views(PlaylistPlayerView.class));
        // The first heartbeat has been sent by 31 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, heartbeats());
        // The second has been sent by 61 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, heartbeats());

        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"release\"}"));
        host.waitMs(100);
        assertEquals(0, views(PlaylistPlayerView.class));
        // After release, 31 more seconds bring no new heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(2, heartbeats());
    }

    @Test
    public void withNothingStoredPlayShowsTheEmptyViewAndReleaseRemovesIt() {
        host.run("{\"player\":\"offline\"}");
        // With no list stored, play answers INVOKE_ERROR but still shows the empty view.
        assertEquals("INVOKE_ERROR", host.invoke("{\"func\":\"play\"}"));
        host.waitMs(100);
        assertEquals(1, views(OfflineEmptyView.class));
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"release\"}"));
        host.waitMs(100);
        assertEquals(0, views(OfflineEmptyView.class));
    }

    @Test
    public void aFallbackListWithoutArgsIsRefusedAndOneWithoutPlaylistLeavesTheNextStored() {
        host.run("{\"player\":\"offline\"}");
        // No args at all is refused.
        assertEquals("INVOKE_ERROR", host.invoke("{\"func\":\"setFallbackList\"}"));
        // A fallback with no playlist is accepted, yet it does not block the next list from being
        // stored.
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"setFallbackList\",\"args\":{\"fallback\":{\"state\":0}}}"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fb.png";
        host.invoke("{\"func\":\"setFallbackList\",\"args\":{\"fallback\":{\"state\":0,\"playlist\":["
                + "{\"id\":\"fb\",\"type\":\"image\",\"url\":\"" + url + "\",\"duration\":2}]}}}");
        for (int i = 0; i < 200 && CacheHelper.getCacheString(host.activity, "fallback-list-", null) == null; i++) {
            host.waitMs(50);
        }
        // The list that had a playlist is the one stored, with its single image item.
        assertEquals(1, FallbackDataHandler.getFallbackList().size());
    }
}
