/*
 * Drives the sync-player job through Host against a local HTTP server that answers every path with
 * the same small PNG, delaying paths under /slow/ by one second. Each test starts the player with
 * run, sends commands with invoke and checks the callback lines the host records. The tests cover
 * slave handoff, seeking during a download, miniapp item ids and replacing a running player. A
 * slave reached through the static SyncSlave.syncSlaveRef is closed in tearDown before the plugin
 * is destroyed and the server is stopped.
 */
package com.britenia.plugin.wall;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.host.Host;
import com.britenia.plugin.host.HostNsd;
import com.britenia.plugin.wall.sync.ClientPlayer;
import com.britenia.plugin.wall.sync.SyncSlave;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job "sync-player": a master run through MyPlugin as the host loads it, with a slave in the same run. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = HostNsd.class)
public class SyncPlayerJobTest {
    private Host host;
    private HttpServer server;
    /**
     * JUnit builds a new instance per test, so each test's playlist and slave share a group id
     * that no other test uses.
     */
    private final String group = "test-" + UUID.randomUUID();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 ARGB bitmap compressed to PNG at quality 100 becomes the body of every response,
        // so image items receive a real image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, which playlist() reads back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Requests under /slow/ sleep one second before answering, so a download is still
            // running when the test acts; an interrupt only ends the delay early.
            if (ex.getRequestURI().getPath().startsWith("/slow/")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
            }
            // Headers with the exact length must be sent before the body stream is opened and
            // written.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // The reference is static, so a slave obtained in one test would outlive it unless it is
        // closed here.
        if (SyncSlave.syncSlaveRef.get() != null) {
            SyncSlave.syncSlaveRef.get().close();
        }
        host.destroyPlugin();
        server.stop(0);
    }

    private String playlist(boolean lead) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        return "{\"func\":\"play\",\"args\":{\"lead\":" + lead + ",\"groupId\":\"" + group + "\",\"playlist\":["
                + "{\"id\":\"a\",\"url\":\"" + base + "/a.png\",\"type\":\"image\",\"duration\":1},"
                + "{\"id\":\"b\",\"url\":\"" + base + "/b.png\",\"type\":\"image\",\"duration\":1}]}}";
    }

    /**
     * Keeps only the SyncPlayContainer children of the HOST_APP layer, which are the wall players
     * on screen.
     */
    private List<View> wallViews() {
        List<View> views = new CopyOnWriteArrayList<>();
        ViewGroup layer = host.container(Host.HOST_APP).layer;
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof SyncPlayContainer) {
                views.add(layer.getChildAt(i));
            }
        }
        return views;
    }

    @Test
    public void masterOpensEachItemOnTheSlaveWaitsForItAndMovesOn() {
        String id = host.run("{\"player\":\"sync-player\"}");
        assertEquals("SUCCESS", host.invoke(playlist(true)));
        assertTrue(host.waitFor("callback " + id + " {\"event\":\"ready\",\"id\":\"a\"}", 8000));

        // The slave finds the master over NSD and is opened on the running item; it answers ready.
        List<String> slaveCalls = new CopyOnWriteArrayList<>();
        // The fake player logs open, play, pause and stop in order, and reports ready from inside
        // open, so the master sees the slave ready as soon as it opens an item.
        SyncSlave.obtain(host.activity, new ClientPlayer() {
            @Override public int currentPos() { return 0; }
            @Override public void seekTo(int pos) { }
            @Override public void open(int index) {
                slaveCalls.add("open " + index);
                SyncSlave.syncSlaveRef.get().onPlayerReady();
            }
            @Override public int isReady() { return 1; }
            @Override public void play() { slaveCalls.add("play"); }
            @Override public void pause() { slaveCalls.add("pause"); }
            @Override public void stop() { slaveCalls.add("stop"); }
            @Override public void hostPos(int pos, long timestamp) { }
            @Override public void debugEnabled(boolean enabled) { }
        }, group);
        // Polls in 50 ms steps for up to 8 s until the slave has been opened on index 1 and a play
        // has arrived after that open.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end
                && !(slaveCalls.contains("open 1") && slaveCalls.lastIndexOf("play") > slaveCalls.indexOf("open 1"))) {
            host.waitMs(50);
        }
        // At the item's end the master stops the slave, opens the next item there and plays it once the slave is ready.
        int stop = slaveCalls.indexOf("stop");
        // A stop must be logged, and "open 1" must come after it.
        assertTrue(slaveCalls.toString(), stop >= 0 && slaveCalls.subList(stop, slaveCalls.size()).contains("open 1"));
        assertTrue(slaveCalls.toString(), slaveCalls.lastIndexOf("play") > slaveCalls.indexOf("open 1"));
        // Only 100 ms is allowed because the loop above has already waited for the handoff to item
        // b.
        assertTrue(host.waitFor("callback " + id + " {\"event\":\"playEnd\",\"id\":\"a\"}", 100));
        assertTrue(host.waitFor("callback " + id + " {\"event\":\"ready\",\"id\":\"b\"}", 100));
    }

    @Test
    public void seekIndexWhileTheFilesDownloadPlaysThatItemOnceDownloaded() {
        String id = host.run("{\"player\":\"sync-player\"}");
        // Item a comes from /slow/, so seekIndex 1 arrives while a is still downloading, and b
        // must still become ready.
        assertEquals("SUCCESS", host.invoke(playlist(true).replace("/a.png", "/slow/a.png")));
        assertEquals("SUCCESS", host.invoke("{\"func\":\"seekIndex\",\"args\":{\"index\":1}}"));
        assertTrue(host.waitFor("callback " + id + " {\"event\":\"ready\",\"id\":\"b\"}", 8000));
    }

    @Test
    public void aWebItemFollowedByAnotherIsStoppedUnderItsOwnId() {
        host.run("{\"player\":\"sync-player\"}");
        // Miniapp items carry no url, and their callbacks are addressed by item id (w1, w2) rather
        // than by the run id.
        host.invoke("{\"func\":\"play\",\"args\":{\"lead\":true,\"groupId\":\"" + group + "\",\"playlist\":["
                + "{\"id\":\"w1\",\"type\":\"miniapp\",\"duration\":1},{\"id\":\"w2\",\"type\":\"miniapp\",\"duration\":1}]}}");
        assertTrue(host.waitFor("callback w2 {\"event\":\"start-item\",\"id\":\"w2\"}", 8000));
        assertTrue(host.lines.contains("callback w1 {\"event\":\"stop-item\",\"id\":\"w1\"}"));
    }

    @Test
    public void playAgainClosesTheRunningPlayer() {
        host.run("{\"player\":\"sync-player\"}");
        host.invoke(playlist(true));
        host.waitMs(200);
        host.invoke(playlist(false));
        host.waitMs(200);
        // Running the main looper's pending tasks lets the first player's removal finish before
        // the views are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, wallViews().size());
    }
}
