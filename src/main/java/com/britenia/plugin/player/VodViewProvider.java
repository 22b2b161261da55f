/*
 * Chooses a decoder (MediaPlayer or ExoPlayer) and a render surface (SurfaceView or TextureView)
 * for a new VodView and creates it through VideoPlayer.create. The defaults are MediaPlayer on a
 * SurfaceView. Cached settings, the requested position, controls and device checks switch the
 * surface to TextureView, while a cached feature flag, a forced flag or flick select ExoPlayer.
 * Every overload funnels into the PlayerOption version with controls off.
 */
package com.britenia.plugin.player;

import android.content.Context;
import android.graphics.Rect;

import com.britenia.libs.player.VideoPlayer;
import com.britenia.libs.player.VodView;
import com.britenia.plugin.utils.DeviceUtil;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;

public class VodViewProvider {

    public static class PlayerOption {

        private boolean forceExo = false;
        private Rect position;
        private boolean controls;

        /**
         * Null Booleans are treated as false, so callers may pass unset values straight through.
         */
        public PlayerOption(Boolean forceExo, Rect position, Boolean controls) {

            this.forceExo = forceExo != null ? forceExo : false;
            this.position = position;
            this.controls = controls != null ? controls : false;
        }
    }

    /**
     * @param flick 通过flick可以选出另一种播放器。
     */
    public static VodView createPlayer(Context context, PlayerOption playerOption, boolean flick) {

        int renderType = VideoPlayer.RENDER_TYPE_SURFACE_VIEW;
        int persist = Utils.getCacheInt("rotatedegree", 0);
        if (persist != 0) {
            // 持久化 旋转不支持 SurfaceView， 强制设定为 TextureView
            renderType = VideoPlayer.RENDER_TYPE_TEXTURE_VIEW;
        }
        if (Utils.forceTextureView(playerOption.position)) {
            // 指定这种尺寸枚举情况只能使用 TextureView
            renderType = VideoPlayer.RENDER_TYPE_TEXTURE_VIEW;
        }

        // 当前有情况会判定强制使用 ExoPlayer
        boolean forceExo = playerOption.forceExo || Utils.forceExoPlayer();

        // The cached feature flag picks the starting engine before flick is applied. forceExo is
        // kept separate, so with the flag on and flick true the result is MediaPlayer unless
        // forceExo is set, in which case ExoPlayer is still created.
        int playerType = VideoPlayer.DECODER_MEDIA_PLAYER;
        if (Utils.getCacheBoolean("app.feature.exoplayer", false)) {
            playerType = VideoPlayer.DECODER_EXO_PLAYER;
        }
        // flick swaps the chosen engine: MediaPlayer becomes ExoPlayer, and ExoPlayer becomes
        // MediaPlayer.
        if (flick) {
            // 切换到另一种播放器
            playerType = playerType == VideoPlayer.DECODER_EXO_PLAYER
                    ? VideoPlayer.DECODER_MEDIA_PLAYER : VideoPlayer.DECODER_EXO_PLAYER;
        }

        // This switch runs before the engine branch, so it applies to both MediaPlayer and
        // ExoPlayer.
        if (playerOption.controls && DeviceInfo.isHuaweiIdeaHub()) {
            renderType = VideoPlayer.RENDER_TYPE_TEXTURE_VIEW;
        }

        // The MediaPlayer path returns here, so the device-specific TextureView switches below
        // apply only to ExoPlayer.
        if (!forceExo && playerType != VideoPlayer.DECODER_EXO_PLAYER) {
            Log.i("VodViewProvider", "createPlayer %s@%s", "MediaPlayer", getSurfaceName(renderType));
            return VideoPlayer.create(context, VideoPlayer.DECODER_MEDIA_PLAYER, renderType);
        }

        if (DeviceUtil.isYishengM68Device()) {
            renderType = VideoPlayer.RENDER_TYPE_TEXTURE_VIEW;
        }

        if (DeviceInfo.isHuiduTech40S()) {
            renderType = VideoPlayer.RENDER_TYPE_TEXTURE_VIEW;
        }

        Log.i("VodViewProvider", "createPlayer %s@%s", "ExoPlayer", getSurfaceName(renderType));
        return VideoPlayer.create(context, VideoPlayer.DECODER_EXO_PLAYER, renderType);
    }

    public static VodView createPlayer(Context context, Rect playerPosition, boolean forceExo) {

        PlayerOption po = new PlayerOption(forceExo, playerPosition, false);
        return createPlayer(context, po, false);
    }

    public static VodView createPlayer(Context context, Rect playerPosition, boolean forceExo, boolean flick) {

        PlayerOption po = new PlayerOption(forceExo, playerPosition, false);
        return createPlayer(context, po, flick);
    }

    /**
     * Convenience form with no forced ExoPlayer, no flick and controls off.
     */
    public static VodView createPlayer(Context context, Rect playerPosition) {
        return createPlayer(context, playerPosition, false, false);
    }

    private static String getSurfaceName(int renderType) {

        return renderType == VideoPlayer.RENDER_TYPE_TEXTURE_VIEW ? "TextureView" : "SurfaceView";
    }
}
