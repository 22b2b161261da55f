/*
 * Wraps a new android.media.MediaPlayer and registers a creator for it with MediaPlayerFactory
 * under FLAG_SYS.
 */
package com.library.starcor.ad.player;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * The system player (android.media.MediaPlayer) as the factory's FLAG_SYS player.
 */
public class AndroidMediaPlayer implements IMediaPlayer {
    private final MediaPlayer mediaPlayer;

    private AndroidMediaPlayer(Context context) {
        mediaPlayer = new MediaPlayer();
    }

    public static void register() {
        // Each create call on the registered Iface builds a separate AndroidMediaPlayer with its
        // own MediaPlayer.
        MediaPlayerFactory.register(MediaPlayerFactory.FLAG_SYS, new MediaPlayerFactory.Iface() {
            @Override
            public IMediaPlayer create(Context context) {
                return new AndroidMediaPlayer(context);
            }
        });
    }
}
