// Stand-in for AOSP rastermill's FrameSequence (native libframesequence): GIF is decoded in Java by Glide's StandardGifDecoder, animated WebP frame by frame by the platform's still-WebP decoder (BitmapFactory); any other format gives null.
package android.support.rastermill;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A parsed animation: its size, its frames and their delays. Frames are decoded one after another
 * by a {@link State}.
 */
public class FrameSequence {
    private final int mWidth;
    private final int mHeight;
    private final int mFrameCount;
    // GIF: the parsed header and the bytes; animated WebP: the frames and the loop count
    private final GifHeader mHeader;
    private final ByteBuffer mData;
    private final List<WebpFrame> mWebpFrames;
    private final int mWebpLoopCount;

    private FrameSequence(GifHeader header, ByteBuffer data) {
        mHeader = header;
        mData = data;
        mWidth = header.getWidth();
        mHeight = header.getHeight();
        mFrameCount = header.getNumFrames();
        mWebpFrames = null;
        mWebpLoopCount = 0;
    }

    private FrameSequence(int width, int height, List<WebpFrame> frames, int loopCount) {
        mHeader = null;
        mData = null;
        mWidth = width;
        mHeight = height;
        mFrameCount = frames.size();
        mWebpFrames = frames;
        mWebpLoopCount = loopCount;
    }

    /**
     * Parses the bytes from the buffer's position to its limit; the buffer itself is not moved.
     * Returns null when they are not a GIF or an animated WebP with at least one frame.
     */
    public static FrameSequence decodeByteBuffer(ByteBuffer buffer) {
        if (buffer == null) throw new IllegalArgumentException("buffer is null");
        // Any buffer is copied, even a read-only heap buffer without an array. Rastermill's
        // decodeByteBuffer reads a non-direct buffer through its array and throws
        // IllegalArgumentException when it has none.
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
        if (bytes.length >= 12 && fourcc(bytes, 0, "RIFF") && fourcc(bytes, 8, "WEBP")) {
            return decodeWebp(bytes);
        }
        ByteBuffer data = ByteBuffer.wrap(bytes);
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() <= 0
                || header.getWidth() <= 0 || header.getHeight() <= 0) {
            return null;
        }
        return new FrameSequence(header, data);
    }

    /**
     * Splits an animated WebP (VP8X with the animation flag, ANIM, ANMF chunks) into its frames;
     * a still or broken WebP gives null.
     */
    private static FrameSequence decodeWebp(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int width = 0;
        int height = 0;
        int loopCount = 0;
        boolean animated = false;
        List<WebpFrame> frames = new ArrayList<>();
        int pos = 12;
        while (pos + 8 <= bytes.length) {
            int size = b.getInt(pos + 4);
            int data = pos + 8;
            if (size < 0 || data + size > bytes.length) return null;
            if (fourcc(bytes, pos, "VP8X") && size >= 10) {
                animated = (bytes[data] & 0x02) != 0;
                width = 1 + u24(bytes, data + 4);
                height = 1 + u24(bytes, data + 7);
            } else if (fourcc(bytes, pos, "ANIM") && size >= 6) {
                loopCount = b.getShort(data + 4) & 0xffff;
            } else if (fourcc(bytes, pos, "ANMF") && size >= 16) {
                WebpFrame f = WebpFrame.parse(bytes, data, size);
                if (f == null) return null;
                frames.add(f);
            }
            pos = data + size + (size & 1);
        }
        if (!animated || frames.isEmpty() || width <= 0 || height <= 0) return null;
        return new FrameSequence(width, height, frames, loopCount);
    }

    private static boolean fourcc(byte[] bytes, int offset, String fourcc) {
        for (int i = 0; i < 4; i++) {
            if (bytes[offset + i] != fourcc.charAt(i)) return false;
        }
        return true;
    }

    private static int u24(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    int getFrameCount() {
        return mFrameCount;
    }

    State createState() {
        if (mWebpFrames != null) {
            return new WebpState(mWidth, mHeight, mWebpFrames, mWebpLoopCount);
        }
        return new GifState(new StandardGifDecoder(new GifBitmaps(), mHeader, mData.duplicate()));
    }

    /**
     * Decoding position in the sequence. Frames come in order and wrap to the first after the last.
     */
    abstract static class State {
        /**
         * Decodes the next frame into the top-left of output and returns how long it shows in ms,
         * or -1 when the frame cannot be decoded.
         */
        abstract long nextFrame(Bitmap output);

        /**
         * Times the whole sequence plays: 0 means without end.
         */
        abstract int getLoopCount();

        abstract void destroy();
    }

    /**
     * Decoding position in the sequence. Frames come in order and wrap to the first after the last.
     */
    private static class GifState extends State {
        private final StandardGifDecoder mDecoder;
        private int[] mPixels;

        GifState(StandardGifDecoder decoder) {
            mDecoder = decoder;
        }

        @Override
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

        @Override
        int getLoopCount() {
            return mDecoder.getTotalIterationCount();
        }

        @Override
        void destroy() {
            mDecoder.clear();
            mPixels = null;
        }
    }

    /**
     * One ANMF frame: where it goes on the canvas, how long it shows, how it is blended and
     * disposed, and its image data (ALPH + VP8, or VP8L) made into a still WebP file.
     */
    private static class WebpFrame {
        int x;
        int y;
        int width;
        int height;
        int duration;
        boolean blend;
        boolean disposeToBackground;
        byte[] still;

        static WebpFrame parse(byte[] bytes, int data, int size) {
            WebpFrame f = new WebpFrame();
            f.x = 2 * u24(bytes, data);
            f.y = 2 * u24(bytes, data + 3);
            f.width = 1 + u24(bytes, data + 6);
            f.height = 1 + u24(bytes, data + 9);
            f.duration = u24(bytes, data + 12);
            f.blend = (bytes[data + 15] & 0x02) == 0;
            f.disposeToBackground = (bytes[data + 15] & 0x01) != 0;
            ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int alphStart = -1;
            int pos = data + 16;
            int end = data + size;
            while (pos + 8 <= end) {
                int len = b.getInt(pos + 4);
                int next = pos + 8 + len + (len & 1);
                if (len < 0 || pos + 8 + len > end) return null;
                if (fourcc(bytes, pos, "ALPH")) {
                    alphStart = pos;
                } else if (fourcc(bytes, pos, "VP8 ") || fourcc(bytes, pos, "VP8L")) {
                    f.still = alphStart >= 0 && fourcc(bytes, pos, "VP8 ")
                            ? still(f, bytes, alphStart, Math.min(next, end)) : still(null, bytes, pos, Math.min(next, end));
                    return f;
                }
                pos = next;
            }
            return null;
        }

        /**
         * RIFF/WEBP around the chunks from start to end; with a frame given, a VP8X header marked
         * with alpha goes first, as a lossy image with an ALPH chunk needs.
         */
        private static byte[] still(WebpFrame f, byte[] bytes, int start, int end) {
            int vp8x = f != null ? 18 : 0;
            ByteBuffer out = ByteBuffer.allocate(12 + vp8x + end - start).order(ByteOrder.LITTLE_ENDIAN);
            out.put("RIFF".getBytes()).putInt(4 + vp8x + end - start).put("WEBP".getBytes());
            if (f != null) {
                out.put("VP8X".getBytes()).putInt(10).put((byte) 0x10).put(new byte[3]);
                putU24(out, f.width - 1);
                putU24(out, f.height - 1);
            }
            out.put(bytes, start, end - start);
            return out.array();
        }

        private static void putU24(ByteBuffer out, int v) {
            out.put((byte) v).put((byte) (v >> 8)).put((byte) (v >> 16));
        }
    }

    /**
     * Builds each frame on a canvas of the animation's size, as libwebp's demuxer and rastermill
     * do: the area of a frame disposed to background is cleared to transparent before the next,
     * and a frame either replaces its area or is alpha-blended over it.
     */
    private static class WebpState extends State {
        private final int mWidth;
        private final int mHeight;
        private final List<WebpFrame> mFrames;
        private final int mLoopCount;
        private int[] mCanvas;
        private int mNext;

        WebpState(int width, int height, List<WebpFrame> frames, int loopCount) {
            mWidth = width;
            mHeight = height;
            mFrames = frames;
            mLoopCount = loopCount;
            mCanvas = new int[width * height];
        }

        @Override
        long nextFrame(Bitmap output) {
            if (mCanvas == null) return -1;
            if (mNext == 0) {
                Arrays.fill(mCanvas, 0);
            } else {
                WebpFrame prev = mFrames.get(mNext - 1);
                if (prev.disposeToBackground) fill(prev, 0);
            }
            WebpFrame f = mFrames.get(mNext);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap frame = BitmapFactory.decodeByteArray(f.still, 0, f.still.length, opts);
            if (frame == null) return -1;
            int w = Math.min(Math.min(f.width, frame.getWidth()), mWidth - f.x);
            int h = Math.min(Math.min(f.height, frame.getHeight()), mHeight - f.y);
            if (w > 0 && h > 0) {
                int[] pixels = new int[w * h];
                frame.getPixels(pixels, 0, w, 0, 0, w, h);
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        int i = (f.y + row) * mWidth + f.x + col;
                        int src = pixels[row * w + col];
                        mCanvas[i] = f.blend ? over(src, mCanvas[i]) : src;
                    }
                }
            }
            frame.recycle();
            int ow = Math.min(mWidth, output.getWidth());
            int oh = Math.min(mHeight, output.getHeight());
            output.setPixels(mCanvas, 0, mWidth, 0, 0, ow, oh);
            mNext = (mNext + 1) % mFrames.size();
            return f.duration;
        }

        private void fill(WebpFrame f, int color) {
            for (int row = f.y; row < Math.min(f.y + f.height, mHeight); row++) {
                for (int col = f.x; col < Math.min(f.x + f.width, mWidth); col++) {
                    mCanvas[row * mWidth + col] = color;
                }
            }
        }

        /**
         * src over dst for unpremultiplied ARGB.
         */
        private static int over(int src, int dst) {
            int sa = src >>> 24;
            if (sa == 255) return src;
            if (sa == 0) return dst;
            int da = (dst >>> 24) * (255 - sa) / 255;
            int a = sa + da;
            int r = (((src >> 16) & 0xff) * sa + ((dst >> 16) & 0xff) * da) / a;
            int g = (((src >> 8) & 0xff) * sa + ((dst >> 8) & 0xff) * da) / a;
            int bl = ((src & 0xff) * sa + (dst & 0xff) * da) / a;
            return a << 24 | r << 16 | g << 8 | bl;
        }

        @Override
        int getLoopCount() {
            return mLoopCount;
        }

        @Override
        void destroy() {
            mCanvas = null;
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
