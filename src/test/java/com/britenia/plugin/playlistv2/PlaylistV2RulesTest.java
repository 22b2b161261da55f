/*
 * Checks the rules of the v2 playlist pieces one at a time. PlaylistParser turns a contentList
 * array into PlayItems. PlayDataProvider steps through those items and wraps at the end.
 * ZIndexCalc hands out stacking values per type, and TimeoutTimer fires unless it was cancelled.
 * PlayerSwitcher pre-renders the next item into its next view and builds views from a factory.
 */
package com.britenia.plugin.playlistv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.britenia.plugin.playlistv2.data.PlayDataProvider;
import com.britenia.plugin.playlistv2.data.PlaylistParser;
import com.britenia.plugin.playlistv2.model.ItemStyle;
import com.britenia.plugin.playlistv2.model.PlayItem;
import com.britenia.plugin.playlistv2.model.Pos;
import com.britenia.plugin.playlistv2.view.PlayerView;
import com.britenia.plugin.utils.TimeoutTimer;
import com.britenia.plugin.utils.ZIndexCalc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistV2RulesTest {

    /**
     * Wraps the array under "contentList", the key the parser reads, so each test only writes the
     * list.
     */
    private static List<PlayItem> parse(String contentList) throws Exception {
        return new PlaylistParser("{\"contentList\":" + contentList + "}").parse();
    }

    @Test
    public void parserFillsTheModelAndSkipsWhatIsNoItem() throws Exception {
        // The bare 5 is not an object and is dropped, while B, which has no layout, is kept as an
        // item.
        List<PlayItem> items = parse("[{\"id\":\"A\",\"layout\":[{\"type\":\"video\",\"content\":\"v.mp4\"}]}, 5, {\"id\":\"B\"}]");
        assertEquals(2, items.size());
        assertEquals("B", items.get(1).getId());
        PlayItem a = items.get(0);
        assertTrue(a.containsVideo());
        // A layer without style fills the player; an item without layout has none.
        assertSame(ItemStyle.MATCH_PARENT, a.getLayout().get(0).getStyle());
        assertTrue(items.get(1).getLayout().isEmpty());
        assertFalse(items.get(1).containsVideo());
        // Input without contentList gives an empty list rather than an error.
        assertTrue(new PlaylistParser("{}").parse().isEmpty());
    }

    @Test
    public void providerStartsAtStartIndexThenLoopsAndKeepsThePlayingItemInANewList() throws Exception {
        List<PlayItem> abc = parse("[{\"id\":\"A\"},{\"id\":\"B\"},{\"id\":\"C\"}]");
        PlayDataProvider p = new PlayDataProvider();
        // The start index is the first item played: the first change2Next lands on A, not on the
        // item after it.
        p.replaceList(abc, 0);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            p.change2Next();
            order.append(p.getItem().getId());
        }
        // Four steps over three items wrap once: A, B, C, then A again.
        assertEquals("ABCA", order.toString());
        assertEquals(0, p.getIndex());
        assertEquals("B", p.getNextItem().getId());

        PlayDataProvider q = new PlayDataProvider();
        // Starting at the last index, the item after it wraps to the front.
        q.replaceList(abc, 2);
        q.change2Next();
        assertEquals("C", q.getItem().getId());
        assertEquals("A", q.getNextItem().getId());
        // While C plays, a new list keeps C's place and goes on after it.
        q.replaceList(parse("[{\"id\":\"X\"},{\"id\":\"C\"},{\"id\":\"Y\"}]"), -1);
        // The new C is a different object with the same id, and the provider finds it at index 1
        // of the new list.
        assertEquals(1, q.getIndex());
        q.change2Next();
        assertEquals("Y", q.getItem().getId());
    }

    @Test
    public void zIndexBandsAndTimeoutTimer() {
        // Playlist values fall in (20000000, 30000000], and each call hands out the next one, one
        // higher.
        int first = ZIndexCalc.getZIndexByType(ZIndexCalc.TYPE_PLAYLIST);
        assertTrue(first > 20000000 && first <= 30000000);
        assertEquals(first + 1, ZIndexCalc.getZIndexByType(ZIndexCalc.TYPE_PLAYLIST));
        assertTrue(ZIndexCalc.getZIndexByType(ZIndexCalc.TYPE_TEXT) > first);
        // An unknown or null type gives 0 rather than an exception.
        assertEquals(0, ZIndexCalc.getZIndexByType("nope"));
        assertEquals(0, ZIndexCalc.getZIndexByType(null));
        ZIndexCalc.ZIndexRange range = new ZIndexCalc.ZIndexRange(1, 3);
        int[] cycle = {range.getZIndex(), range.getZIndex(), range.getZIndex(), range.getZIndex()};
        // Range 1..3 starts one above its lower bound and wraps after the upper bound: 2, 3, then
        // 1, then 2.
        assertEquals("[2, 3, 1, 2]", java.util.Arrays.toString(cycle));

        List<String> fired = new ArrayList<>();
        TimeoutTimer<String> due = new TimeoutTimer<String>("A") {
            @Override
            public void onTimeout(String item) {
                fired.add(item);
            }
        };
        TimeoutTimer<String> cancelled = new TimeoutTimer<String>("B") {
            @Override
            public void onTimeout(String item) {
                fired.add(item);
            }
        };
        // Cancelling before run means the timer never reaches onTimeout; only A is recorded.
        cancelled.cancel();
        // run() is called directly, so onTimeout runs on this thread before the assertion.
        due.run();
        cancelled.run();
        assertEquals(List.of("A"), fired);
    }

    @Test
    public void stalePreRenderedLayersAndUnknownLayersLeaveNoViews() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Pos pos = new Pos("{\"x\":0,\"y\":0,\"width\":640,\"height\":360}");
        PlayerSwitcher switcher = new PlayerSwitcher(ctx);
        // The switcher makes each view it needs through this factory, every one sized by the same
        // Pos.
        switcher.setFactory(() -> new PlayerView(ctx, pos));
        List<PlayItem> xyz = parse("[{\"id\":\"X\",\"layout\":[{\"type\":\"text\",\"content\":\"x\"}]},"
                + "{\"id\":\"Y\",\"layout\":[{\"type\":\"text\",\"content\":\"y\"}]},"
                + "{\"id\":\"Z\",\"layout\":[{\"type\":\"qrcode\",\"content\":\"z\"}]}]");

        // A second pre-render replaces the first one's layers.
        switcher.preloadNextPlayItem(xyz.get(0));
        switcher.preloadNextPlayItem(xyz.get(1));
        // Only Y's single text layer is left on the next view, not X's as well.
        assertEquals(1, ((PlayerView) switcher.getNextView()).getChildCount());

        // Another item than the pre-rendered one is shown without the pre-rendered layers.
        switcher.setPlayItem(xyz.get(2));
        PlayerView shown = (PlayerView) switcher.getCurrentView();
        // Z was never pre-rendered, so the shown view holds Z and only Z's layer.
        assertSame(xyz.get(2), shown.getCurrent());
        assertEquals(1, shown.getChildCount());

        // Stopping removes the unknown type's placeholder view too.
        shown.stop();
        assertEquals(0, shown.getChildCount());
    }
}
