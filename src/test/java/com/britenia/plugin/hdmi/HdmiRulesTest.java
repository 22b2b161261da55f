/*
 * Checks two rules behind the hdmi job, using a HostTvInput fake installed as the TV input
 * service: which HDMI input the player tunes to as input states change, and how
 * DeviceInfo.hasTvInputFeature answers. Each test builds a HostTvInput from typed inputs, sets
 * some input states, installs it, and then reads either the host's printed lines or the boolean
 * answer. forgetTvInputService runs before and after each test and between installs in the feature
 * test. The one install not preceded by that call gets back the earlier answer.
 */
package com.britenia.plugin.hdmi;

import android.app.Application;
import android.media.tv.TvInputInfo;
import android.net.Uri;

import com.britenia.plugin.host.Host;
import com.britenia.plugin.host.HostTvInput;
import com.britenia.sunday.plugin.base.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static android.media.tv.TvInputManager.INPUT_STATE_CONNECTED;
import static android.media.tv.TvInputManager.INPUT_STATE_CONNECTED_STANDBY;
import static android.media.tv.TvInputManager.INPUT_STATE_DISCONNECTED;
import static com.britenia.plugin.hdmi.HdmiJobTest.forgetTvInputService;
import static com.britenia.plugin.host.HostTvInput.input;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the job "hdmi" rests on: which input is played, and DeviceInfo's TV-input check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class HdmiRulesTest {
    /**
     * Input ids for the fake. The list order given to HostTvInput and the type passed to
     * input(...) decide which input is played, not these names.
     */
    private static final String TUNER = "t.tv/.TunerService/HW0";
    private static final String HDMI1 = "h.tv/.HdmiService/HW1";
    private static final String HDMI2 = "h.tv/.HdmiService/HW2";
    private static final String HDMI3 = "h.tv/.HdmiService/HW3";

    @Before
    public void setUp() {
        forgetTvInputService();
    }

    @After
    public void tearDown() {
        forgetTvInputService();
    }

    /**
     * Builds the expected log text with the id run through Uri.encode, which percent-encodes each
     * slash; for example, h.tv/.HdmiService/HW3 becomes h.tv%2F.HdmiService%2FHW3 at the end of
     * the passthrough uri.
     */
    private static String tuned(String inputId) {
        return "tuned to content://android.media.tv/passthrough/" + Uri.encode(inputId);
    }

    /** The first HDMI input in list order whose state is exactly CONNECTED; tuners and standby inputs are skipped. */
    @Test
    public void playsTheFirstConnectedHdmiInputAndSwitchesWhenAnEarlierOneConnects() {
        Host host = new Host();
        try {
            // The tuner is first in the list, so picking by list order alone would choose it; it
            // has to be skipped by its type.
            HostTvInput tv = new HostTvInput(host::print, input(TUNER, TvInputInfo.TYPE_TUNER),
                input(HDMI1, TvInputInfo.TYPE_HDMI), input(HDMI2, TvInputInfo.TYPE_HDMI), input(HDMI3, TvInputInfo.TYPE_HDMI));
            // With HDMI1 in standby and HDMI2 disconnected, HDMI3 keeps the state it started with,
            // and the first session goes to it.
            tv.setState(HDMI1, INPUT_STATE_CONNECTED_STANDBY);
            tv.setState(HDMI2, INPUT_STATE_DISCONNECTED);
            tv.install(host.activity);
            // targetPluginId names the container for the view; the box is 640x360 at the origin.
            host.run("{\"player\":\"hdmi\",\"x\":0,\"y\":0,\"width\":640,\"height\":360,\"targetPluginId\":\"zlzp-hostApp\"}");
            assertTrue(host.waitFor("session 1 " + tuned(HDMI3), 3000));

            // HDMI1 is earlier in the list than HDMI3, so once HDMI1 is CONNECTED the player opens
            // a second session on it.
            tv.setState(HDMI1, INPUT_STATE_CONNECTED);
            assertTrue(host.waitFor("session 2 " + tuned(HDMI1), 3000));
            // leaving CONNECTED is no event the player acts on: it keeps the input
            tv.setState(HDMI1, INPUT_STATE_DISCONNECTED);
            // A short wait gives the player time to react before the check that session 2 was not
            // released.
            host.waitMs(100);
            assertFalse(host.lines.contains("tv-input session 2 released"));
        } finally {
            // destroyPlugin sits in finally so a failed assertion still tears the plugin down; the
            // short wait comes before the next test starts.
            host.destroyPlugin();
            host.waitMs(50);
        }
    }

    /** True only when the service lists an HDMI input (in any state); the first answer is kept for the process. */
    @Test
    public void tvInputFeatureNeedsAListedHdmiInputAndKeepsItsFirstAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing is installed yet, so the answer is false.
        assertFalse(DeviceInfo.hasTvInputFeature(app));

        forgetTvInputService();
        new HostTvInput(s -> { }).install(app);
        // An empty input list also gives false.
        assertFalse(DeviceInfo.hasTvInputFeature(app));

        forgetTvInputService();
        new HostTvInput(s -> { }, input(TUNER, TvInputInfo.TYPE_TUNER)).install(app);
        // A tuner alone gives false; only an HDMI type counts.
        assertFalse(DeviceInfo.hasTvInputFeature(app));

        forgetTvInputService();
        HostTvInput hdmi = new HostTvInput(s -> { }, input(TUNER, TvInputInfo.TYPE_TUNER), input(HDMI1, TvInputInfo.TYPE_HDMI));
        // The HDMI input is disconnected and still counts, because only its listing is needed, not
        // its state.
        hdmi.setState(HDMI1, INPUT_STATE_DISCONNECTED);
        hdmi.install(app);
        assertTrue(DeviceInfo.hasTvInputFeature(app));

        new HostTvInput(s -> { }).install(app);
        // No forgetTvInputService call comes before this install, so the true answer from above is
        // returned even though this service lists nothing.
        assertTrue(DeviceInfo.hasTvInputFeature(app));
    }
}
