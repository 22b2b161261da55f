/*
 * Drives the audio player job through Host. run starts an instance and returns its id, invoke
 * sends a JSON command and returns the reply text, and events appear as printed "callback <id>
 * ..." lines that waitFor and printed search. Positions rest on real waits, so they are compared
 * with a 0.05 s tolerance.
 */
package com.britenia.plugin.audio;

import com.britenia.plugin.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job "audio": runInstance {"player":"audio"} and its invoke commands, through MyPlugin as the host loads it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class AudioJobTest {
    private static final String CLIP = "http://127.0.0.1:8102/audio1.wav";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
    }

    private boolean printed(String text) {
        // Matches a substring anywhere in any printed line, under the lock of host.lines.
        synchronized (host.lines) {
            return host.lines.stream().anyMatch(l -> l.contains(text));
        }
    }

    /** A plain play (no "options") prepares, starts on request, pauses, and ends with "ended" and no error. */
    @Test
    public void playsAClipWithoutOptionsToItsEnd() {
        host.media(CLIP, 2000);
        String id = host.run("{\"player\":\"audio\"}");
        assertEquals("-1.0", host.invoke("{\"func\":\"duration\"}"));
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"play\",\"args\":{\"url\":\"" + CLIP + "\"}}"));
        assertTrue(host.waitFor("callback " + id + " {\"event\":\"canplay\",\"args\":\"prepared\"}", 2000));
        // The duration of 2 seconds matches the 2000 given to host.media, and currentTime is 0
        // because nothing has started yet.
        assertEquals("{\"playerState\":\"ready\",\"currentTime\":0,\"duration\":2}", host.invoke("{\"func\":\"getState\"}"));
        assertEquals("true", host.invoke("{\"func\":\"paused\"}"));

        host.invoke("{\"func\":\"start\"}");
        host.waitMs(500);
        assertEquals("false", host.invoke("{\"func\":\"paused\"}"));
        // After about 500 ms of playing, the position is 0.5 s, within 0.05.
        assertEquals(0.5, Double.parseDouble(host.invoke("{\"func\":\"currentTime\"}")), 0.05);
        host.invoke("{\"func\":\"pause\"}");
        host.waitMs(50);
        String at = host.invoke("{\"func\":\"currentTime\"}");
        host.waitMs(500);
        // Two reads taken 500 ms apart while paused are equal, so the position is frozen.
        assertEquals(at, host.invoke("{\"func\":\"currentTime\"}"));
        assertTrue(host.invoke("{\"func\":\"getState\"}").startsWith("{\"playerState\":\"paused\""));

        host.invoke("{\"func\":\"start\"}");
        // About 1.5 s of the 2 s clip remain, well within the 3000 ms wait; after ended, the state
        // falls back to idle.
        assertTrue(host.waitFor("callback " + id + " {\"event\":\"ended\",\"args\":\"onCompletion\"}", 3000));
        assertFalse(printed("\"event\":\"error\""));
        assertEquals("{\"playerState\":\"idle\"}", host.invoke("{\"func\":\"getState\"}"));

        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"release\"}"));
        assertEquals("NULL", host.invoke("{\"func\":\"getState\"}"));
    }

    /** start before prepare is kept as the target and applied on prepare; autoplay does the same. */
    @Test
    public void startRequestedWhilePreparingIsAppliedOnPrepare() {
        // Robolectric's MediaInfo(3000, 400) gives a 3000 ms clip whose prepare takes 400 ms, so
        // the start below arrives while the clip is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(3000, 400));
        String id = host.run("{\"player\":\"audio\"}");
        host.invoke("{\"func\":\"play\",\"args\":{\"url\":\"" + CLIP + "\"}}");
        host.invoke("{\"func\":\"start\"}");
        assertEquals("{\"playerState\":\"idle\"}", host.invoke("{\"func\":\"getState\"}"));
        assertEquals("-1.0", host.invoke("{\"func\":\"duration\"}"));
        // 600 ms is past the 400 ms prepare delay, so canplay has fired and the kept start has
        // been applied.
        host.waitMs(600);
        assertTrue(printed("callback " + id + " {\"event\":\"canplay\""));
        assertTrue(host.invoke("{\"func\":\"getState\"}").startsWith("{\"playerState\":\"playing\""));
        assertEquals("3.0", host.invoke("{\"func\":\"duration\"}"));

        // a new play resets the target: only autoplay starts it
        host.invoke("{\"func\":\"play\",\"args\":{\"url\":\"" + CLIP + "\",\"options\":{\"autoplay\":false}}}");
        host.waitMs(600);
        assertEquals("true", host.invoke("{\"func\":\"paused\"}"));
        host.invoke("{\"func\":\"play\",\"args\":{\"url\":\"" + CLIP + "\",\"options\":{\"autoplay\":true,\"muted\":true}}}");
        host.waitMs(600);
        assertEquals("false", host.invoke("{\"func\":\"paused\"}"));
    }

    /** startPos (seconds) is where the clip starts; loop plays it again instead of ending. */
    @Test
    public void startPosAndLoopOptions() {
        host.media(CLIP, 2000);
        String id = host.run("{\"player\":\"audio\"}");
        host.invoke("{\"func\":\"play\",\"args\":{\"url\":\"" + CLIP + "\",\"options\":{\"autoplay\":true,\"loop\":true,\"startPos\":1.2}}}");
        host.waitMs(300);
        // Starting at 1.2 s and playing for 300 ms gives 1.5 s.
        assertEquals(1.5, Double.parseDouble(host.invoke("{\"func\":\"currentTime\"}")), 0.05);
        host.waitMs(1200);
        // 1.5 s plus 1.2 s is 2.7 s, which is past the 2 s end. Looping wraps it to 0.7 s, and no
        // ended event is sent.
        assertEquals(0.7, Double.parseDouble(host.invoke("{\"func\":\"currentTime\"}")), 0.05);
        assertFalse(printed("callback " + id + " {\"event\":\"ended\""));
    }

    /** A clip the engine cannot open gives one error event and leaves the player idle; stop drops the decoder. */
    @Test
    public void errorsAndRejectedCommands() {
        String id = host.run("{\"player\":\"audio\"}");
        // missing.wav has no media info registered with the shadow player, unlike CLIP.
        host.invoke("{\"func\":\"play\",\"args\":{\"url\":\"http://127.0.0.1:8102/missing.wav\"}}");
        host.waitMs(200);
        synchronized (host.lines) {
            assertEquals(1, host.lines.stream().filter(l -> l.startsWith("callback " + id + " {\"event\":\"error\"")).count());
        }
        // The error args text is matched exactly, and the count above shows it is sent only once.
        assertTrue(printed("callback " + id + " {\"event\":\"error\",\"args\":\"error(2001, -2)\"}"));
        assertEquals("{\"playerState\":\"idle\"}", host.invoke("{\"func\":\"getState\"}"));

        // no url: reported as 2029 and nothing is played
        host.invoke("{\"func\":\"play\",\"args\":{\"options\":{\"autoplay\":true}}}");
        // The code is nested in a JSON string inside the printed line, so its quotes appear
        // backslash-escaped.
        assertTrue(printed("\\\"errorCode\\\":\\\"2029\\\""));
        assertEquals("INVOKE_ERROR", host.invoke("{\"func\":\"seek\"}"));
        // A command without func is rejected as well.
        assertEquals("INVOKE_ERROR", host.invoke("{\"args\":{}}"));

        host.media(CLIP, 2000);
        host.invoke("{\"func\":\"play\",\"args\":{\"url\":\"" + CLIP + "\",\"options\":{\"autoplay\":true}}}");
        host.waitMs(300);
        host.invoke("{\"func\":\"stop\"}");
        assertEquals("{\"playerState\":\"idle\"}", host.invoke("{\"func\":\"getState\"}"));
        // stop resets the position to 0.0 as well as the state.
        assertEquals("0.0", host.invoke("{\"func\":\"currentTime\"}"));
        host.invoke("{\"func\":\"start\"}");
        host.waitMs(2500);
        // start after stop plays nothing: 2500 ms is longer than the 2 s clip, yet no ended event
        // appears.
        assertFalse(printed("callback " + id + " {\"event\":\"ended\""));
    }
}
