/*
 * Runs the danmu job through Host on a 1920x1080 mdpi screen, where one dp is one pixel. It checks
 * the DanmuView placed in the target plugin's layer: its position, how comments spread over
 * channels and move, and what options, stop and release do. Speeds are measured as pixels moved
 * over a real 1000 ms wait.
 */
package com.britenia.plugin.danmu;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britenia.lib.danmu.DanmuView;
import com.britenia.plugin.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job "danmu": bullet comments in channels of a positioned view, through MyPlugin as the host loads it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class DanmuJobTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
    }

    @Test
    public void playsInChannelsMovesOptionsStopAndRelease() {
        String id = host.run("{\"player\":\"danmu\",\"x\":100,\"y\":100,\"width\":1000,\"height\":400,\"targetPluginId\":\"zlzp-web\"}");
        assertTrue(id.startsWith("danmu_"));
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"play\",\"args\":{\"danmuList\":[\"one\",\"two\",\"three\",\"four\"]}}"));
        host.waitMs(100);
        FrameLayout layer = host.container("zlzp-web").layer;
        DanmuView view = (DanmuView) layer.getChildAt(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        // leftMargin and height repeat x and height from the run arguments.
        assertEquals(100, lp.leftMargin);
        assertEquals(400, lp.height);
        host.waitMs(3000); // played before the first layout, it waits for the 3-s retry
        assertEquals(4, view.getChildCount());
        Set<Integer> tops = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            View c = view.getChildAt(i);
            tops.add(c.getTop());
            // The view is 400 high, so the top half ends at 200.
            assertTrue("top half (the default position)", c.getBottom() <= 200);
        }
        // Four distinct tops mean each of the four comments got its own channel.
        assertEquals("one channel each", 4, tops.size());
        int left = view.getChildAt(0).getLeft();
        host.waitMs(1000);
        int moved = left - view.getChildAt(0).getLeft();
        // The range of 100 to 190 px in one second brackets the expected 144 px/s.
        assertTrue("right to left at about 144 px/s: " + moved, moved > 100 && moved < 190);

        host.invoke("{\"func\":\"options\",\"args\":{\"options\":{\"speed\":\"fast\",\"position\":\"bottom1/2\",\"fontSize\":40}}}");
        host.invoke("{\"func\":\"play\",\"args\":{\"danmuList\":[\"five\",\"six\"]}}");
        host.waitMs(100);
        // Only five and six remain, so setting options cleared the four older comments.
        assertEquals("options drop what is on screen", 2, view.getChildCount());
        for (int i = 0; i < 2; i++) {
            TextView c = (TextView) view.getChildAt(i);
            // bottom1/2 puts each new comment at or below 200, the middle of the 400-high view.
            assertTrue(c.getTop() >= 200);
            // At mdpi, a fontSize of 40 gives a text size of exactly 40 px.
            assertEquals(40f, c.getTextSize(), 0f);
        }
        left = view.getChildAt(0).getLeft();
        host.waitMs(1000);
        moved = left - view.getChildAt(0).getLeft();
        // The range of 160 to 240 px brackets the 200 px/s of fast.
        assertTrue("fast is about 200 px/s: " + moved, moved > 160 && moved < 240);

        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"stop\"}"));
        host.waitMs(50);
        assertEquals(0, view.getChildCount());
        // Once the view is stopped, pause is rejected.
        assertEquals("INVOKE_ERROR", host.invoke("{\"func\":\"pause\"}"));
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"release\"}"));
        host.waitMs(50);
        assertEquals(0, layer.getChildCount());
        // After release, the view has left the layer and further commands get NULL.
        assertEquals("NULL", host.invoke("{\"func\":\"play\",\"args\":{\"danmuList\":[\"x\"]}}"));
    }
}
