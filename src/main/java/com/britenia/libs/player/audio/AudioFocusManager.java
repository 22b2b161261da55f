/*
 * Requests and abandons audio focus for media playback and forwards focus changes to an
 * AudioFocusCallback. On API 26 and later it builds an AudioFocusRequest and stores it, so
 * releaseAudioFocus can abandon that same request. Older releases register the listener directly
 * against the music stream. Loss changes are reported as onLostFocus and a gain as onGainFocus;
 * any failure in either call is logged, not thrown.
 */
package com.britenia.libs.player.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class AudioFocusManager {
    private AudioManager mAudioManager;
    /**
     * Set only by requestAudioFocus on API 26 and later, and replaced on each call;
     * releaseAudioFocus depends on it having been set.
     */
    private AudioFocusRequest focusRequest;
    private final AudioFocusCallback callback;

    /**
     * 构建一个 AudioFocusMgr
     * @param context Context
     * @param callback callback
     */
    public AudioFocusManager(Context context, AudioFocusCallback callback) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }


    /**
     * 监听系统焦点改变
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        /**
         * 把焦点变化转给 callback
         * @param focusChange 改变后的焦点值
         */
        public void onAudioFocusChange(int focusChange) {
            // Permanent, transient and duckable losses are all treated the same; values other than
            // these and AUDIOFOCUS_GAIN are ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                callback.onLostFocus();

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                callback.onLostFocus();

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                callback.onLostFocus();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                callback.onGainFocus();
            }
        }
    };

    /**
     * 获取焦点
     *
     */
    public void requestAudioFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                // Because delayed gain is accepted, focus granted later arrives through
                // afChangeListener as AUDIOFOCUS_GAIN.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(afChangeListener)
                        .build();
                mAudioManager.requestAudioFocus(focusRequest);
            } else {
                mAudioManager.requestAudioFocus(afChangeListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Throwable e) {
            // Failures, including ones from the system service, are logged and not rethrown, so
            // playback code can call this without handling errors.
            Log.e("AudioFocusManager", "requestAudioFocus error, " + e.getMessage());
        }
    }

    /**
     * 释放音频焦点
     */
    public void releaseAudioFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Must be given the request stored by requestAudioFocus, since abandoning works on
                // that same request object.
                mAudioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                mAudioManager.abandonAudioFocus(afChangeListener);
            }
        } catch (Throwable e) {
            Log.e("AudioFocusManager", "releaseAudioFocus error, " + e.getMessage());
        }
    }

    public interface AudioFocusCallback {
        /**
         * 焦点丧失实现的动作
         */
        void onLostFocus();

        /**
         * Called on AUDIOFOCUS_GAIN, including a gain granted after a delayed request.
         */
        void onGainFocus();
    }
}
