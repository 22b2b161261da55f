package com.britenia.plugin.image.decoder;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Tells the kinds of WebP apart from the RIFF header and the first chunk, so that animated WebP
 * can be sent to the frame-sequence decoders.
 */
public class AnimatedWebpHeaderParser {

    public enum WebpImageType {
        WEBP_SIMPLE,
        WEBP_LOSSLESS,
        WEBP_LOSSLESS_WITH_ALPHA,
        WEBP_EXTENDED,
        WEBP_EXTENDED_WITH_ALPHA,
        WEBP_EXTENDED_ANIMATED,
        NONE_WEBP
    }

    // "RIFF" size "WEBP" (12 bytes), chunk fourcc and size (8), and the first 5 bytes of its data
    private static final int HEADER_SIZE = 25;
    // VP8X flags, in the first byte of the chunk data
    private static final int VP8X_ANIMATION_FLAG = 0x02;
    private static final int VP8X_ALPHA_FLAG = 0x10;
    // VP8L: after the 0x2f signature, 14 bits width, 14 bits height, then the alpha bit
    private static final int VP8L_ALPHA_FLAG = 0x10;

    /**
     * Reads the header from the buffer's position; the position is left where it was.
     */
    public static WebpImageType getType(ByteBuffer buffer) {
        int start = buffer.position();
        // A short buffer is copied only up to its end, and getType then judges from fewer bytes.
        int size = Math.min(HEADER_SIZE, buffer.remaining());
        byte[] header = new byte[size];
        for (int i = 0; i < size; i++) {
            // Absolute get leaves the position unchanged.
            header[i] = buffer.get(start + i);
        }
        return getType(header, size);
    }

    /**
     * Reads the header and resets the stream to where it was; a stream that cannot be reset is not
     * read.
     */
    public static WebpImageType getType(InputStream is, ArrayPool byteArrayPool) throws IOException {
        // A stream that cannot reset would lose its header, so it is reported as NONE_WEBP without
        // reading.
        if (!is.markSupported()) return WebpImageType.NONE_WEBP;
        // The read limit of HEADER_SIZE covers everything read below.
        is.mark(HEADER_SIZE);
        // The pooled array may be longer than HEADER_SIZE, but only the first size bytes are used.
        byte[] header = byteArrayPool.get(HEADER_SIZE, byte[].class);
        try {
            int size = 0;
            int n;
            // read may return fewer bytes than asked for, so the loop goes on until 25 bytes are
            // read or the stream ends.
            while (size < HEADER_SIZE && (n = is.read(header, size, HEADER_SIZE - size)) != -1) {
                size += n;
            }
            is.reset();
            return getType(header, size);
        } finally {
            byteArrayPool.put(header);
        }
    }

    public static boolean isAnimatedWebpType(WebpImageType type) {
        return type == WebpImageType.WEBP_EXTENDED_ANIMATED;
    }

    private static WebpImageType getType(byte[] header, int size) {
        // 21 bytes reach header[20], the VP8X flag byte, the last byte the VP8X test needs.
        if (size < 21 || !matches(header, 0, "RIFF") || !matches(header, 8, "WEBP")) {
            return WebpImageType.NONE_WEBP;
        }
        if (matches(header, 12, "VP8 ")) {
            return WebpImageType.WEBP_SIMPLE;
        }
        if (matches(header, 12, "VP8L")) {
            // A VP8L header cut off before byte 24 is taken to have no alpha.
            if (size < HEADER_SIZE) return WebpImageType.WEBP_LOSSLESS;
            // Byte 24 holds bits 24 to 31 of the 32 bits after the signature, and its 0x10 bit is
            // bit 28, the alpha bit.
            return (header[24] & VP8L_ALPHA_FLAG) != 0
                    ? WebpImageType.WEBP_LOSSLESS_WITH_ALPHA : WebpImageType.WEBP_LOSSLESS;
        }
        if (matches(header, 12, "VP8X")) {
            // The byte is sign-extended, but both masks test only low bits.
            int flags = header[20];
            // The animation flag is tested first, so an animated image with alpha still counts as
            // animated.
            if ((flags & VP8X_ANIMATION_FLAG) != 0) return WebpImageType.WEBP_EXTENDED_ANIMATED;
            return (flags & VP8X_ALPHA_FLAG) != 0
                    ? WebpImageType.WEBP_EXTENDED_WITH_ALPHA : WebpImageType.WEBP_EXTENDED;
        }
        return WebpImageType.NONE_WEBP;
    }

    private static boolean matches(byte[] header, int offset, String fourcc) {
        for (int i = 0; i < 4; i++) {
            // Bytes are compared with chars, which holds for the ASCII fourcc codes, the space in
            // "VP8 " included.
            if (header[offset + i] != fourcc.charAt(i)) return false;
        }
        return true;
    }
}
