/*
 * Lets Glide turn an in-memory ByteBuffer that holds a GIF or an animated WebP into a
 * FrameSequenceDrawable. Glide calls handles() first, and handles() refuses when animation is
 * disabled in the options. Otherwise it checks the header with the shared parser list and, for
 * WebP, again with AnimatedWebpHeaderParser. Only when handles() returns true does decode() pass
 * the buffer to the native FrameSequence decoder and wrap the result in a
 * FrameSequenceDrawableResource.
 */
package com.britenia.plugin.image.decoder;

import android.support.rastermill.FrameSequence;
import android.support.rastermill.FrameSequenceDrawable;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.britenia.sunday.plugin.base.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class ByteBufferFrameSequenceDecoder implements ResourceDecoder<ByteBuffer, FrameSequenceDrawable> {
    private static final String TAG = "ByteBufferFrameSequenceDecoder";
    private static final boolean DEBUG = false;

    private final List<ImageHeaderParser> parsers;
    private final FrameSequenceDrawable.BitmapProvider mProvider;

    public ByteBufferFrameSequenceDecoder(List<ImageHeaderParser> parsers,
                                          FrameSequenceDrawable.BitmapProvider provider) {
        this.parsers = parsers;
        this.mProvider = provider;
    }

    @Override
    public boolean handles(ByteBuffer source, Options options) throws IOException {
        if ((boolean)options.get(GifOptions.DISABLE_ANIMATION)) {
            return false;
        }

        ImageHeaderParser.ImageType type = ImageHeaderParserUtils.getType(parsers, source);

        if (DEBUG) {
            Log.i(TAG, "get image type: " + type);
        }
        if (type == ImageHeaderParser.ImageType.GIF) {
            if (DEBUG) {
                Log.i(TAG, "handles gif");
            }
            return true;
        } else if (type == ImageHeaderParser.ImageType.WEBP_A) {
            ((Buffer) source).rewind();
            // The buffer was rewound just above, so this second parse reads from the first byte
            // and not from where the general header check left the position.
            AnimatedWebpHeaderParser.WebpImageType webpImageType = AnimatedWebpHeaderParser.getType(source);
            if (DEBUG) {
                Log.i(TAG, "is webp immediate, handles process." + webpImageType);
            }
            // A still WebP returns false here, which leaves it to whichever decoder Glide tries
            // next in the bucket.
            return AnimatedWebpHeaderParser.isAnimatedWebpType(webpImageType);
        }

        return false;
    }

    @Override
    public Resource<FrameSequenceDrawable> decode(ByteBuffer source, int width, int height, Options options) throws IOException {
        if (DEBUG) {
            Log.i(TAG, "decode gif");
        }
        // The requested width, height and options are not used, so the drawable keeps the image's
        // own size.
        FrameSequence frameSequence = FrameSequence.decodeByteBuffer(source);
        FrameSequenceDrawable drawable;
        // Returning null tells Glide this decoder could not produce a resource.
        if (frameSequence == null) {
            return null;
        }

        drawable = new FrameSequenceDrawable(frameSequence, mProvider);


        return new FrameSequenceDrawableResource(drawable);
    }
}
