/*
 * Decodes the first video frame of a local media file onto a Surface with MediaExtractor and
 * MediaCodec, running all decoding on one HandlerThread per instance. play() posts doDecode(),
 * which calls initDecoder() to open the file, pick its first video track and reuse or recreate the
 * codec. It then feeds samples until an output buffer is rendered and drains until the
 * end-of-stream flag comes back. The extractor, codec, stored format and open stream are touched
 * only by tasks on that thread, while the paused, stopped and static disabled flags are atomics
 * read from callers. Failures reach the PlayListener through Worker.M unless paused, and stop()
 * ends the thread for good.
 */
package com.britenia.plugin.uhdimage;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Surface;

import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class UHDVideoFramePlayer {

    private static final String TAG = "UHDVideoFramePlayer";

    /**
     * Immutable request for one video; url is opened directly as a local file path, and neither
     * decoding nor toString() uses fallbackUrl.
     */
    public static class Item {

        private final String id;
        private final String url;
        private final String fallbackUrl;

        public Item(String id, String url, String fallbackUrl) {
            this.id = id;
            this.url = url;
            this.fallbackUrl = fallbackUrl;
        }

        public String getUrl() {
            return url;
        }

        public String getId() {
            return id;
        }

        public String getFallbackUrl() {
            return fallbackUrl;
        }

        @Override
        public String toString() {
            return String.format("id: %s, url: %s", id, url);
        }

    }

    /**
     * Result codes for decoding: NONE is zero and each failure has a negative value plus a
     * message.
     */
    public enum Error {
        NONE(0, "成功"),
        FILE_NOTFOUND(-1, "文件不存在"),
        IO_ERROR(-2, "文件IO异常"),
        VIDEO_ERROR(-3, "视频文件错误或者不支持"),
        VIDEO_FORMAT_ERROR(-4, "视频格式错误"),
        CODEC_ERROR(-5, "不支持的格式"),
        ERROR_UNKNOWN(-99, "未知错误");
        private final int value;
        private final String msg;

        public String getMsg() {
            return msg;
        }

        Error(int value, String msg) {
            this.value = value;
            this.msg = msg;
        }
    }

    private final Handler mHandler;
    /**
     * Set by the first stop() call and never cleared; the decode loop polls it to quit early.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private MediaExtractor mediaExtractor;
    /**
     * Set by pause() and cleared by updateSurface(); while set, play() refuses items and error
     * callbacks are dropped.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Static, so one codec failure marks every instance in the process unsupported; it is set on
     * decode-loop exceptions and on codec configure or start failures, and nothing in this class
     * clears it.
     */
    private static AtomicBoolean disabled = new AtomicBoolean(false);
    private PlayListener listener;
    private MediaCodec currentMediaCodec;
    private MediaFormat currentMediaFormat = null;
    private Surface surface;
    /**
     * Stream whose file descriptor backs mediaExtractor; it stays open while decoding and is
     * closed when the next item is initialised or by resetCodec().
     */
    private FileInputStream currentInputStream = null;
    /**
     * Url of the most recent accepted play() request, used to skip repeat requests for the same
     * file.
     */
    private String lastItem = null;

    /**
     * Each instance starts its own HandlerThread; its looper runs every decode and cleanup task in
     * the order posted.
     */
    public UHDVideoFramePlayer(Surface surface) {
        this.surface = surface;
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    public boolean codecUnsupported() {
        return disabled.get();
    }

    public boolean play(Item item) {
        // A paused player rejects the item before lastItem is updated, so the same url can still
        // be played after resuming.
        if (isPaused()) return false;
        // Compares only the url: a second request for the same url returns true without decoding
        // again, even if the id differs.
        if (lastItem != null && lastItem.equals(item.url)) {
            Log.i(TAG, "play same url skip decode.");
            return true;
        }
        lastItem = item.url;
        Log.i(TAG, "play " + item);
        // Decoding is queued on the handler thread, so successive items and stop() are processed
        // strictly in call order.
        mHandler.post(() -> doDecode(item));
        return true;
    }

    /**
     * One-shot: after the first call stopped stays true and the handler thread quits, so every later
     * play() posts a decode that never runs and the instance cannot be restarted.
     */
    public boolean stop() {
        // getAndSet lets only the first caller post the cleanup; later calls return false.
        if (stopped.getAndSet(true)) {
            return false;
        }
        Log.i(TAG, "stop.");
        // Runs after any decode already queued, on the thread that owns the extractor and codec,
        // so release never overlaps the decode loop.
        mHandler.post(() -> {
            if (mediaExtractor != null) {
                mediaExtractor.release();
                mediaExtractor = null;
            }
            resetCodec();
            mHandler.getLooper().quit();
        });
        return true;
    }

    /**
     * Receives decode failures with the item that failed; calls are posted by doCallbackError.
     */
    @FunctionalInterface
    public interface PlayListener {
        void onError(Item item, Error error);
    }

    public void setListener(PlayListener listener) {
        this.listener = listener;
    }

    private void doDecode(Item item) {
        // Replaces the extractor and prepares a started codec; a stop() arriving meanwhile makes
        // the next check return with no callback.
        Error error = initDecoder(item);
        if (stopped.get()) {
            return;
        }
        if (error != Error.NONE) {
            doCallbackError(item, error);
            return;
        }
        final MediaCodec mCodec = currentMediaCodec;
        if (mCodec == null) {
            doCallbackError(item, Error.ERROR_UNKNOWN);
            return;
        }
        // Only used below Lollipop, where getInputBuffer(int) is not available.
        ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        boolean isEOS = false;
        ByteBuffer buffer = null;
        while (true) {
            try {
                if (stopped.get()) {
                    Log.i(TAG, "interrupt by stopped");
                    break;
                }
                // Waits up to 10000 microseconds (10 ms); a negative index means no free buffer
                // yet, so the loop moves on to the output side.
                int inIndex = mCodec.dequeueInputBuffer(10000);
                if (inIndex >= 0) {
                    // Once end of input is decided, each free input buffer is queued empty with
                    // the end-of-stream flag so the codec can finish.
                    if (isEOS) {
                        mCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        int sampleSize;
                        // Presentation time comes from the sample the extractor currently points
                        // at, read before the data itself.
                        long pts = mediaExtractor.getSampleTime();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            buffer = mCodec.getInputBuffer(inIndex);
                        } else {
                            buffer = inputBuffers[inIndex];
                        }
                        buffer.clear();
                        long capacity = buffer.capacity();
                        long size = -1;
                        try {
                            // getSampleSize() exists only from API 28, so on older devices size
                            // stays -1 and the log line omits it.
                            if (Build.VERSION.SDK_INT >= 28) {
                                size = mediaExtractor.getSampleSize();
                            }
                            // The extractor is not advanced anywhere in the loop, so every input
                            // buffer is filled from the same current sample until a frame is
                            // rendered.
                            sampleSize = mediaExtractor.readSampleData(buffer, 0);
                        } catch (Exception e) {
                            // A read failure is handled like running out of data: the error is
                            // reported, then the negative size sets isEOS and the loop keeps
                            // draining.
                            sampleSize = -1;
                            if (size > -1) {
                                Log.e(TAG, "readSampleData error, maybe buffer size problem. buffer.capacity = " + capacity + ", sampleSize = " + size);
                            } else {
                                Log.e(TAG, "readSampleData error, maybe buffer size problem. buffer.capacity = " + capacity);
                            }
                            doCallbackError(item, Error.IO_ERROR);
                        }
                        // readSampleData returns a negative size when no sample remains, which
                        // also ends input.
                        if (sampleSize >= 0) {
                            mCodec.queueInputBuffer(inIndex, 0, sampleSize, pts, 0);
                            Log.i(TAG, "queueInputBuffer " + inIndex);
                        } else {
                            isEOS = true;
                        }
                    }
                }
                // Negative results such as try-again or format-changed notices are skipped; only
                // the flags in mBufferInfo decide when to stop.
                int outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 10000);
                // Exits once the codec echoes the end-of-stream flag that follows the empty buffer
                // queued above.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    Log.i(TAG, "BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
                if (outIndex >= 0) {
                    Log.i(TAG, "render to surface index " + outIndex);
                    // Passing true renders the buffer to the configured surface instead of only
                    // returning it.
                    mCodec.releaseOutputBuffer(outIndex, true);
                    // a frame has been rendered; stop feeding further samples
                    isEOS = true;
                }
            } catch (Throwable e) {
                Log.e(TAG, "decode error", e);
                doCallbackError(item, Error.CODEC_ERROR);
                disabled.set(true);
                return;
            }
        }
        // Flushing leaves the codec ready for initDecoder() to reuse on the next item; failures
        // are ignored because that path flushes again or rebuilds the codec.
        try {
            mCodec.flush();
        } catch (Throwable ignored) {
        }
        Log.i(TAG, "decode complete.");
    }

    /**
     * Callbacks are dropped while paused or without a listener, and otherwise delivered through
     * Worker.M.post rather than on the decode thread.
     */
    private void doCallbackError(Item item, Error error) {
        if (listener != null && !paused.get()) {
            Worker.M.post(() -> listener.onError(item, error));
        }
    }

    /**
     * On NONE the extractor has the first video track selected, currentInputStream holds the open
     * file and currentMediaCodec is started on the current surface; any other value means decoding
     * must not proceed.
     */
    private Error initDecoder(Item item) {
        // The previous extractor and stream are released first, so a player holds at most one open
        // file.
        if (mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }
        if (currentInputStream != null) {
            IOUtil.close(currentInputStream);
            currentInputStream = null;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(item.url);
        } catch (FileNotFoundException e) {
            IOUtil.close(fileInputStream);
            return Error.FILE_NOTFOUND;
        }
        mediaExtractor = new MediaExtractor();
        try {
            // The extractor reads through the descriptor, so the stream must stay open until the
            // next item or resetCodec().
            mediaExtractor.setDataSource(fileInputStream.getFD());
        } catch (IOException e) {
            IOUtil.close(fileInputStream);
            return Error.IO_ERROR;
        }
        MediaFormat mediaFormat = null;
        // Selects the first track whose mime type starts with video; other tracks stay unselected,
        // so readSampleData yields only video samples.
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            MediaFormat format = mediaExtractor.getTrackFormat(i);
            String fmt = format.getString("mime");
            if (fmt != null && fmt.startsWith("video")) {
                mediaFormat = format;
                mediaExtractor.selectTrack(i);
                break;
            }
        }
        if (mediaFormat == null) {
            IOUtil.close(fileInputStream);
            return Error.VIDEO_ERROR;
        }
        String mime = mediaFormat.getString("mime");
        if (TextUtils.isEmpty(mime)) {
            IOUtil.close(fileInputStream);
            return Error.VIDEO_FORMAT_ERROR;
        }
        // The first call has no stored format and always creates a codec; later items reuse it
        // only when canReuseCodec() matches size, frame rate and mime.
        boolean canReuse = canReuseCodec(currentMediaFormat, mediaFormat);
        if (canReuse) {
            try {
                // Flush discards queued buffers but keeps the configuration and surface of the
                // earlier item.
                currentMediaCodec.flush();
            } catch (Throwable throwable) {
                Log.w(TAG, "MediaCodec.flush error", throwable);
                // A failed flush discards the codec and its format, so the next item creates a new
                // one.
                resetCodec();
                return Error.ERROR_UNKNOWN;
            }
        } else {
            try {
                if (currentMediaCodec != null) {
                    Log.i(TAG, "release old MediaCodec.");
                    try {
                        // stop() can throw on a codec in a bad state; it is ignored so release()
                        // still runs.
                        currentMediaCodec.stop();
                    } catch (Exception ignored) {
                    }
                    currentMediaCodec.release();
                }
                Log.i(TAG, "create new MediaCodec.");
                try {
                    // The format is recorded before creation; if creation throws, resetCodec()
                    // clears it so no later item tries to reuse a missing codec.
                    currentMediaFormat = mediaFormat;
                    currentMediaCodec = MediaCodec.createDecoderByType(mime);
                } catch (Exception e) {
                    Log.e(TAG, "create codec error", e);
                    resetCodec();
                    if (mediaExtractor != null) {
                        mediaExtractor.release();
                    }
                    return Error.CODEC_ERROR;
                }
                // Null crypto and flags 0 configure a decoder that renders into surface.
                currentMediaCodec.configure(mediaFormat, surface, null, 0);
                currentMediaCodec.start();
            } catch (Exception e) {
                Log.w(TAG, "MediaCodec error", e);
                disabled.set(true);
                resetCodec();
                return Error.ERROR_UNKNOWN;
            }
        }
        // Ownership of the stream moves to the field only on success.
        currentInputStream = fileInputStream;
        return Error.NONE;
    }

    /**
     * Returns true only when both formats exist, width, height and frame rate are non-zero and
     * equal, and the mime types are equal and non-empty; max size and sar values feed the log
     * only. Example: old and new both video/hevc 3840x2160 at 30 give true, while a new frame rate
     * of 25 gives false.
     */
    private boolean canReuseCodec(MediaFormat oldMediaFormat, MediaFormat mediaFormat) {
        final int newWidth = safeGetInt(mediaFormat, MediaFormat.KEY_WIDTH, 0);
        final int newHeight = safeGetInt(mediaFormat, MediaFormat.KEY_HEIGHT, 0);
        final int newMaxWidth = safeGetInt(mediaFormat, MediaFormat.KEY_MAX_WIDTH, 0);
        final int newMaxHeight = safeGetInt(mediaFormat, MediaFormat.KEY_MAX_HEIGHT, 0);
        final int newSarWidth = safeGetInt(mediaFormat, "sar-width", 0);
        final int newSarHeight = safeGetInt(mediaFormat, "sar-height", 0);
        final int newFrameRate = safeGetInt(mediaFormat, MediaFormat.KEY_FRAME_RATE, 0);
        final String newMime = safeGetString(mediaFormat, MediaFormat.KEY_MIME, "");
        Log.w(TAG, String.format("mediaFormat: %s[%sx%s][%sx%s][%sx%s]@%s", newMime, newWidth, newHeight, newMaxWidth, newMaxHeight, newSarWidth, newSarHeight, newFrameRate));
        final int oldWidth = safeGetInt(oldMediaFormat, MediaFormat.KEY_WIDTH, 0);
        final int oldHeight = safeGetInt(oldMediaFormat, MediaFormat.KEY_HEIGHT, 0);
        final int oldMaxWidth = safeGetInt(oldMediaFormat, MediaFormat.KEY_MAX_WIDTH, 0);
        final int oldMaxHeight = safeGetInt(oldMediaFormat, MediaFormat.KEY_MAX_HEIGHT, 0);
        final int oldSarWidth = safeGetInt(oldMediaFormat, "sar-width", 0);
        final int oldSarHeight = safeGetInt(oldMediaFormat, "sar-height", 0);
        final int oldFrameRate = safeGetInt(oldMediaFormat, MediaFormat.KEY_FRAME_RATE, 0);
        final String oldMime = safeGetString(oldMediaFormat, MediaFormat.KEY_MIME, "");
        Log.w(TAG, String.format("oldMediaFormat: %s[%sx%s][%sx%s][%sx%s]@%s", oldMime, oldWidth, oldHeight, oldMaxWidth, oldMaxHeight, oldSarWidth, oldSarHeight, oldFrameRate));
        if (oldMediaFormat == null || mediaFormat == null) {
            return false;
        }
        // A missing key reads as 0 here and forces a new codec.
        if (oldWidth == 0 || oldWidth != newWidth) {
            return false;
        }
        if (oldHeight == 0 || oldHeight != newHeight) {
            return false;
        }
        if (oldFrameRate == 0 || oldFrameRate != newFrameRate) {
            return false;
        }
        if (TextUtils.isEmpty(oldMime)) {
            return false;
        }
        return oldMime.equals(newMime);
    }

    /**
     * Returns defaultVal for a null format or an absent key, so formats lacking a field can still
     * be compared.
     */
    private int safeGetInt(MediaFormat mediaFormat, String name, int defaultVal) {
        if (mediaFormat == null) {
            return defaultVal;
        }
        if (mediaFormat.containsKey(name)) {
            return mediaFormat.getInteger(name);
        }
        return defaultVal;
    }

    /**
     * Same fallback rule as safeGetInt, for string values.
     */
    private String safeGetString(MediaFormat mediaFormat, String name, String defaultVal) {
        if (mediaFormat == null) {
            return defaultVal;
        }
        if (mediaFormat.containsKey(name)) {
            return mediaFormat.getString(name);
        }
        return defaultVal;
    }

    /**
     * Closes the current stream and drops the codec and its stored format, so the next
     * initDecoder() builds a fresh codec; stop and release are guarded separately so release runs
     * even when stop throws.
     */
    private void resetCodec() {
        IOUtil.close(currentInputStream);
        currentMediaFormat = null;
        if (currentMediaCodec != null) {
            try {
                currentMediaCodec.stop();
            } catch (Throwable ignored) {

            }
            try {
                currentMediaCodec.release();
            } catch (Throwable ignored) {

            }
            currentMediaCodec = null;
        }
    }

    /**
     * The new surface only takes effect on a newly configured codec, so resetCodec() is posted to
     * drop the old one; the paused flag is cleared as well.
     */
    public void updateSurface(Surface surface) {
        this.surface = surface;
        paused.set(false);
        mHandler.post(this::resetCodec);
    }

    /**
     * Only sets the flag: a decode already running continues, but new play() calls are refused and
     * error callbacks are dropped.
     */
    public void pause() {
        paused.set(true);
    }

    public boolean isPaused() {
        return paused.get();
    }

}
