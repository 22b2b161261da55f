package com.britenia.plugin.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.britenia.plugin.host.Host;
import com.britenia.plugin.player.MyPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job "text": scrolling marquees placed by runInstance, through MyPlugin as the host loads it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class TextJobTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
    }

    private static String config(String target, String more) {
        return "{\"player\":\"text\",\"x\":100,\"y\":50,\"width\":1000,\"height\":300,\"targetPluginId\":\"" + target
                + "\",\"content\":\"中\",\"fontColor\":\"#FF0000\",\"backgroundColor\":\"#FFFFFF\"," + more + "}";
    }

    /** The box of the pixels the marquee draws in its red text colour over its white background. */
    private static Rect ink(View v) {
        int w = v.getWidth(), h = v.getHeight();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        Rect r = new Rect(w, h, 0, 0);
        for (int i = 0; i < px.length; i++) {
            if (Color.red(px[i]) > Color.green(px[i])) {
                r.set(Math.min(r.left, i % w), Math.min(r.top, i / w), Math.max(r.right, i % w + 1), Math.max(r.bottom, i / w + 1));
            }
        }
        return r;
    }

    private View marquee(String target) {
        return host.container(target).layer.getChildAt(0);
    }

    /** px per second the text of a new marquee moves between 0.5 s and 2.5 s after it starts. */
    private float speedOf(String target, String more) {
        host.run(config(target, more));
        host.waitMs(500);
        float a = ink(marquee(target)).left;
        host.waitMs(2000);
        return (a - ink(marquee(target)).left) / 2f;
    }

    @Test
    public void marqueesArePlacedStackedScrollAndRelease() {
        String plain = host.run(config("zlzp-web", "\"mode\":\"fast\",\"fontSize\":40"));
        String notice = host.run(config("zlzp-web", "\"notify\":true").replace("\"x\":100", "\"x\":300"));
        host.run(config("zlzp-web", "\"bold\":true"));
        host.waitMs(50);
        FrameLayout layer = host.container("zlzp-web").layer;
        assertEquals(3, layer.getChildCount());
        View top = layer.getChildAt(2);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) top.getLayoutParams();
        assertEquals("notify band above the other marquees", 300, lp.leftMargin);
        assertEquals(50, lp.topMargin);
        assertEquals(1000, lp.width);
        assertEquals(300, lp.height);

        host.waitMs(500);
        View first = layer.getChildAt(0);
        assertEquals(Color.WHITE, ((ColorDrawable) first.getBackground()).getColor());
        Rect a = ink(first);
        assertFalse("text drawn in red", a.isEmpty());
        host.waitMs(1000);
        assertTrue("text moves left", ink(first).left < a.left);

        assertEquals("ERROR", host.invoke(notice, "{\"func\":\"pause\"}"));
        assertEquals("SUCCESS", host.invoke(notice, "{\"func\":\"release\"}"));
        assertEquals(2, layer.getChildCount());
        assertTrue(layer.indexOfChild(top) < 0);
        assertEquals("NULL", host.invoke(notice, "{\"func\":\"release\"}"));
        assertEquals("SUCCESS", host.invoke(plain, "{\"func\":\"release\"}"));
        host.destroy();
        assertEquals(0, layer.getChildCount());

        assertNull(host.run("{\"player\":\"text\",\"targetPluginId\":\"zlzp-web\",\"content\":\"x\"}"));
        assertTrue(host.waitFor("\\\"errorCode\\\":\\\"2023\\\"", 100));
        assertNull(host.run("{\"player\":\"text\",\"x\":0,\"y\":0,\"width\":10,\"height\":10}"));
        assertTrue(host.waitFor("\\\"errorCode\\\":\\\"2024\\\"", 100));
    }

    /** A host on the main thread may release a marquee before its posted set-up has run: it never shows. */
    @Test
    public void aMarqueeReleasedAtOnceOnTheMainThreadNeverShows() {
        FrameLayout layer = host.container("zlzp-web").layer;
        String id = MyPlugin.i().runInstance("", config("zlzp-web", "\"mode\":\"fast\""), (i, data) -> { }, "");
        assertEquals("SUCCESS", MyPlugin.i().invoke("", id, "{\"func\":\"release\"}"));
        host.waitMs(100);
        assertEquals(0, layer.getChildCount());
    }

    /** mode slow/other/fast moves 1, 2 or 3 widths of "中" (16 px at 20 px, Paint's bounds) a second, at most 90 px/s. */
    @Test
    public void scrollSpeedIsGlyphWidthsPerSecondCappedAt90() {
        assertEquals(16f, speedOf("slow", "\"mode\":\"slow\",\"fontSize\":20"), 1f);
        assertEquals(32f, speedOf("other", "\"mode\":\"medium\",\"fontSize\":20"), 1f);
        assertEquals(48f, speedOf("fast", "\"mode\":\"fast\",\"fontSize\":20"), 1f);
        assertEquals(90f, speedOf("capped", "\"mode\":\"fast\",\"fontSize\":40"), 1f);
    }

    /** fontSize is clamped to 15..200 px and defaults to 20: "中" is 184, 15 and 20 px high (Paint's bounds). */
    @Test
    public void fontSizeIsClampedTo15To200() {
        host.run(config("big", "\"fontSize\":300"));
        host.run(config("small", "\"fontSize\":5"));
        host.run(config("none", "\"mode\":\"slow\""));
        host.waitMs(1000);
        // a new marquee enters from the right edge: the 161 px wide glyph (90 px/s) is still in the right half
        assertTrue(ink(marquee("big")).left > 500);
        host.waitMs(1500);
        assertEquals(184, ink(marquee("big")).height());
        assertEquals(15, ink(marquee("small")).height());
        assertEquals(20, ink(marquee("none")).height());
    }
}
