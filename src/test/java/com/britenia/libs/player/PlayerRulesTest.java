package com.britenia.libs.player;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Rules of the player stack under the video job: the render's fit/fill measure and the Exo engine's duration. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    private static String measure(View v, int width, int height) {
        // EXACTLY specs offer the whole box; the render then sets its own measured size.
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void fillModeFillStretchesAndAnyOtherFitsTheVideoAspect() {
        VodView vod = VideoPlayer.create(RuntimeEnvironment.getApplication(), VideoPlayer.DECODER_MEDIA_PLAYER,
                VideoPlayer.RENDER_TYPE_TEXTURE_VIEW);
        RenderTextureView render = (RenderTextureView) vod.getChildAt(0);
        // Any mode other than "fill" keeps the video's aspect.
        vod.setFillMode("auto");
        assertEquals("1920x1080", measure(render, 1920, 1080));  // video size not known yet
        render.updateVideoSize(640, 480);
        // 640x480 is 4:3. In 1920x1080 the height limits the size: 1080 * 4 / 3 = 1440.
        assertEquals("1440x1080", measure(render, 1920, 1080));
        // In portrait 1080x1920 the width limits the size: 1080 * 3 / 4 = 810.
        assertEquals("1080x810", measure(render, 1080, 1920));
        vod.setFillMode("fill");
        assertEquals("1920x1080", measure(render, 1920, 1080));
    }

    @Test
    public void exoReportsAnUnknownDurationAsZero() {
        ExoMediaPlayer exo = new ExoMediaPlayer(RuntimeEnvironment.getApplication());
        try {
            // With no media set, the duration is unknown and reads 0.
            assertEquals(0, exo.getDuration());
        } finally {
            // Releasing in finally frees the engine even when the assertion fails.
            exo.release();
        }
    }
}
