/*
 * Checks how the wall's Playlist parses its JSON and moves through its items. Playlist.parse keeps
 * only usable items whose type is in SCOPE and reads the lead, debug and group flags. The current
 * index starts before the first item; next() and setCurrentIndex move it, and the getters report
 * the current item.
 */
package com.britenia.plugin.wall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The wall's playlist: which items play, what is downloaded, and how the current item moves. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Types the wall plays. An item without a type, or of any other type, is dropped.
     */
    private static final Set<String> SCOPE = Set.of("image", "video", "miniapp");

    private static Playlist parse(String json) throws Exception {
        return Playlist.parse(new JSONObject(json), SCOPE);
    }

    @Test
    public void parseKeepsItemsWithATypeInScopeAndAnIdOrUrl() throws Exception {
        // Kept: a, the video without id, and m. Dropped: the item with all values empty, b without
        // a type, and c as audio.
        Playlist p = parse("{\"lead\":true,\"debug\":true,\"groupId\":\"g\",\"playlist\":["
                + "{\"id\":\"a\",\"url\":\"u1\",\"type\":\"image\"},"
                + "{\"id\":\"\",\"url\":\"\",\"videoUrl\":\"\",\"type\":\"image\"},"
                + "{\"id\":\"b\",\"url\":\"u2\"},"
                + "{\"id\":\"c\",\"url\":\"u3\",\"type\":\"audio\"},"
                + "{\"url\":\"u1\",\"type\":\"video\",\"duration\":3},"
                + "{\"id\":\"m\",\"type\":\"miniapp\",\"duration\":2}]}");
        assertEquals(3, p.length());
        assertTrue(p.isLeader() && p.isDebug());
        assertEquals("g", p.getGroup());
        p.setCurrentIndex(0);
        // With no duration, an item lasts 10000 ms; the video's 3 seconds becomes 3000 ms.
        assertEquals(10000, p.getCurrentDuration());
        p.setCurrentIndex(1);
        assertEquals("video", p.getCurrentType());
        assertEquals(3000, p.getCurrentDuration());
        // Only images and videos are downloaded, each URL once.
        assertEquals(List.of("u1"), p.getAllUrl());

        // A null object, a missing playlist and an empty one all give null rather than an empty
        // Playlist.
        assertNull(Playlist.parse(null, SCOPE));
        assertNull(parse("{\"lead\":true}"));
        assertNull(parse("{\"playlist\":[]}"));
    }

    @Test
    public void nextWrapsAndAnIndexOutOfRangeKeepsTheCurrentItem() throws Exception {
        Playlist p = parse("{\"playlist\":[{\"id\":\"a\",\"type\":\"image\"},{\"id\":\"b\",\"type\":\"image\"},"
                + "{\"id\":\"c\",\"type\":\"video\"}]}");
        // Before the first next() the index is -1, so next() lands on the first item.
        assertEquals(-1, p.getCurrentIndex());
        p.next();
        assertEquals("a", p.getCurrentId());
        p.next();
        p.next();
        assertEquals(2, p.getCurrentIndex());
        p.next();
        assertEquals("a", p.getCurrentId());
        p.setCurrentIndex(3);
        p.setCurrentIndex(-1);
        // Both 3 and -1 are out of range for three items, so the index stays at 0 from the wrap.
        assertEquals(0, p.getCurrentIndex());
    }
}
