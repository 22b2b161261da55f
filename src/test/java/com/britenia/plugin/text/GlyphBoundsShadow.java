// Test shadow for Paint's text bounds, which LEGACY graphics leaves empty: each character is a square of the text size.
package com.britenia.plugin.text;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

@Implements(Paint.class)
public class GlyphBoundsShadow extends ShadowPaint {
    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        bounds.set(0, 0, Math.round(getTextSize() * (end - start)), Math.round(getTextSize()));
    }

    /** Named too, so a sandbox that made TextPaints with the plain shadow before makes them with this one. */
    @Implements(TextPaint.class)
    public static class OfTextPaint extends GlyphBoundsShadow {
    }
}
