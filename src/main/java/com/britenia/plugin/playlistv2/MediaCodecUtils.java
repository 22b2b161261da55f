/*
 * Checks whether a decoder for a media type can run as two or more instances at once, and wraps
 * the platform codec list behind one interface. supportedCodecMultiInstance creates a decoder,
 * finds its MediaCodecInfo through getMediaCodecList, reads the instance limit and releases the
 * decoder. The list implementation is chosen by SDK level: the API 21 one reads the codec array
 * once per object, while the older one queries the static MediaCodecList methods on each call.
 */
package com.britenia.plugin.playlistv2;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.britenia.sunday.plugin.base.Log;

import java.io.IOException;

public class MediaCodecUtils {

    /**
     * 检查mediacodec 是否支持多实例
     */
    public static boolean supportedCodecMultiInstance(String codecName) {
        // getMaxSupportedInstances exists only from API 23, so older devices always get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        MediaCodec mediaCodec = null;
        try {
            MediaCodecListCompat listCompat = getMediaCodecList();
            // codecName is used as a MIME type here and in getCapabilitiesForType, for example
            // "video/avc".
            mediaCodec = MediaCodec.createDecoderByType(codecName);
            MediaCodecInfo codecInfo = listCompat.getCodecInfoByName(mediaCodec.getName());
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(codecName);
            int maxSupportedInstances = capabilities.getMaxSupportedInstances();
            Log.i("MediaCodecUtils", "'%s' MaxSupportedInstances: %d", codecName, maxSupportedInstances);

            // A limit of 1 gives false; a limit of 2 or more gives true.
            return maxSupportedInstances >= 2;

        } catch (IOException | RuntimeException e) {

        } finally {
            // Runs on every path, including the return above, so the decoder is always freed. A
            // creation failure, or a missing codec info whose null access throws, ends in false.
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
        }

        return false;
    }

    /**
     * Builds a new list object on each call, so the V21 cache lasts only as long as the returned
     * object.
     */
    public static synchronized MediaCodecListCompat getMediaCodecList() {
        if (Build.VERSION.SDK_INT >= 21) {
            return new MediaCodecListCompatV21();
        } else {
            return new MediaCodecListCompatV16();
        }
    }

    @TargetApi(21)
    public static final class MediaCodecListCompatV21 implements MediaCodecListCompat {

        private MediaCodecInfo[] mediaCodecInfos;

        @Override
        public int getCodecCount() {
            ensureMediaCodecInfosInitialized();
            return mediaCodecInfos.length;
        }

        @Override
        public MediaCodecInfo getCodecInfoAt(int index) {
            if (index < 0) {
                throw new IndexOutOfBoundsException("index must be >= 0");
            }
            ensureMediaCodecInfosInitialized();
            // An index past the end throws ArrayIndexOutOfBoundsException from the array.
            return mediaCodecInfos[index];
        }

        @Override
        public MediaCodecInfo getCodecInfoByName(String name) {
            if (name == null) {
                throw new NullPointerException("name is null");
            }
            ensureMediaCodecInfosInitialized();
            for (MediaCodecInfo mci : mediaCodecInfos) {
                if (name.equals(mci.getName())) {
                    return mci;
                }
            }
            return null;
        }

        private void ensureMediaCodecInfosInitialized() {
            if (mediaCodecInfos == null) {
                // Read on first use, then reused by every method of this object.
                mediaCodecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            }
        }

    }

    public static final class MediaCodecListCompatV16 implements MediaCodecListCompat {

        /**
         * Private, so only MediaCodecUtils.getMediaCodecList creates it.
         */
        private MediaCodecListCompatV16() {
        }

        @Override
        public int getCodecCount() {
            return MediaCodecList.getCodecCount();
        }

        @Override
        public MediaCodecInfo getCodecInfoAt(int index) {
            if (index < 0) {
                throw new IndexOutOfBoundsException("index must be >= 0");
            }
            //noinspection deprecation
            return MediaCodecList.getCodecInfoAt(index);
        }

        @Override
        public MediaCodecInfo getCodecInfoByName(String name) {
            if (name == null) {
                throw new NullPointerException("name is null");
            }
            // Linear scan over the static list; returns null when no name matches.
            for (int i = 0, count = getCodecCount(); i < count; i++) {
                MediaCodecInfo mci = getCodecInfoAt(i);
                if (name.equals(mci.getName())) {
                    return mci;
                }
            }
            return null;
        }
    }

    public interface MediaCodecListCompat {

        /**
         * @see android.media.MediaCodecList#getCodecCount() MediaCodecList.getCodecCount()
         */
        int getCodecCount();

        /**
         * @param index The index of the codec to retrieve.
         * @see android.media.MediaCodecList#getCodecInfoAt(int) MediaCodecList.getCodecInfoAt(int)
         */
        MediaCodecInfo getCodecInfoAt(int index);

        /**
         * @param name The name of the codec to retrieve.
         */
        MediaCodecInfo getCodecInfoByName(String name);

    }

}
