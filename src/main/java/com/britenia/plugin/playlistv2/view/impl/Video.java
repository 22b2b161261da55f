/*
 * Plays a video item in a VodView hosted inside a FrameLayout, which exists from construction so
 * getView works at once. The VodView itself is created only in attachTo, placed at the style's
 * rectangle in the render area, so attachTo must come before setContent, start or stop. setContent
 * prefers a cached copy of the URL, and completion and errors from the player are forwarded to the
 * listener from setListener as onEnd and onError.
 */
package com.britenia.plugin.playlistv2.view.impl;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.britenia.libs.player.PlayerListener;
import com.britenia.libs.player.VodView;
import com.britenia.libs.player.decoder.IMediaPlayer;
import com.britenia.plugin.cache.CacheFile;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.player.VodViewProvider;
import com.britenia.plugin.playlistv2.Logger;
import com.britenia.plugin.playlistv2.model.ItemStyle;
import com.britenia.plugin.playlistv2.view.BasePlayer;
import com.britenia.plugin.playlistv2.view.Player;
import com.britenia.plugin.playlistv2.view.PlayerView;

public class Video extends BasePlayer {

    /**
     * The hash code tells instances apart in the log.
     */
    private final String TAG = "Video@" + hashCode();

    private VodView mPlayer;

    private FrameLayout playerContainer;
    /**
     * The URL actually handed to the player, cached or remote; it appears only in log lines.
     */
    private String mUrl = null;
    private Player.Listener renderListener;

    public Video(Context context, ItemStyle itemStyle) {
        super(context, itemStyle);
        playerContainer = new FrameLayout(getContext());
    }

    @Override
    public void attachTo(PlayerView playerView) {
        super.attachTo(playerView);
        // The player is made once attachTo has set renderWidth and renderHeight, which
        // getPosition() needs.
        initPlayer();
    }

    private void initPlayer() {
        // A null style passes a null rect.
        mPlayer = VodViewProvider.createPlayer(getContext(), getPosition());
        playerContainer.addView(mPlayer);
        mPlayer.setPlayerListener(getListener());
    }

    /**
     * Bridges player callbacks: completion becomes onEnd and an error becomes onError with both
     * codes in the message; both go to renderListener, so setListener must have run before
     * playback begins.
     */
    private PlayerListener getListener() {
        return new PlayerListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                super.onPrepared(mp);
                Logger.log(TAG, "->onPrepared %s", mUrl);
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
                super.onVideoSizeChanged(mp, width, height);

            }

            @Override
            public void onCompletion(IMediaPlayer mp) {
                super.onCompletion(mp);
                Logger.log(TAG, "->onCompletion %s", mUrl);
                renderListener.onEnd();
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // For example what=1 and extra=2 give the message "IMediaPlayer.onError(1, 2)".
                String msg = String.format("IMediaPlayer.onError(%d, %d)", what, extra);
                renderListener.onError(msg);
                Logger.error(TAG,"->onError %s",mUrl);
                Logger.error(TAG, "->onError %s" , msg);
                // Returning true tells the player the error was handled here.
                return true;
            }
        };
    }

    private Rect getPosition() {
        ItemStyle style = getStyle();
        if (style == null) {
            return null;
        }
        // Style values are percents of the render area, as in BasePlayer; for example x=25 with
        // renderWidth=1920 gives left=480, and w=50 gives right=1440.
        int left = (int) (style.getX() * renderWidth / 100.0f);
        int top = (int) (style.getY() * renderHeight / 100.0f);
        int right = (int) (left + style.getW() * renderWidth / 100.0f);
        // Likewise y=10 and h=80 with renderHeight=1080 give top=108 and bottom=108+864=972.
        int bottom = (int) (top + style.getH() * renderHeight / 100.0f);
        Rect rect = new Rect(left, top, right, bottom);
        return rect;
    }

    @Override
    public void setListener(Player.Listener listener) {
        this.renderListener = listener;
    }

    @Override
    public void setContent(String url) {
        // When a cached file exists its play URL replaces the remote one, so the video plays from
        // local storage.
        CacheFile cacheFile = MediaCacheHelper.cachePath(url);
        if (cacheFile.exists()){
            url = cacheFile.toPlayUrl();
        }

        mUrl = url;
        mPlayer.setVideoPath(url);
    }

    @Override
    public void start() {
        mPlayer.start();
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public View getView() {
        return playerContainer;
    }


}
