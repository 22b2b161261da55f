package com.britenia.plugin.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.britenia.plugin.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job "text": scrolling marquees placed by runInstance, through MyPlugin as the host loads it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = {GlyphBoundsShadow.class, GlyphBoundsShadow.OfTextPaint.class})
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

    /** What the marquee draws first: the text event of its first copy. */
    private static ShadowCanvas.TextHistoryEvent drawn(View v) {
        Canvas c = new Canvas(android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        v.draw(c);
        ShadowCanvas s = Shadow.extract(c);
        assertTrue(s.getTextHistoryCount() > 0);
        return s.getDrawnTextEvent(0);
    }

    private View marquee(String target) {
        return host.container(target).layer.getChildAt(0);
    }

    /** px per second the text of a new marquee moves between 0.5 s and 2.5 s after it starts. */
    private float speedOf(String target, String more) {
        host.run(config(target, more));
        host.waitMs(500);
        float a = drawn(marquee(target)).x;
        host.waitMs(2000);
        return (a - drawn(marquee(target)).x) / 2f;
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
        ShadowCanvas.TextHistoryEvent a = drawn(first);
        assertEquals("中", a.text);
        assertEquals(Color.RED, a.paint.getColor());
        host.waitMs(1000);
        assertTrue("text moves left", drawn(first).x < a.x);

        assertEquals("ERROR", host.invoke(notice, "{\"func\":\"pause\"}"));
        assertEquals("SUCCESS", host.invoke(notice, "{\"func\":\"release\"}"));
        assertEquals(2, layer.getChildCount());
        assertTrue(layer.indexOfChild(top) < 0);
        assertEquals("NULL", host.invoke(notice, "{\"func\":\"release\"}"));
        assertEquals("SUCCESS", host.invoke(plain, "{\"func\":\"release\"}"));

        assertNull(host.run("{\"player\":\"text\",\"targetPluginId\":\"zlzp-web\",\"content\":\"x\"}"));
        assertTrue(host.waitFor("\\\"errorCode\\\":\\\"2023\\\"", 100));
        assertNull(host.run("{\"player\":\"text\",\"x\":0,\"y\":0,\"width\":10,\"height\":10}"));
        assertTrue(host.waitFor("\\\"errorCode\\\":\\\"2024\\\"", 100));
    }

    /** mode slow/other/fast moves 1, 2 or 3 widths of "中" a second, at most 90 px/s. */
    @Test
    public void scrollSpeedIsGlyphWidthsPerSecondCappedAt90() {
        assertEquals(20f, speedOf("slow", "\"mode\":\"slow\",\"fontSize\":20"), 1f);
        assertEquals(40f, speedOf("other", "\"mode\":\"medium\",\"fontSize\":20"), 1f);
        assertEquals(60f, speedOf("fast", "\"mode\":\"fast\",\"fontSize\":20"), 1f);
        assertEquals(90f, speedOf("capped", "\"mode\":\"fast\",\"fontSize\":40"), 1f);
    }

    /** fontSize is clamped to 15..200 px and defaults to 20. */
    @Test
    public void fontSizeIsClampedTo15To200() {
        host.run(config("big", "\"fontSize\":300"));
        host.run(config("small", "\"fontSize\":5"));
        host.run(config("none", "\"mode\":\"slow\""));
        host.waitMs(500);
        assertEquals(200f, drawn(marquee("big")).paint.getTextSize(), 0f);
        assertEquals(15f, drawn(marquee("small")).paint.getTextSize(), 0f);
        assertEquals(20f, drawn(marquee("none")).paint.getTextSize(), 0f);
        // a new marquee enters from the right edge: 1 s in, the 200 px glyph (90 px/s) is still in the right half
        host.waitMs(500);
        assertTrue(drawn(marquee("big")).x > 500);
    }
}
