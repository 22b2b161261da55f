/*
 * Builds one Channel over a laid-out 1000 × 400 DanmuView and lays a single TextView danmu out by
 * hand at chosen edges. It then reads LineCalculator's free-line check and tail length against
 * those edges, in both scroll directions. The expected tails work out to the distance past the 50
 * px gap, and a line counts as free only when that distance is above 0.
 */
package com.britenia.lib.danmu.model;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britenia.lib.danmu.DanmuView;
import com.britenia.lib.danmu.config.Mode;
import com.britenia.lib.danmu.config.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LineCalculator on a 1000 px channel with the default 50 dp (= 50 px at mdpi) gap. */
@RunWith(RobolectricTestRunner.class)
public class LineCalculatorTest {

    @Test
    public void aLineIsFreeOnceItsNewestDanmuClearsTheGap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DanmuView view = new DanmuView(activity);
        root.addView(view, new FrameLayout.LayoutParams(1000, 400));
        // Idling the looper lets the view finish layout before the channel is built on it.
        shadowOf(activity.getMainLooper()).idle();
        DanmuAdapter adapter = new DanmuAdapter(view);
        Options r2l = Options.defaultOptions();
        Channel channel = new Channel(0, adapter, view, r2l);

        assertTrue("empty line", LineCalculator.lineValid(channel, 1000, r2l));
        // For an empty line the expected tail is 1000 - (-1 + 50) = 951, the value given by an
        // edge at -1 plus the gap.
        assertEquals(1000 - (-1 + 50), LineCalculator.lineTailLength(channel, 1000, r2l));

        TextView text = new TextView(activity);
        Danmu danmu = new Danmu(adapter.new ViewHolder(0, text));
        // The danmu's TextView has not been laid out yet, which is the state the line reads as
        // just entered at the right edge.
        channel.append(danmu);
        assertFalse("just entered at the right edge", LineCalculator.lineValid(channel, 1000, r2l));
        // Right-to-left: the right edge is 949, so the tail is 1000 - 949 - 50 = 1 and the line is
        // free.
        text.layout(800, 0, 949, 20);
        assertTrue(LineCalculator.lineValid(channel, 1000, r2l));
        assertEquals(1, LineCalculator.lineTailLength(channel, 1000, r2l));
        // A right edge of 950 gives a tail of 1000 - 950 - 50 = 0, and a tail of 0 means the line
        // is not free.
        text.layout(800, 0, 950, 20);
        assertFalse(LineCalculator.lineValid(channel, 1000, r2l));
        assertEquals(0, LineCalculator.lineTailLength(channel, 1000, r2l));

        Options l2r = Options.defaultOptions().setMode(Mode.SCROLL_L2R);
        // Left-to-right uses the left edge: 51 - 50 = 1, so the line is free with a tail of 1.
        text.layout(51, 0, 200, 20);
        assertTrue(LineCalculator.lineValid(channel, 1000, l2r));
        assertEquals(1, LineCalculator.lineTailLength(channel, 1000, l2r));
        // A left edge of 50 leaves 0 past the gap, so the line is not free.
        text.layout(50, 0, 200, 20);
        assertFalse(LineCalculator.lineValid(channel, 1000, l2r));
        // Disposing the channel empties it, and an empty left-to-right line is free again.
        channel.dispose();
        assertTrue("an empty line is free in L2R", LineCalculator.lineValid(channel, 1000, l2r));
    }
}
