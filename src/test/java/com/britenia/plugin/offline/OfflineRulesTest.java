/*
 * Checks when OfflineDataHandler takes and replaces an offline playlist, and how
 * KeepDaysLruDiskUsage trims a cache directory. The list helper first writes each item's file into
 * the media cache, so storing a list needs no download. The stored helper waits for the cached
 * offline-list- string to change and then reads back the handler's list. The trim test ages files
 * by setting their last-modified time and compares what two trims leave behind.
 */
package com.britenia.plugin.offline;

import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.cache.lru.KeepDaysLruDiskUsage;
import com.britenia.plugin.host.Host;
import com.britenia.plugin.playlist.model.SourceItem;
import com.britenia.sunday.plugin.base.CacheHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the offline job rests on: when an offline list is taken and replaced, and the media cache's trim. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRulesTest {
    private Host host;
    /**
     * A random path segment per instance, so cache files from another test or run never match
     * these urls.
     */
    private final String base = "http://media.test/" + UUID.randomUUID() + "/";

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
    }

    /** A list whose files are already in the media cache, so it is stored without a download. */
    private JSONObject list(String... names) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String name : names) {
            // One byte at the cache path is enough for the url to count as cached.
            File f = MediaCacheHelper.cachePath(base + name).toFile();
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1});
            // The type comes from the extension: .mp4 is video, .json is pdf, .png is image, and
            // anything else is live, so tv is live.
            items.append(items.length() == 0 ? "" : ",").append("{\"id\":\"").append(name).append("\",\"type\":\"")
                    .append(name.endsWith(".mp4") ? "video" : name.endsWith(".json") ? "pdf" : name.endsWith(".png") ? "image" : "live")
                    .append("\",\"url\":\"").append(base).append(name).append("\",\"duration\":3}");
        }
        return new JSONObject("{\"timeStart\":1,\"timeEnd\":2,\"playlist\":[" + items + "]}");
    }

    private List<String> stored(String before) {
        // Polls up to 100 times at 20 ms, about 2 s, until the stored string differs from before;
        // with before null it waits for any list to be stored.
        for (int i = 0; i < 100 && Objects.equals(before, CacheHelper.getCacheString(host.activity, "offline-list-", null)); i++) {
            host.waitMs(20);
        }
        List<SourceItem> items = OfflineDataHandler.getOfflineList();
        List<String> ids = new ArrayList<>();
        if (items != null) {
            for (SourceItem s : items) {
                // Each id gets ! when its url is not a file: url, so a test can see which items
                // were not pointed at local files.
                ids.add(s.getId() + (s.getUrl().startsWith("file:") ? "" : "!"));
            }
        }
        return ids;
    }

    @Test
    public void offlineListIsTakenOnlyWithTheFlagOnAnOlderHostAndReplacedWhenItChanges() throws Exception {
        // app.offline.mode is not set yet, so nothing is stored after 300 ms.
        OfflineDataHandler.updateOfflineConfig(list("a.png"));
        host.waitMs(300);
        assertNull(OfflineDataHandler.getOfflineList());

        host.setting("app.offline.mode", "true");
        // Of the four items, the live item tv is left out of the stored list.
        OfflineDataHandler.updateOfflineConfig(list("a.png", "tv", "b.mp4", "c.json"));
        // the document keeps its url ("!"), by which DocumentPlayer finds its info and pages in the cache
        assertEquals(Arrays.asList("a.png", "b.mp4", "c.json!"), stored(null));

        // Keeping the stored string lets stored wait for a change instead of reading the old list.
        String first = CacheHelper.getCacheString(host.activity, "offline-list-", null);
        OfflineDataHandler.updateOfflineConfig(list("b.mp4"));
        // The changed list replaces the earlier one entirely.
        assertEquals(Arrays.asList("b.mp4"), stored(first));

        // After the package's long version code is set to 52553, a new list leaves the stored
        // string as it was.
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName()).setLongVersionCode(52553);
        String second = CacheHelper.getCacheString(host.activity, "offline-list-", null);
        OfflineDataHandler.updateOfflineConfig(list("a.png"));
        // No change is expected, so there is nothing to poll for and a fixed wait is used instead.
        host.waitMs(300);
        assertEquals(second, CacheHelper.getCacheString(host.activity, "offline-list-", null));
    }

    @Test
    public void trimKeepsTouchedFilesAndOnLowSpaceDropsThosePastTheShortestKeep() throws Exception {
        File dir = Files.createTempDirectory("lru").toFile();
        long now = System.currentTimeMillis();
        // mid sits in a subfolder, so the trim has to walk into subdirectories to reach it.
        File mid = new File(new File(dir, "u"), "mid"), fresh = new File(dir, "fresh"), touched = new File(dir, "touched");
        mid.getParentFile().mkdirs();
        // Ages in days for mid, fresh and touched, in that order: 5, 1 and 40.
        long[] ages = {5, 1, 40};
        File[] files = {mid, fresh, touched};
        for (int i = 0; i < files.length; i++) {
            Files.write(files[i].toPath(), new byte[]{1});
            assertTrue(files[i].setLastModified(now - TimeUnit.DAYS.toMillis(ages[i])));
        }
        // Touching the 40-day-old file lets it survive both trims below, though it is the oldest
        // of the three.
        new KeepDaysLruDiskUsage(dir, 2, 30, 0).touch(touched);
        // With 0 as the last argument nothing is removed, not even the 5-day-old file.
        new KeepDaysLruDiskUsage(dir, 2, 30, 0).tryTrimUsage();
        assertTrue(mid.exists() && fresh.exists() && touched.exists());

        // With Long.MAX_VALUE in that place, mid at 5 days is removed, while fresh at 1 day and
        // the touched file stay.
        new KeepDaysLruDiskUsage(dir, 2, 30, Long.MAX_VALUE).tryTrimUsage();
        assertFalse(mid.exists());
        assertTrue(fresh.exists() && touched.exists());
    }
}
