/*
 * Checks three rules of the player stack. The texture render's measure keeps the video aspect
 * unless the fill mode is "fill". The Exo engine reports an unknown duration as 0. A MediaPlayer
 * engine released before its posted switch to the next item runs does not throw when that task
 * later runs. The measure helper passes EXACTLY specs and returns the measured size as "WxH", so
 * each assert compares one string.
 */
package com.britenia.libs.player;

import android.os.Looper;
import android.view.View;

import com.britenia.libs.player.source.MediaItem;
import com.britenia.libs.player.source.MediaSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of the player stack under the video job: the render's fit/fill measure, the Exo engine's
 * duration and the MediaPlayer engine's switch to a source's next item.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    private static String measure(View v, int width, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void fillModeFillStretchesAndAnyOtherFitsTheVideoAspect() {
        // The render is read as the VodView's first child and cast to RenderTextureView, matching
        // the render type asked for here.
        VodView vod = VideoPlayer.create(RuntimeEnvironment.getApplication(), VideoPlayer.DECODER_MEDIA_PLAYER,
                VideoPlayer.RENDER_TYPE_TEXTURE_VIEW);
        RenderTextureView render = (RenderTextureView) vod.getChildAt(0);
        vod.setFillMode("auto");
        // With no video size yet, "auto" fills the whole spec.
        assertEquals("1920x1080", measure(render, 1920, 1080));  // video size not known yet
        render.updateVideoSize(640, 480);
        // A 640 × 480 video is 4:3. In 1920 × 1080 the height limits it, so the width is 1080 × 4
        // / 3 = 1440.
        assertEquals("1440x1080", measure(render, 1920, 1080));
        // In a portrait 1080 × 1920 spec the width limits it, so the height is 1080 × 3 / 4 = 810.
        assertEquals("1080x810", measure(render, 1080, 1920));
        vod.setFillMode("fill");
        // "fill" ignores the 4:3 aspect and takes the full spec.
        assertEquals("1920x1080", measure(render, 1920, 1080));
    }

    @Test
    public void exoReportsAnUnknownDurationAsZero() {
        ExoMediaPlayer exo = new ExoMediaPlayer(RuntimeEnvironment.getApplication());
        // The release sits in finally so the player is freed even when the assert fails.
        try {
            assertEquals(0, exo.getDuration());
        } finally {
            exo.release();
        }
    }

    @Test
    public void mediaPlayerReleasedBeforeItsPostedSwitchToTheNextItemDoesNotThrow() throws Exception {
        String a = "http://clips/rules-a.mp4", b = "http://clips/rules-b.mp4";
        // MediaInfo(300, 0) gives each clip 300 ms of playback and no preparation delay, so
        // prepare and completion happen on looper steps the test controls.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b), new ShadowMediaPlayer.MediaInfo(300, 0));
        MediaSource source = new MediaSource(MediaItem.fromUrl(a), MediaItem.fromUrl(b));
        // As a device does, the stand-in throws IllegalStateException for a call in a wrong state.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        SysMediaPlayer sys;
        try {
            sys = new SysMediaPlayer();
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
        sys.setMediaSource(source);
        sys.prepareAsync();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Idling runs the prepare step, so start() is called in the prepared state.
        main.idle();
        sys.start();
        // Tasks run one at a time until the source has moved to b, so the loop stops with the
        // switch task still queued.
        while (source.getCurrentItem().getUrl().equals(a)) {  // a completes; the switch to b is posted
            main.runOneTask();
        }
        sys.release();
        // The queued switch runs only after release; the test passes if that throws nothing.
        main.idle();
    }
}
