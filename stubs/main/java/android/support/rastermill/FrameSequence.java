// Stand-in for AOSP rastermill's FrameSequence (native libframesequence): GIF is decoded in Java by Glide's StandardGifDecoder; any other format gives null.
package android.support.rastermill;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A parsed animation: its size, its frames and their delays. Frames are decoded one after another
 * by a {@link State}.
 */
public class FrameSequence {
    private final GifHeader mHeader;
    private final ByteBuffer mData;

    private FrameSequence(GifHeader header, ByteBuffer data) {
        mHeader = header;
        mData = data;
    }

    /**
     * Parses the bytes from the buffer's position to its limit; the buffer itself is not moved.
     * Returns null when they are not a GIF with at least one frame.
     */
    public static FrameSequence decodeByteBuffer(ByteBuffer buffer) {
        if (buffer == null) throw new IllegalArgumentException("buffer is null");
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return decode(bytes);
    }

    /**
     * Reads the stream to its end and parses it as {@link #decodeByteBuffer} does.
     */
    public static FrameSequence decodeStream(InputStream stream) {
        if (stream == null) throw new IllegalArgumentException("stream is null");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        try {
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return decode(out.toByteArray());
    }

    private static FrameSequence decode(byte[] bytes) {
        ByteBuffer data = ByteBuffer.wrap(bytes);
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() <= 0
                || header.getWidth() <= 0 || header.getHeight() <= 0) {
            return null;
        }
        return new FrameSequence(header, data);
    }

    int getWidth() {
        return mHeader.getWidth();
    }

    int getHeight() {
        return mHeader.getHeight();
    }

    int getFrameCount() {
        return mHeader.getNumFrames();
    }

    State createState() {
        return new State(new StandardGifDecoder(new GifBitmaps(), mHeader, mData.duplicate()));
    }

    /**
     * Decoding position in the sequence. Frames come in order and wrap to the first after the last.
     */
    static class State {
        private final StandardGifDecoder mDecoder;
        private int[] mPixels;

        State(StandardGifDecoder decoder) {
            mDecoder = decoder;
        }

        /**
         * Decodes the next frame into the top-left of output and returns how long it shows in ms,
         * or -1 when the frame cannot be decoded.
         */
        long nextFrame(Bitmap output) {
            mDecoder.advance();
            int delay = mDecoder.getNextDelay();
            Bitmap frame = mDecoder.getNextFrame();
            if (frame == null) return -1;
            int w = Math.min(frame.getWidth(), output.getWidth());
            int h = Math.min(frame.getHeight(), output.getHeight());
            if (mPixels == null || mPixels.length < w * h) {
                mPixels = new int[w * h];
            }
            frame.getPixels(mPixels, 0, w, 0, 0, w, h);
            output.setPixels(mPixels, 0, w, 0, 0, w, h);
            frame.recycle();
            return delay;
        }

        /**
         * Times the whole sequence plays: 0 means without end.
         */
        int getLoopCount() {
            return mDecoder.getTotalIterationCount();
        }

        void destroy() {
            mDecoder.clear();
            mPixels = null;
        }
    }

    /**
     * Fresh bitmaps and arrays for the GIF decoder; a bitmap it gives back is recycled.
     */
    private static class GifBitmaps implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
