/*
 * Registers the native GIF and animated-WebP decoders with the application's Glide instance. It
 * reads the array pool and header parsers from Glide and builds one bitmap provider. It then puts
 * a stream decoder and a ByteBuffer decoder ahead of Glide's own entries in the GIF bucket, and
 * both share that provider.
 */
package com.britenia.plugin.image.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.rastermill.FrameSequenceDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.britenia.sunday.plugin.base.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class FrameSequenceHandler {

    /**
     * 注册native 解析器和 webp解析器。
     */
    public static void registerComponents(Context context) {
        Glide glide = Glide.get(context);
        ArrayPool arrayPool = glide.getArrayPool();
        Registry registry = glide.getRegistry();
        List<ImageHeaderParser> parsers = registry.getImageHeaderParsers();

        // There is no pooling here: each request gets a new ARGB_8888 bitmap. A released bitmap is
        // recycled unless it is null or already recycled.
        FrameSequenceDrawable.BitmapProvider provider = new FrameSequenceDrawable.BitmapProvider() {
            @Override
            public Bitmap acquireBitmap(int minWidth, int minHeight) {
                return Bitmap.createBitmap(minWidth, minHeight, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void releaseBitmap(Bitmap bitmap) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        };
        // prepend places both decoders before the built-in GIF decoders, so they are tried first.
        // Input whose handles() returns false falls through to the next decoder.
        registry.prepend(Registry.BUCKET_GIF, InputStream.class, FrameSequenceDrawable.class,
                new StreamFrameSequenceDecoder(parsers, arrayPool, provider))
                .prepend(Registry.BUCKET_GIF, ByteBuffer.class, FrameSequenceDrawable.class,
                        new ByteBufferFrameSequenceDecoder(parsers, provider));

        Log.i("GlideRegistryHelper", "register webp and gif native decoder success.");
    }
}
