/*
 * Checks the two frame-sequence decoders, one reading a ByteBuffer and one reading an InputStream,
 * and also checks AnimatedWebpHeaderParser. The WebP test images are built in memory from RIFF
 * chunks by chunk, riff and extended, and the caller picks the VP8X flag byte. The GIF and PNG
 * bytes are Base64-decoded from ImageJobTest constants. handles feeds the same bytes to both
 * decoders and asserts that they agree, so each expectation covers both decoders. The
 * header-parser test also checks that reading the type leaves the buffer or stream where it
 * started.
 */
package com.britenia.plugin.image.decoder;

import android.graphics.Bitmap;
import android.support.rastermill.FrameSequenceDrawable;

import com.britenia.plugin.image.ImageJobTest;
import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.gif.GifOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The frame-sequence decoders MyPlugin puts first in Glide's GIF bucket, and the WebP header rules they use. */
@RunWith(RobolectricTestRunner.class)
public class FrameSequenceDecodersTest {
    /**
     * Decoded once when the class loads; both tests only read these arrays.
     */
    private static final byte[] GIF = Base64.getDecoder().decode(ImageJobTest.GIF);
    private static final byte[] PNG = Base64.getDecoder().decode(ImageJobTest.PNG);
    /**
     * Bits ORed into the first VP8X payload byte by extended. ALPHA alone makes a still extended
     * file, and adding ANIMATION makes an animated one.
     */
    private static final int ANIMATION = 0x02;
    private static final int ALPHA = 0x10;

    /**
     * One parser list shared by both decoders; the stream decoder and getType(in, pool) also take
     * the array pool.
     */
    private final List<ImageHeaderParser> parsers = Collections.singletonList(new DefaultImageHeaderParser());
    private final LruArrayPool pool = new LruArrayPool();
    /**
     * Hands out a new ARGB_8888 bitmap of the requested size on each request, and takes nothing
     * back on release.
     */
    private final FrameSequenceDrawable.BitmapProvider bitmaps = new FrameSequenceDrawable.BitmapProvider() {
        @Override
        public Bitmap acquireBitmap(int w, int h) {
            return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void releaseBitmap(Bitmap bitmap) {
        }
    };
    private final ByteBufferFrameSequenceDecoder bufferDecoder = new ByteBufferFrameSequenceDecoder(parsers, bitmaps);
    private final StreamFrameSequenceDecoder streamDecoder = new StreamFrameSequenceDecoder(parsers, pool, bitmaps);

    /**
     * Builds one RIFF chunk: four ASCII bytes, the payload length as a 32-bit little-endian value,
     * the payload, and one zero pad byte when the length is odd. For the 5-byte VP8L payload that
     * is 4 + 4 + 5 + 1 = 14 bytes, while the length field still says 5.
     */
    private static byte[] chunk(String fourcc, byte[] payload) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int n = payload.length;
        o.writeBytes(fourcc.getBytes(StandardCharsets.US_ASCII));
        o.writeBytes(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        o.writeBytes(payload);
        if ((n & 1) == 1) o.write(0);
        return o.toByteArray();
    }

    /**
     * Wraps the chunks in a RIFF chunk whose payload starts with WEBP. Its length field counts
     * WEBP plus every chunk, padding included, but not the 8-byte RIFF header.
     */
    private static byte[] riff(byte[]... chunks) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes("WEBP".getBytes(StandardCharsets.US_ASCII));
        for (byte[] c : chunks) body.writeBytes(c);
        return chunk("RIFF", body.toByteArray());
    }

    /** VP8X with these flags on a 6x4 canvas, then two 3x2 lossless frames of 100 and 250 ms. */
    private static byte[] extended(int flags) {
        // One VP8L chunk, reused after each frame header inside both ANMF chunks.
        byte[] vp8l = chunk("VP8L", new byte[]{0x2f, 2, (byte) 0x40, 0, 0x10});
        byte[] f1 = new byte[]{0, 0, 0, 0, 0, 0, 2, 0, 0, 1, 0, 0, 100, 0, 0, 0};
        byte[] f2 = new byte[]{1, 0, 0, 1, 0, 0, 2, 0, 0, 1, 0, 0, (byte) 250, 0, 0, 2};
        return riff(chunk("VP8X", new byte[]{(byte) flags, 0, 0, 0, 5, 0, 0, 3, 0, 0}),
                chunk("ANIM", new byte[]{0, 0, 0, 0, 0, 0}),
                chunk("ANMF", concat(f1, vp8l)), chunk("ANMF", concat(f2, vp8l)));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Each decoder gets its own wrapper around the bytes, so one decoder's reads cannot move the
     * other's position. A disagreement fails the test before the result is used.
     */
    private boolean handles(byte[] bytes, Options options) throws Exception {
        boolean byBuffer = bufferDecoder.handles(ByteBuffer.wrap(bytes), options);
        boolean byStream = streamDecoder.handles(new BufferedInputStream(new ByteArrayInputStream(bytes)), options);
        assertEquals(byBuffer, byStream);
        return byBuffer;
    }

    @Test
    public void decodersTakeGifAndAnimatedWebpOnlyWhileAnimationIsAllowed() throws Exception {
        Options options = new Options();
        // A GIF and an animated WebP are both taken with default options.
        assertTrue(handles(GIF, options));
        assertTrue(handles(extended(ANIMATION | ALPHA), options));
        // Without the ANIMATION bit the extended WebP is refused, as is the PNG.
        assertFalse(handles(extended(ALPHA), options));
        assertFalse(handles(PNG, options));
        // With GifOptions.DISABLE_ANIMATION set, even the GIF is refused.
        assertFalse(handles(GIF, new Options().set(GifOptions.DISABLE_ANIMATION, true)));
    }

    @Test
    public void webpHeaderParserTellsAnimatedWebpApartAndLeavesTheInputWhereItWas() throws Exception {
        // Three leading bytes and position 3 make the parser start mid-buffer. The position check
        // afterwards shows it restores 3, not 0 and not the end.
        ByteBuffer buffer = ByteBuffer.wrap(concat(new byte[3], extended(ANIMATION)));
        buffer.position(3);
        assertTrue(AnimatedWebpHeaderParser.isAnimatedWebpType(AnimatedWebpHeaderParser.getType(buffer)));
        assertEquals(3, buffer.position());
        assertFalse(AnimatedWebpHeaderParser.isAnimatedWebpType(AnimatedWebpHeaderParser.getType(ByteBuffer.wrap(extended(ALPHA)))));
        InputStream in = new BufferedInputStream(new ByteArrayInputStream(extended(ANIMATION | ALPHA)));
        assertTrue(AnimatedWebpHeaderParser.isAnimatedWebpType(AnimatedWebpHeaderParser.getType(in, pool)));
        // 'R' is the first byte of RIFF, so the stream was back where getType found it.
        // BufferedInputStream provides the mark and reset support this needs.
        assertEquals('R', in.read());
    }
}
