/*
 * Plays a whole playlist as one media source through a VodView that fills the given container.
 * play() walks the playlist to turn each video url into a cached play Uri via MediaCacheHelper,
 * then rewinds it and starts the player. The listener adapter keeps the playlist index in step
 * with the player, so play() must run before getCurrentItem() or any item-change callback.
 */
package com.britenia.plugin.uhdimage;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

import com.britenia.libs.player.PlayerListener;
import com.britenia.libs.player.VodView;
import com.britenia.libs.player.decoder.IMediaPlayer;
import com.britenia.libs.player.source.MediaItem;
import com.britenia.libs.player.source.MediaSource;
import com.britenia.plugin.cache.CacheFile;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.player.VodViewProvider;
import com.britenia.plugin.wall.Playlist;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;

public class UHDVideoFramePlayerV2 {

    private static final String TAG = "UHDVideoFramePlayerV2";
    private final VodView player;

    private Playlist playlist;

    public UHDVideoFramePlayerV2(FrameLayout container) {
        Context ctx = container.getContext();
        player = VodViewProvider.createPlayer(ctx, DeviceInfo.getPlayerContainerRect(ctx), true);
        // Width and height of -1 are MATCH_PARENT, so the player fills the container.
        container.addView(player, -1, -1);
    }

    public Playlist.PlayItem getCurrentItem() {
        return playlist.getCurrentItem();
    }

    public void setPlayerListener(PlayerListener playerListener) {
        // Wraps the caller's listener; onError is the only callback that checks it for null.
        player.setPlayerListener(new PlayerListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                playerListener.onPrepared(mp);
            }

            @Override
            public void onPlayItemChanged(IMediaPlayer mp, int oldPlayIndex, int newPlayIndex) {
                // An item change is reported as completion then preparation, with the playlist
                // index moved in between so getCurrentItem() returns the new item during
                // onPrepared.
                playerListener.onCompletion(null);
                playlist.setCurrentIndex(newPlayIndex);
                playerListener.onPrepared(null);
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
                Log.i(TAG, String.format("onVideoSizeChanged %s x %s", width, height));
            }

            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                playerListener.onPrepared(null);
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                if (playerListener != null) {
                    // Every player error reaches the caller as -1 and 0 with no player, and true
                    // is returned regardless.
                    playerListener.onError(null, -1, 0);
                }
                return true;
            }
        });
    }

    public void play(Playlist playlist) {
        this.playlist = playlist;
        // The cursor is rewound, stepped once per entry to read each url, then rewound so source
        // and playlist both start at index 0; a length of 3 adds the urls at 0, 1 and 2 in order.
        playlist.setCurrentIndex(0);
        int len = playlist.length();
        MediaSource mediaSource = new MediaSource();
        for (int i = 0; i < len; i++) {
            String url = playlist.getCurrentVideoUrl();
            CacheFile cacheFile = MediaCacheHelper.cachePath(url);
            Uri uri = cacheFile.toPlayUri();
            MediaItem mediaItem = MediaItem.fromUrl(uri.toString());
            mediaSource.add(mediaItem);
            playlist.next();
        }
        mediaSource.setLoop(true);
        playlist.setCurrentIndex(0);
        player.setMediaSource(mediaSource);
        player.start();
    }

    public void stop() {
        player.stop();
    }

}
