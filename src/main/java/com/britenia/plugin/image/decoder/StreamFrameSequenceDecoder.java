/*
 * Lets Glide decode an InputStream that holds a GIF or an animated WebP into a
 * FrameSequenceDrawable. handles() returns false when animation is disabled. Otherwise it
 * identifies the format with Glide's parsers, using the array pool for scratch buffers. It accepts
 * GIF outright, and it accepts WebP only when AnimatedWebpHeaderParser reports an animated type.
 * decode() passes the stream to the native FrameSequence decoder and wraps the drawable, which
 * draws into bitmaps from the injected provider, in a FrameSequenceDrawableResource.
 */
package com.britenia.plugin.image.decoder;

import android.support.rastermill.FrameSequence;
import android.support.rastermill.FrameSequenceDrawable;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.britenia.sunday.plugin.base.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class StreamFrameSequenceDecoder implements ResourceDecoder<InputStream, FrameSequenceDrawable> {
    private static final String TAG = "StreamFrameSequenceDecoder";
    private static final boolean DEBUG = true;

    private final List<ImageHeaderParser> parsers;
    private final ArrayPool byteArrayPool;
    private final FrameSequenceDrawable.BitmapProvider mProvider;

    public StreamFrameSequenceDecoder(List<ImageHeaderParser> parsers, ArrayPool byteArrayPool,
                                      FrameSequenceDrawable.BitmapProvider provider) {
        this.parsers = parsers;
        this.byteArrayPool = byteArrayPool;
        this.mProvider = provider;
    }

    @Override
    public boolean handles(InputStream source, Options options) throws IOException {
        if ((boolean)options.get(GifOptions.DISABLE_ANIMATION)) {
            return false;
        }
        ImageHeaderParser.ImageType type = ImageHeaderParserUtils.getType(parsers, source, byteArrayPool);
        if (type == ImageHeaderParser.ImageType.GIF) {
            return true;
        } else if (type == ImageHeaderParser.ImageType.WEBP_A) {
            // This check shares the same stream and array pool as the general header check just
            // before it. Anything other than an animated WebP type gives false.
            AnimatedWebpHeaderParser.WebpImageType webpImageType = AnimatedWebpHeaderParser.getType(source, byteArrayPool);
            return AnimatedWebpHeaderParser.isAnimatedWebpType(webpImageType);
        }
        return false;
    }

    @Override
    public Resource<FrameSequenceDrawable> decode(InputStream source, int width, int height, Options options) throws IOException {
        // This line logs on every decode call.
        Log.i(TAG, "StreamFrameSequenceDecoder.decode");
        FrameSequence frameSequence = FrameSequence.decodeStream(source);
        FrameSequenceDrawable drawable;
        // If the native decoder cannot parse the stream, null is returned and no drawable is
        // created.
        if (frameSequence == null) {
            return null;
        }

        // The requested width and height are ignored, so frames are drawn at the sequence's own
        // size.
        drawable = new FrameSequenceDrawable(frameSequence, mProvider);

        return new FrameSequenceDrawableResource(drawable);
    }
}
