/*
 * Runs the hdmi job on a box whose TV input service, set up by HostTvInput, has one HDMI input. It
 * checks that a session is tuned to that input's passthrough channel and that a disconnect
 * followed by a reconnect gives a new session. It also checks that stop closes all sessions and
 * removes the view.
 */
package com.britenia.plugin.hdmi;

import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.view.View;
import android.widget.FrameLayout;

import com.britenia.plugin.host.Host;
import com.britenia.plugin.host.HostTvInput;
import com.britenia.sunday.plugin.base.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import static com.britenia.plugin.host.HostTvInput.HDMI1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job "hdmi" as the host stand-in loads the plugin, on a box whose TV input service has one HDMI input. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class HdmiJobTest {
    private Host host;

    /** DeviceInfo and TvInputManagerCompat keep the first box's TV input service for the whole process. */
    static void forgetTvInputService() {
        // Clears the cached feature in DeviceInfo and empties the manager reference in
        // TvInputManagerCompat, both by reflection on static fields.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "TvInputFeature", null);
        ((AtomicReference<?>) ReflectionHelpers.getStaticField(TvInputManagerCompat.class, "managerRef")).set(null);
    }

    @Before
    public void setUp() {
        // Cleared before Host is built, so the TV input service of this test's box is the one
        // picked up.
        forgetTvInputService();
        host = new Host();
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
        host.waitMs(50);
        // Cleared again so that a later test class starts without this box's service.
        forgetTvInputService();
    }

    @Test
    public void tunesTheHdmiInputRetunesWhenItIsConnectedAgainAndReleasesOnStop() {
        HostTvInput tv = HostTvInput.of(host);
        String id = host.run("{\"player\":\"hdmi\",\"x\":100,\"y\":50,\"width\":640,\"height\":360,\"targetPluginId\":\"zlzp-hostApp\"}");
        // The passthrough channel URI holds the input id, percent-encoded by Uri.encode.
        String uri = "content://android.media.tv/passthrough/" + android.net.Uri.encode(HDMI1);
        assertTrue(host.waitFor("tv-input session 1 tuned to " + uri, 3000));
        FrameLayout layer = host.container("zlzp-hostApp").layer;
        View view = layer.getChildAt(0);
        assertTrue(view instanceof HdmiView);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals("100,50 640x360", lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height);

        tv.setState(HDMI1, TvInputManager.INPUT_STATE_DISCONNECTED);
        host.waitMs(100);
        tv.setState(HDMI1, TvInputManager.INPUT_STATE_CONNECTED);
        // Reconnecting tunes a second session, and the first one is reported released.
        assertTrue(host.waitFor("tv-input session 2 tuned to " + uri, 3000));
        assertTrue(host.lines.contains("tv-input session 1 released"));

        // This job answers stop with SUCCESS rather than INVOKE_SUCCESS.
        assertEquals("SUCCESS", host.invoke(id, "{\"func\":\"stop\"}"));
        host.waitMs(50);
        // stop closes every session and removes the view from the layer.
        assertEquals(0, tv.openSessions());
        assertEquals(0, layer.getChildCount());
    }
}
