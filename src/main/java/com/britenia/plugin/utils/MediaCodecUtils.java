/*
 * Wraps the codec list behind one interface for old and new API levels and uses it to ask whether
 * a decoder allows more than one instance. getMediaCodecList picks the API 21 implementation where
 * available; it snapshots all codecs once per instance. The older one queries MediaCodecList
 * statically on each call. Each call returns a new wrapper, so snapshots are not shared between
 * callers.
 */
package com.britenia.plugin.utils;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.britenia.sunday.plugin.base.Log;

import java.io.IOException;

public class MediaCodecUtils {

    public static final class MediaCodecListCompatV16 implements MediaCodecListCompat {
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
            return MediaCodecList.getCodecInfoAt(index);
        }

        @Override
        public MediaCodecInfo getCodecInfoByName(String name) {
            if (name == null) {
                throw new NullPointerException("name is null");
            }

            // Linear scan by exact name that returns the first match, or null when no codec has
            // that name.
            int codecCount = this.getCodecCount();
            for (int i = 0; i < codecCount; i++) {
                MediaCodecInfo codecInfo = this.getCodecInfoAt(i);
                if (name.equals(codecInfo.getName())) {
                    return codecInfo;
                }
            }

            return null;
        }
    }

    @TargetApi(21)
    public static final class MediaCodecListCompatV21 implements MediaCodecListCompat {
        /**
         * Filled lazily on the first query and reused afterwards. An index past its length throws
         * ArrayIndexOutOfBoundsException.
         */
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
            return mediaCodecInfos[index];
        }

        @Override
        public MediaCodecInfo getCodecInfoByName(String name) {
            if (name == null) {
                throw new NullPointerException("name is null");
            }
            ensureMediaCodecInfosInitialized();
            for (MediaCodecInfo info : mediaCodecInfos) {
                if (name.equals(info.getName())) {
                    return info;
                }
            }

            return null;
        }

        private void ensureMediaCodecInfosInitialized() {
            if (mediaCodecInfos == null) {
                // ALL_CODECS includes codecs that REGULAR_CODECS would leave out, so counts and
                // lookups cover every codec on the device.
                mediaCodecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            }
        }
    }

    public interface MediaCodecListCompat {
        int getCodecCount();

        MediaCodecInfo getCodecInfoAt(int index);

        MediaCodecInfo getCodecInfoByName(String name);
    }

    public static synchronized MediaCodecListCompat getMediaCodecList() {
        if (Build.VERSION.SDK_INT >= 21) {
            return new MediaCodecListCompatV21();
        } else {
            return new MediaCodecListCompatV16();
        }
    }

    /**
     * 解码器是否支持同时创建多个实例
     */
    public static boolean supportedCodecMultiInstance(String codecName) {
        // 只有Android 6以上才能确定比特流上限
        if (Build.VERSION.SDK_INT < 23) return false;
        MediaCodec codec = null;
        try {
            MediaCodecListCompat codecList = getMediaCodecList();
            // A decoder for the given type is created only to learn its concrete name, because
            // capabilities are read from the matching MediaCodecInfo.
            codec = MediaCodec.createDecoderByType(codecName);
            MediaCodecInfo codecInfo = codecList.getCodecInfoByName(codec.getName());
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(codecName);
            int maxSupportedInstances = capabilities.getMaxSupportedInstances();
            Log.i("MediaCodecUtils", "'%s' MaxSupportedInstances: %d", codecName, maxSupportedInstances);
            // At least two concurrent instances are required: a limit of 1 gives false, 16 gives
            // true.
            return maxSupportedInstances >= 2;
        } catch (IOException e) {
            return false;
        } finally {
            if (codec != null) {
                // The probe codec is always stopped and released so that it does not hold one of
                // the limited decoder instances.
                codec.stop();
                codec.release();
            }
        }
    }
}
