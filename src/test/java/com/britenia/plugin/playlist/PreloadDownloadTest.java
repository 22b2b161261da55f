/*
 * Checks that one download batch gives each of three URLs its own kind of job. A local HTTP server
 * serves an HLS playlist with two segments, a JSON page index with two pages, and a plain file.
 * All three go to DownloadCenter as one list, and the test waits on a latch until each item's
 * listener reports. It then checks that every item finished without error. Last it checks the
 * bytes on disk: the joined segments, the index with its page files beside it, and the plain copy.
 */
package com.britenia.plugin.playlist;

import com.britenia.libs.downloader.DownloadCenter;
import com.britenia.libs.downloader.DownloadError;
import com.britenia.libs.downloader.DownloadItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The download service under the preload: DownloadCenter picks the job by the URL's path. */
@RunWith(RobolectricTestRunner.class)
public class PreloadDownloadTest {
    private HttpServer server;

    @After
    public void tearDown() {
        // Stops the server at once, without waiting for open exchanges, so its port and threads do
        // not outlive the test.
        server.stop(0);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void hlsIndexDocumentIndexAndPlainFileEachGetTheirJob() throws Exception {
        Map<String, String> files = new HashMap<>();
        // Port 0 lets the system pick a free port, and the base URL reads it back after binding.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        files.put("/hls/index.m3u8", "#EXTM3U\n#EXTINF:1.0,\ns0.ts\n#EXTINF:1.0,\ns1.ts\n#EXT-X-ENDLIST\n");
        files.put("/hls/s0.ts", "seg0|");
        files.put("/hls/s1.ts", "seg1");
        // Each page is saved next to the index as the item's dest plus "_" plus the page name, as
        // in f1_p1.png.
        files.put("/doc/info.json", "{\"pages\":[{\"name\":\"p1.png\",\"index\":0},{\"name\":\"p2.png\",\"index\":1}]}");
        files.put("/doc/p1.png", "page1");
        files.put("/doc/p2.png", "page2");
        // The name holds ".json" but ends in ".mp4", and the test expects a byte-for-byte copy.
        files.put("/a.json.mp4", "plain");
        server.createContext("/", ex -> {
            // Any path not in the map gets an empty body.
            byte[] body = files.getOrDefault(ex.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            // An empty body becomes a 404, where a length of -1 sends no body; any other body is a
            // 200 with its exact length.
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        File dir = Files.createTempDirectory("dl").toFile();
        // The index URL carries a query, so recognising it must not depend on the query part.
        String[] urls = {base + "/hls/index.m3u8", base + "/doc/info.json?v=2", base + "/a.json.mp4"};
        // Keyed by each item's tag, which is its index in urls; success is stored as ERROR_NONE,
        // so one lookup checks either outcome.
        Map<Object, DownloadError> results = new ConcurrentHashMap<>();
        // Both callbacks count down, so a failed item ends the wait as well and shows up in the
        // assertions instead of a timeout.
        CountDownLatch done = new CountDownLatch(urls.length);
        DownloadItem.DownloadListener listener = new DownloadItem.DownloadListener() {
            public void onStart(DownloadItem item) { }

            public void onProgress(DownloadItem item, float progress) { }

            public void onFinished(DownloadItem item) {
                results.put(item.getTag(), DownloadError.ERROR_NONE);
                done.countDown();
            }

            public void onError(DownloadItem item, DownloadError error) {
                results.put(item.getTag(), error);
                done.countDown();
            }
        };
        List<DownloadItem> items = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            // Tag i boxes to an Integer, the same key type that results.get(i) looks up later.
            items.add(DownloadItem.builder().url(urls[i]).dest(new File(dir, "f" + i).getPath()).tag(i).listener(listener).build());
        }
        DownloadCenter.i().addItems(items);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        for (int i = 0; i < urls.length; i++) {
            assertEquals(DownloadError.ERROR_NONE, results.get(i));
        }
        // "seg0|" followed by "seg1" shows that the segments were joined in playlist order.
        assertEquals("seg0|seg1", read(new File(dir, "f0")));
        assertEquals(files.get("/doc/info.json"), read(new File(dir, "f1")));
        assertEquals("page1", read(new File(dir, "f1_p1.png")));
        assertEquals("page2", read(new File(dir, "f1_p2.png")));
        assertEquals("plain", read(new File(dir, "f2")));
    }
}
