/*
 * Checks the pure rules under the playlist job: how GroupPlaylist groups and repeats items, which
 * urls it preloads, how SourceItem prefixes urls, how ImageConverter rewrites page paths, and how
 * M3u8Parser resolves segments. Playlists are built from JSON with parse and item, then walked
 * with next, which turns each group into its type and size.
 */
package com.britenia.plugin.playlist;

import com.britenia.libs.downloader.hls.M3u8Parser;
import com.britenia.plugin.playlist.model.GroupPlaylist;
import com.britenia.plugin.playlist.model.SourceItem;
import com.britenia.plugin.playlist.model.TypeSourceItems;
import com.britenia.plugin.playlist.util.ImageConverter;
import com.britenia.sunday.plugin.base.AppInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the playlist job rests on: grouping and repeat, URL rules, the page-image path, the HLS index. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Only repeat and contentList are given; the items are joined into the JSON array as they are.
     */
    private static GroupPlaylist parse(int repeat, String... items) throws Exception {
        return GroupPlaylist.parse(new JSONObject("{\"repeat\":" + repeat + ",\"contentList\":[" + String.join(",", items) + "]}"));
    }

    private static String item(String id, String type) {
        return PlaylistJobTest.item(id, type, "http://h/" + id);
    }

    /**
     * END_ITEM is compared by identity; any other group shows as its type plus its item count, for
     * example image2.
     */
    private static List<String> next(GroupPlaylist p, int n) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            TypeSourceItems g = p.next();
            out.add(g == GroupPlaylist.END_ITEM ? "END" : g.getType() + g.itemSize());
        }
        return out;
    }

    @Test
    public void consecutiveItemsOfOneTypeFormAGroupEveryAdposItsOwnAndRepeatAddsRounds() throws Exception {
        // The consecutive images i1 and i2 form image2, while the two adpos items stay apart as
        // adpos1 twice. Repeat 1 plays the list twice, and then next keeps returning END.
        GroupPlaylist p = parse(1, item("i1", "image"), item("i2", "image"), item("v", "video"), item("a1", "adpos"),
                item("a2", "adpos"), item("i3", "image"), item("w", "web"));
        assertEquals(Arrays.asList("image2", "video1", "adpos1", "adpos1", "image1", "web1",
                "image2", "video1", "adpos1", "adpos1", "image1", "web1", "END", "END"), next(p, 14));

        // repeat -1 loops without end.
        GroupPlaylist loop = parse(-1, item("i1", "image"), item("v", "video"));
        assertTrue(loop.isLoop());
        assertEquals(Arrays.asList("image1", "video1", "image1", "video1", "image1"), next(loop, 5));
        // repeat 0 plays the list once.
        assertEquals(Arrays.asList("image1", "END"), next(parse(0, item("i1", "image")), 2));
        // An empty list gives null, not END_ITEM.
        assertNull(parse(0).next());
    }

    @Test
    public void preloadFetchesImageVideoAndDocumentUrlsAsTheImagePlayerLooksThemUp() throws Exception {
        // The live and web items add no url.
        GroupPlaylist p = parse(0, item("i", "image"), item("v", "video"), item("d", "pdf"), item("l", "live"), item("w", "web"),
                "{\"id\":\"f\",\"type\":\"video\",\"url\":\"http://h/x.jpg@w_100\"}",
                "{\"id\":\"fit\",\"type\":\"image\",\"url\":\"http://h/y.jpg@w_100\",\"fillMode\":\"fit\"}",
                "{\"id\":\"fill\",\"type\":\"image\",\"url\":\"http://h/z.jpg@w_100\",\"fillMode\":\"fill\"}");
        // The video and the fill image keep their @w_100 urls; only the fit image's url gains
        // b_80, in front of its @ parameters. Sets are compared, so order and duplicates do not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("http://h/i", "http://h/v", "http://h/d", "http://h/x.jpg@w_100",
                "http://h/y.jpg@b_80,w_100", "http://h/z.jpg@w_100")), new HashSet<>(p.getDownloadUrls()));
    }

    @Test
    public void relativeUrlsGetTheHostPrefixAndRawOnesStay() {
        SourceItem s = new SourceItem();
        s.setUrl("https://cdn/a.png");
        assertEquals("https://cdn/a.png", s.getUrl());
        // With or without a leading slash, the path is joined to AppInfo.getHostPrefix() with a
        // single slash.
        s.setUrl("/media/a.png");
        assertEquals(AppInfo.getHostPrefix() + "/media/a.png", s.getUrl());
        s.setUrl("media/a.png");
        assertEquals(AppInfo.getHostPrefix() + "/media/a.png", s.getUrl());
        // The two-argument form with true keeps the url as given.
        s.setUrl("file:///cache/a.png", true);
        assertEquals("file:///cache/a.png", s.getUrl());
    }

    @Test
    public void documentPagesMoveFromTheDataPathToTheImagePath() {
        // /file/dfs/1.0/data/ becomes /file/image/, keeping the host and the rest of the path;
        // other paths, null and empty text come back unchanged.
        assertEquals("http://h/file/image/doc/p1.png", ImageConverter.convert("http://h/file/dfs/1.0/data/doc/p1.png"));
        assertEquals("http://h/other/p1.png", ImageConverter.convert("http://h/other/p1.png"));
        assertNull(ImageConverter.convert(null));
        assertEquals("", ImageConverter.convert(""));
    }

    @Test
    public void hlsSegmentsResolveAgainstTheIndexUnlessAbsolute() {
        assertEquals(Arrays.asList("http://h/live/s0.ts", "https://cdn/s1.ts"), M3u8Parser.convert("http://h/live/index.m3u8",
                Arrays.asList("", "#EXTM3U", "#EXT-X-TARGETDURATION:2", "#EXTINF:2.0,", "s0.ts", "#EXTINF:2.0,", "https://cdn/s1.ts")));
        // Here a segment line comes before #EXTM3U, and no segment is returned at all, not even
        // s1.ts after the header; the blank line before the header above did not have that effect.
        assertTrue(M3u8Parser.convert("http://h/index.m3u8", Arrays.asList("s0.ts", "#EXTM3U", "s1.ts")).isEmpty());
    }
}
