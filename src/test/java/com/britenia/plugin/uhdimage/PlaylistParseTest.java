package com.britenia.plugin.uhdimage;

import com.britenia.plugin.wall.Playlist;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist rules uhdimage plays by (wall.Playlist.parse). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistParseTest {

    @Test
    public void keepsTypedItemsWithASourceAndStoresSecondsAsMs() throws Exception {
        Playlist list = Playlist.parse(new JSONObject("{\"playlist\":["
                + "{\"id\":\"a\",\"url\":\"http://h/a.png\",\"type\":\"image\",\"duration\":3},"
                + "{\"url\":\"http://h/x.png\"},"                                   // no type
                + "{\"id\":\"w\",\"url\":\"http://h/w.html\",\"type\":\"web\"},"    // type not played
                + "{\"type\":\"image\",\"duration\":4},"                            // no id, url or videoUrl
                + "{\"id\":\"b\",\"url\":\"http://h/b.png\",\"type\":\"image\"},"
                + "{\"videoUrl\":\"http://h/c.mp4\",\"type\":\"video\",\"duration\":2}]}"));

        assertEquals(3, list.length());
        assertTrue(list.containsVideo());
        list.next();
        assertEquals("a", list.getCurrentId());
        assertEquals(3000, list.getCurrentDuration());
        assertEquals("http://h/a.png", list.getCurrentVideoUrl()); // no videoUrl: its url
        list.next();
        assertEquals("b", list.getCurrentId());
        assertEquals(10000, list.getCurrentDuration());
        list.next();
        assertEquals("http://h/c.mp4", list.getCurrentVideoUrl());
        assertEquals(2000, list.getCurrentDuration());
        list.next();
        assertEquals("a", list.getCurrentId());
    }

    @Test
    public void aMissingOrEmptyPlaylistIsNone() throws Exception {
        assertNull(Playlist.parse(null));
        assertNull(Playlist.parse(new JSONObject("{}")));
        assertNull(Playlist.parse(new JSONObject("{\"playlist\":[]}")));
    }
}
