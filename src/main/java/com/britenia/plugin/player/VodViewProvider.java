package com.britenia.plugin.player;

import android.content.Context;
import android.graphics.Rect;

import com.britenia.libs.player.VideoPlayer;
import com.britenia.libs.player.VodView;
import com.britenia.plugin.utils.DeviceUtil;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;

public class VodViewProvider {

    /**
     * Null Booleans are treated as false.
     */
    public static class PlayerOption {

        private boolean forceExo = false;
        private Rect position;
        private boolean controls;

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

        // 0: SurfaceView, 1: TextureView
        int renderType = 0;
        // A non-zero cached "rotatedegree" forces TextureView.
        int persist = Utils.getCacheInt("rotatedegree", 0);
        if (persist != 0) {
            // 持久化 旋转不支持 SurfaceView， 强制设定为 TextureView
            renderType = 1;
        }
        if (Utils.forceTextureView(playerOption.position)) {
            // 指定这种尺寸枚举情况只能使用 TextureView
            renderType = 1;
        }

        // 当前有情况会判定强制使用 ExoPlayer
        boolean forceExo = playerOption.forceExo || Utils.forceExoPlayer();

        // 0: MediaPlayer, 100: ExoPlayer
        int playerType = 0;
        if (Utils.getCacheBoolean("app.feature.exoplayer", false)) {
            playerType = 100;
        }
        // flick swaps the chosen engine: 0 becomes 100, and 100 becomes 0.
        if (flick) {
            // 切换到另一种播放器
            playerType = playerType == 100 ? 0 : 100;
        }

        if (playerOption.controls && DeviceInfo.isHuaweiIdeaHub()) {
            renderType = 1;
        }

        // MediaPlayer is used only when ExoPlayer is neither forced nor selected. The device
        // checks below affect only the ExoPlayer path.
        if (!forceExo && playerType != 100) {
            Log.i("VodViewProvider", "createPlayer %s@%s", "MediaPlayer", getSurfaceName(renderType));
            return VideoPlayer.create(context, 0, renderType);
        }

        if (DeviceUtil.isYishengM68Device()) {
            renderType = 1;
        }

        if (DeviceInfo.isHuiduTech40S()) {
            renderType = 1;
        }

        Log.i("VodViewProvider", "createPlayer %s@%s", "ExoPlayer", getSurfaceName(renderType));
        return VideoPlayer.create(context, 100, renderType);
    }

    /**
     * This overload always sets controls to false and never flicks.
     */
    public static VodView createPlayer(Context context, Rect playerPosition, boolean forceExo) {

        PlayerOption po = new PlayerOption(forceExo, playerPosition, false);
        return createPlayer(context, po, false);
    }

    public static VodView createPlayer(Context context, Rect playerPosition, boolean forceExo, boolean flick) {

        PlayerOption po = new PlayerOption(forceExo, playerPosition, false);
        return createPlayer(context, po, flick);
    }

    public static VodView createPlayer(Context context, Rect playerPosition) {
        return createPlayer(context, playerPosition, false, false);
    }

    private static String getSurfaceName(int renderType) {

        return renderType == 1 ? "TextureView" : "SurfaceView";
    }
}
