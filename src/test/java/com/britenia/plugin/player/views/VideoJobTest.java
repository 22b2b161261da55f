/*
 * Drives the "video" player through Host, the way the plugin is loaded. Each test sends JSON
 * commands with host.invoke and checks the string replies. It also checks the callback lines that
 * Host collects in host.lines. setUp runs one 640x360 instance and keeps its id, which event()
 * needs to build the prefix of that instance's callback lines. host.media registers a clip URL
 * with a length in milliseconds, so it must be called before play for that URL. tearDown destroys
 * the plugin so no player or timer carries over into the next test.
 */
package com.britenia.plugin.player.views;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job "video" (the positioned video player) run as the host stand-in loads the plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class VideoJobTest {
    /**
     * The channel test reuses this config by swapping only the width and height text, so that
     * substring must stay exactly as written here.
     */
    private static final String CONFIG = "{\"player\":\"video\",\"x\":0,\"y\":0,\"width\":640,\"height\":360,\"targetPluginId\":\"box\"}";
    private Host host;
    private String id;

    @Before
    public void setUp() {
        host = new Host();
        // run returns the instance id that prefixes every callback line of this player; event()
        // and count() match against it.
        id = host.run(CONFIG);
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
    }

    private String play(String url, String options) {
        // The URL is wrapped in quotes without escaping, so it must contain no quote. The options
        // are spliced in as raw JSON, so callers pass an object literal such as {"autoplay":true}.
        return host.invoke("{\"func\":\"play\",\"args\":{\"url\":\"" + url + "\",\"options\":" + options + "}}");
    }

    private String event(String name) {
        // The event object is left unclosed so the text matches an event with or without an args
        // member.
        return "callback " + id + " {\"event\":\"" + name + "\"";
    }

    private int count(String text) {
        // host.lines is scanned while holding its lock, so callbacks arriving meanwhile cannot
        // change the list under the stream.
        synchronized (host.lines) {
            return (int) host.lines.stream().filter(l -> l.contains(text)).count();
        }
    }

    @Test
    public void playSeekToTheEndReportsEventsAndState() {
        // The clip is registered as 1500 ms, which is why duration later answers "1.5" (seconds).
        host.media("http://clips/a.mp4", 1500);
        assertEquals("INVOKE_SUCCESS", play("http://clips/a.mp4", "{\"autoplay\":true}"));
        assertTrue(host.waitFor(event("canplay"), 3000));
        assertEquals("{\"playerState\":\"playing\"}", host.invoke("{\"func\":\"getState\"}"));
        assertEquals("1.5", host.invoke("{\"func\":\"duration\"}"));

        // A seek to 1 s inside the 1.5 s clip should emit seeking then seeked, and leave
        // currentTime at 1.0 or more.
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"seekTo\",\"args\":{\"seekPos\":1}}"));
        assertTrue(host.waitFor(event("seeking"), 1000));
        assertTrue(host.waitFor(event("seeked"), 1000));
        assertTrue(Double.parseDouble(host.invoke("{\"func\":\"currentTime\"}")) >= 1.0);

        // About 0.5 s of the clip remains after the seek, so ended arrives well within 3 s and the
        // state becomes playEnd.
        assertTrue(host.waitFor(event("ended"), 3000));
        assertEquals("{\"playerState\":\"playEnd\"}", host.invoke("{\"func\":\"getState\"}"));
        host.invoke("{\"func\":\"stop\"}");
        assertEquals("{\"playerState\":\"stopped\"}", host.invoke("{\"func\":\"getState\"}"));
        // A play with no url is refused even from the stopped state.
        assertEquals("INVOKE_ERROR", host.invoke("{\"func\":\"play\",\"args\":{\"options\":{}}}"));
    }

    @Test
    public void playNextFalseEndsAndPlayNextTrueAdvancesToTheNextId() {
        host.media("http://clips/a.mp4", 300);
        // In the first pass, with playNext false, the 300 ms clip ends normally. In the second
        // pass, with playNext true, it reports playitemclick with the id after curId "a", which is
        // "b", and no second ended. So each count below is exactly 1.
        for (boolean next : new boolean[] {false, true}) {
            host.invoke("{\"func\":\"setPlayListInfo\",\"args\":{\"curId\":\"a\",\"list\":[{\"id\":\"a\"},{\"id\":\"b\"}],\"playNext\":" + next + "}}");
            play("http://clips/a.mp4", "{\"autoplay\":true}");
            // 800 ms leaves room for the 300 ms clip to finish before the next pass or the counts.
            host.waitMs(800);
        }
        assertEquals(1, count(event("ended")));
        assertEquals(1, count(event("playitemclick") + ",\"args\":\"b\"}"));
    }

    @Test
    public void seekToRefusesNegativeIgnoresUnderOneSecondAndSeeksFromOne() {
        // A negative position fails outright. A position of 0.5 is accepted but emits no seeking
        // event; only the seek to 1 emits one.
        assertEquals("INVOKE_ERROR", host.invoke("{\"func\":\"seekTo\",\"args\":{\"seekPos\":-1}}"));
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"seekTo\",\"args\":{\"seekPos\":0.5}}"));
        assertEquals(0, count(event("seeking")));
        assertEquals("INVOKE_SUCCESS", host.invoke("{\"func\":\"seekTo\",\"args\":{\"seekPos\":1}}"));
        assertEquals(1, count(event("seeking")));
    }

    @Test
    public void firstErrorReplaysOnTheOtherEngineAndOnlyTheSecondIsReported() {
        // The MediaPlayer stand-in knows no such clip (first error); ExoPlayer finds no file (second).
        play("file:///nowhere/missing.wav", "{\"autoplay\":true}");
        // Both engines are tried in turn before anything is reported, so this waits longer than
        // the other tests.
        assertTrue(host.waitFor(event("error"), 5000));
        // The extra 200 ms would let a late duplicate error line arrive, so that the count below
        // would catch it.
        host.waitMs(200);
        assertEquals(1, count(event("error")));
        // 2005 = media3 ERROR_CODE_IO_FILE_NOT_FOUND: the reported error is the ExoPlayer one.
        assertTrue(host.waitFor(event("error") + ",\"args\":\"(2005, 0)\"}", 100));
        assertEquals("{\"playerState\":\"error\"}", host.invoke("{\"func\":\"getState\"}"));
    }

    @Test
    public void loopOnMediaPlayerKeepsPlayingAfterTheFirstPass() {
        // This 400 ms looping clip should restart and emit a second canplay instead of ending.
        host.media("http://clips/loop.mp4", 400);
        play("http://clips/loop.mp4", "{\"autoplay\":true,\"loop\":true}");
        assertTrue(host.waitFor(event("canplay"), 3000));
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for at most 5 s until the loop's second canplay appears.
        while (count(event("canplay")) < 2 && System.currentTimeMillis() < end) {
            host.waitMs(20);
        }
        assertEquals(2, count(event("canplay")));
        host.waitMs(150);
        // After the restart, position has advanced past zero, and no ended event was ever sent.
        assertTrue(Double.parseDouble(host.invoke("{\"func\":\"currentTime\"}")) > 0);
        assertEquals(0, count(event("ended")));
    }

    @Test
    public void currentTimeOfExoPlayerIsReadOnItsThread() throws Exception {
        // plPlayerEnabled routes playback to ExoPlayer, which reads a real file, so a WAV is
        // written to a temp file.
        File wav = File.createTempFile("clip", ".wav");
        wav.deleteOnExit();
        // 8000 samples at the fixed 8000 Hz rate make exactly 1 s, which is why duration answers
        // "1.0".
        writeSilentWav(wav, 8000);
        play(wav.toURI().toString(), "{\"autoplay\":true,\"plPlayerEnabled\":true}");
        assertTrue(host.waitFor(event("canplay"), 5000));
        host.waitMs(300);
        assertEquals("1.0", host.invoke("{\"func\":\"duration\"}"));
        assertTrue(Double.parseDouble(host.invoke("{\"func\":\"currentTime\"}")) > 0);
        assertFalse(host.lines.stream().anyMatch(l -> l.contains(event("error"))));
    }

    @Test
    public void channelUpInLiveModeBeforeAnyListIsSetIsIgnored() {
        host.media("http://clips/live.mp4", 10000);
        // A second instance, full screen at 1920x1080, is addressed by its own id through the
        // two-argument invoke.
        String full = host.run(CONFIG.replace("\"width\":640,\"height\":360", "\"width\":1920,\"height\":1080"));
        host.invoke(full, "{\"func\":\"play\",\"args\":{\"url\":\"http://clips/live.mp4\",\"options\":"
                + "{\"autoplay\":true,\"controls\":true,\"extra\":{\"liveUIMode\":\"1\"}}}}");
        // The view is looked up by player id in the window, so keys go straight to this player's
        // view.
        QsyPlayerView view = find(host.window, full);
        host.waitMs(5500);  // the control bar hides; up then switches channel
        // The key is consumed (true), yet without a playlist it must not produce a playitemclick
        // callback.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
        host.waitMs(100);
        assertEquals(0, count("playitemclick"));
    }

    /**
     * Depth-first search that returns the first QsyPlayerView whose id matches, or null.
     */
    private static QsyPlayerView find(View v, String playerId) {
        if (v instanceof QsyPlayerView && playerId.equals(((QsyPlayerView) v).getPlayerId())) {
            return (QsyPlayerView) v;
        }
        // The instanceof test sits in the loop condition, so a leaf view runs no iterations and
        // falls through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            QsyPlayerView found = find(((ViewGroup) v).getChildAt(i), playerId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** One second of 8 kHz mono 16-bit PCM silence. */
    private static void writeSilentWav(File f, int samples) throws Exception {
        // The buffer is a 44-byte header plus 2 bytes per 16-bit sample. Its untouched data part
        // stays zero, which is silence.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the file length minus 8, that is 36 + data bytes. The fmt chunk is 16 bytes
        // and gives PCM (1), mono, 8000 Hz, byte rate 16000 (8000 × 2), block align 2 and 16 bits.
        // The data chunk size follows.
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        try (FileOutputStream o = new FileOutputStream(f)) {
            // The whole backing array is written, including the zero samples after the header,
            // whatever the buffer's position.
            o.write(b.array());
        }
    }
}
