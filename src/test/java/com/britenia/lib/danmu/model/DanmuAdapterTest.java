/*
 * Drives a DanmuView inside a Robolectric activity, with the choreographer paused so animation
 * frames and timers move only as the test steps the main looper. Results are read back through
 * child tops. With channels 25 px apart from top 2, the set of tops tells which channels hold
 * danmu. The tests cover channel choice inside a Position, waiting items placed once tails leave
 * room, dropping items that waited over 10 s, and options set before layout or while danmu show.
 * Every setOptions call clears what is on screen (the last test asserts this), so each phase in a
 * test starts from an empty view.
 */
package com.britenia.lib.danmu.model;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britenia.lib.danmu.DanmuView;
import com.britenia.lib.danmu.config.Mode;
import com.britenia.lib.danmu.config.Options;
import com.britenia.lib.danmu.config.Position;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DanmuAdapter: channel choice by position, the 10-second drop, and options given before layout or while danmu show. */
@RunWith(RobolectricTestRunner.class)
public class DanmuAdapterTest {
    private DanmuView view;

    /** A 1000 px wide view; at 16 sp text and 5 dp spacing (mdpi) its channels are 25 px apart, channel i at top 25 i + 2. */
    @Before
    public void setUp() {
        // While paused, frame callbacks run only as the looper clock is advanced by idle(), which
        // keeps movement tied to the simulated time.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        view = new DanmuView(activity);
        // The height starts at 0, so there are no channels until height() lays the view out again.
        // The drop test relies on this.
        root.addView(view, new FrameLayout.LayoutParams(1000, 0));
        idle(50);
    }

    /** Lets ms pass in 10 ms steps, so animation frames and timers run in their order. */
    private static void idle(long ms) {
        // The loop steps whole 10 ms slices, so a span that is not a multiple of 10 is rounded up,
        // e.g. 3105 ms runs 311 steps or 3110 ms.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void height(int h) {
        view.setLayoutParams(new FrameLayout.LayoutParams(1000, h));
        idle(50);
    }

    /**
     * A TreeSet merges equal tops, so two danmu in one channel count once and the set names the
     * occupied channels.
     */
    private TreeSet<Integer> tops() {
        TreeSet<Integer> tops = new TreeSet<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            tops.add(view.getChildAt(i).getTop());
        }
        return tops;
    }

    @Test
    public void channelsAreChosenInsideThePosition() {
        height(400);
        // At height 400 there are 16 channels (400 / 25). The top quarter, 100 px, holds channels
        // 0 to 3, at tops 2, 27, 52 and 77.
        view.setOptions(Options.defaultOptions().setPosition(Position.POS_TOP_14));
        // Six items for four channels: four are placed at once and two wait.
        view.addDanmu(Arrays.asList("a", "b", "c", "d", "e", "f"));
        assertEquals("the 4 channels within the top 100 px, empty ones first", new TreeSet<>(Arrays.asList(2, 27, 52, 77)), tops());
        assertEquals(4, view.getChildCount());
        // After 3.1 s the first tails have moved far enough for the two waiting items to enter the
        // same four channels.
        idle(3100);
        assertEquals("the rest follow once the tails leave room", 6, view.getChildCount());
        assertEquals(new TreeSet<>(Arrays.asList(2, 27, 52, 77)), tops());

        // The last channel is index 15, at top 25 × 15 + 2 = 377.
        view.setOptions(Options.defaultOptions().setPosition(Position.POS_BOTTOM_1));
        view.addDanmu("g");
        view.addDanmu("h");
        assertEquals("one danmu at a time in the last channel", new TreeSet<>(Arrays.asList(377)), tops());
        assertEquals(1, view.getChildCount());
        idle(3100);
        assertEquals("the next follows in the same line", 2, view.getChildCount());
        assertEquals(new TreeSet<>(Arrays.asList(377)), tops());
        // The lower half, 200 to 400 px, holds channels 8 to 15. That makes tops 202 to 377 and
        // eight slots, so one of the nine items waits.
        view.setOptions(Options.defaultOptions().setPosition(Position.POS_BOTTOM_12));
        view.addDanmu(Arrays.asList("i", "j", "k", "l", "m", "n", "o", "p", "q"));
        assertEquals("channels 8..15 lie in the lower 200 px", 8, view.getChildCount());
        assertEquals(202, (int) tops().first());
        assertEquals(377, (int) tops().last());
    }

    @Test
    public void leftToRightDanmuEnterEmptyLinesAndMoveRight() {
        height(400);
        // Left-to-right in the top quarter again. Each of the two items gets its own empty
        // channel.
        view.setOptions(Options.defaultOptions().setMode(Mode.SCROLL_L2R).setPosition(Position.POS_TOP_14));
        view.addDanmu(Arrays.asList("a", "b"));
        assertEquals("each in an empty channel", 2, view.getChildCount());
        View a = view.getChildAt(0);
        idle(500);
        // After 500 ms the left edge lies between -width and 500, so the view started at or past
        // the left edge and moved right.
        assertTrue("entered from the left edge", a.getLeft() > -a.getWidth() && a.getLeft() < 500);

        view.setOptions(Options.defaultOptions().setMode(Mode.SCROLL_L2R).setPosition(Position.POS_TOP_1));
        // With POS_TOP_1 only channel 0, at top 2, may be used, and setOptions has just emptied
        // it.
        view.addDanmu("c");
        assertEquals(new TreeSet<>(Arrays.asList(2)), tops());
    }

    @Test
    public void itemsWaitingOver10SecondsAreDropped() {
        // "old" is queued while the view has no height, so it cannot be placed. It waits 8000 +
        // 2500 + 50 + 600 ms, over 10 s, before a channel exists.
        view.addDanmu("old");
        idle(8000);
        // "new" waits only about 2500 + 50 + 600 = 3150 ms, so it is still within 10 s when the
        // view gets its height.
        view.addDanmu("new");
        idle(2500);
        assertEquals("no channel while the view has no height", 0, view.getChildCount());
        height(400);
        idle(600);
        assertEquals(1, view.getChildCount());
        assertEquals("new", ((TextView) view.getChildAt(0)).getText().toString());
    }

    @Test
    public void optionsBeforeLayoutAndWhileDanmuShow() {
        // Options and an item are given before the view has any height. They must take effect once
        // layout happens.
        view.setOptions(Options.defaultOptions().setPosition(Position.POS_TOP_1));
        view.addDanmu("first");
        height(400);
        idle(3000);
        assertEquals(new TreeSet<>(Arrays.asList(2)), tops());

        // The new options carry a 40 sp text size. At mdpi that is 40 px, as the size assert
        // expects.
        view.setOptions(Options.defaultOptions().setPosition(Position.POS_FULL_SCREEN).setTextSize(40));
        assertEquals(0, view.getChildCount());
        view.addDanmu(Arrays.asList("x", "y", "z"));
        assertEquals(3, view.getChildCount());
        View a = view.getChildAt(0);
        // Distinct view objects show that each item gets its own view rather than one shared view.
        assertNotSame(a, view.getChildAt(1));
        for (int i = 0; i < 3; i++) {
            assertEquals("new options style every view", 40f, ((TextView) view.getChildAt(i)).getTextSize(), 0f);
        }
        // Three distinct tops mean the three items were placed in three different channels at
        // once.
        assertEquals(3, tops().size());
    }
}
