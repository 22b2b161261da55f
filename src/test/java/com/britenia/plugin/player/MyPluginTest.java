/*
 * Runs MyPlugin through the Host test double. The tests cover loading the plugin again by hand,
 * the volume broadcast, refusing bad jobs, and removing views on releaseRef and destroyPlugin.
 * Each test gets a fresh Host and destroys the plugin afterwards. Several checks wait a fixed
 * time, because some effects, such as the volume receiver, show up only once a 1000 ms wait is
 * over.
 */
package com.britenia.plugin.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.rastermill.FrameSequenceDrawable;

import com.britenia.libs.player.VideoPlayer;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.host.Host;
import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plugin's own life cycle, run as the host stand-in loads it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class MyPluginTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
    }

    /**
     * True once any receiver on the application matches the SET_VOLUME action.
     */
    private boolean volumeReceiverRegistered() {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("com.britenia.sunday.media.SET_VOLUME")).size() > 0;
    }

    @Test
    public void loadCopiesPresentLibsTrimsCacheRegistersDecodersAndLaterTheVolumeReceiver() throws Exception {
        Context ctx = host.activity;
        // Sets up the extracted package folder for plugin zlzp-Player at 12.0.9, with the lib
        // folder named for the runtime ABI.
        File extracted = new File(ctx.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE),
                "zlzp-Player/12.0.9/extracted_miniapp/android/extract_apk/lib/" + LibHelper.getRuntimeAbi());
        assertTrue(extracted.mkdirs());
        // Only libserialport.so is provided; its 3 bytes are checked after the copy.
        try (FileOutputStream o = new FileOutputStream(new File(extracted, "libserialport.so"))) {
            o.write(new byte[]{1, 2, 3});
        }
        // One 31-day-old file and one new file in the media cache show what the load-time trim
        // removes.
        File stale = new File(MediaCacheHelper.getParentFile(), "DUSER/old.mp4");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        stale.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
        File fresh = new File(stale.getParentFile(), "new.mp4");
        assertTrue(fresh.createNewFile());

        // the host loads the plugin again
        host.onHost(() -> {
            // The plugin id passed here matches the folder name used above.
            new MyPlugin().onPluginClassLoad("zlzp-Player", host);
            return null;
        });

        // The copy lands in libs/zlzp-Player/12.0.9 under the parent of the file dir, which is the
        // app's data directory.
        File libs = new File(ctx.getDir("file", Context.MODE_PRIVATE).getParentFile(), "libs/zlzp-Player/12.0.9");
        assertEquals(3, new File(libs, "libserialport.so").length());
        // libframesequence.so was never put in the extracted folder, so nothing of that name is
        // copied.
        assertFalse(new File(libs, "libframesequence.so").exists());
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
        // After load, Glide can decode a File into a FrameSequenceDrawable.
        assertTrue(Glide.get(ctx).getRegistry()
                .getRegisteredResourceClasses(File.class, Object.class, Drawable.class)
                .contains(FrameSequenceDrawable.class));
        // The receiver is not registered right after load, only after the wait.
        assertFalse(volumeReceiverRegistered());
        host.waitMs(1000);
        assertTrue(volumeReceiverRegistered());
    }

    @Test
    public void volumeBroadcastSetsTheGlobalVolumeOfVideoViews() {
        // Waits for the receiver registration before broadcasting.
        host.waitMs(1000);
        host.broadcast("com.britenia.sunday.media.SET_VOLUME", "volume", 0.25f);
        // The volume is a global value on VideoPlayer, so it can be read without any view.
        assertEquals(0.25f, VideoPlayer.getCurrentGlobalVolume(), 0f);
        // a broadcast without the extra is ignored
        host.activity.sendBroadcast(new Intent("com.britenia.sunday.media.SET_VOLUME"));
        host.waitMs(10);
        assertEquals(0.25f, VideoPlayer.getCurrentGlobalVolume(), 0f);
        // Sets the volume back to full so the global value does not carry into later tests.
        host.broadcast("com.britenia.sunday.media.SET_VOLUME", "volume", 1f);
    }

    @Test
    public void unknownTypeBadJsonAndUnknownIdAreRefused() {
        // run answers null for an unknown type, bad JSON or empty text; invoke on an unknown id
        // answers the string NULL.
        assertNull(host.run("{\"player\":\"nonesuch\"}"));
        assertNull(host.run("not json"));
        assertNull(host.run(""));
        assertEquals("NULL", host.invoke("no-such-id", "{\"func\":\"stop\"}"));
    }

    @Test
    public void releaseRefAndDestroyLeaveNoViewInTheContainers() {
        String text = "{\"player\":\"text\",\"x\":0,\"y\":0,\"width\":800,\"height\":100,"
                + "\"targetPluginId\":\"screen\",\"content\":\"hello\"}";
        String hdmi = "{\"player\":\"hdmi\",\"x\":0,\"y\":200,\"width\":640,\"height\":360,\"targetPluginId\":\"screen\"}";
        host.run(text);
        host.run(hdmi);
        host.waitMs(100);
        // One text view and one hdmi view sit in the same container.
        assertEquals(2, host.container("screen").layer.getChildCount());
        // After releaseRef with an empty string, both views are gone within the 1000 ms wait.
        host.releaseRef("");
        host.waitMs(1000);
        assertEquals(0, host.container("screen").layer.getChildCount());

        host.run(text);
        host.run(hdmi);
        host.waitMs(100);
        // destroyPlugin removes the views too; tearDown calls it once more afterwards.
        host.destroyPlugin();
        host.waitMs(1000);
        assertEquals(0, host.container("screen").layer.getChildCount());
    }
}
