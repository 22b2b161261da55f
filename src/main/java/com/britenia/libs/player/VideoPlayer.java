package com.britenia.libs.player;

import android.content.Context;

import com.britenia.libs.player.decoder.IMediaPlayer;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 创建点播播放器
 *
 */
public class VideoPlayer {
    /**
     * Weak references let views be collected without unregistering; cleared entries are pruned
     * only by setGlobalVolume.
     */
    private static List<WeakReference<VodView>> players = new LinkedList<>();
    /**
     * Only stored and read here; create does not apply it to new views.
     */
    private static float globalVolume = 1;

    /** 默认的渲染视图，{@link android.view.SurfaceView} */
    public static final int RENDER_TYPE_SURFACE_VIEW = 0;
    /** 使用 {@link android.view.TextureView} 渲染视图 */
    public static final int RENDER_TYPE_TEXTURE_VIEW = 1;

    /** 默认的解码器，{@link android.media.MediaPlayer} */
    public static final int DECODER_MEDIA_PLAYER = 0;
    /** 使用Exo解码器 */
    public static final int DECODER_EXO_PLAYER = 100;

    private VideoPlayer() {
        // 禁止使用 new 创建
    }

    /**
     * 创建一个 点播播放器View，默认 SurfaceView，MediaPlayer
     * @param context 用于创建播放器的 环境
     * @return VodView 点播播放器View
     */
    public static VodView create(Context context) {
        return create(context, DECODER_MEDIA_PLAYER, RENDER_TYPE_SURFACE_VIEW);
    }

    /**
     * 创建一个 点播播放器View，默认 SurfaceView
     * @param context 用于创建播放器的 环境
     * @param decoderType 解码器类型
     * @return VodView 点播播放器View
     */
    public static VodView create(Context context, int decoderType) {
        return create(context, decoderType, RENDER_TYPE_SURFACE_VIEW);
    }

    /**
     * 创建一个 点播播放器View
     * @param context 用于创建播放器的 环境
     * @param decoderType 解码器类型
     * @param renderType 渲染模式
     * @return VodView 点播播放器View
     */
    public static VodView create(Context context, int decoderType, int renderType) {
        VodView playerView;
        // Only DECODER_EXO_PLAYER selects Exo; any other value, including unknown ones, falls back
        // to the system MediaPlayer.
        if (decoderType == DECODER_EXO_PLAYER) {
            playerView = new ExoVideoView(context, renderType);
        } else {
            playerView = new SysVideoView(context, renderType);
        }
        // Registered here so the view follows setGlobalVolume; calling initAudioFocusMgr again for
        // the same view adds a duplicate entry.
        initAudioFocusMgr(playerView);
        return playerView;
    }

    /**
     * 登记 VodView，使其受全局音量控制。使用 create 创建的 VodView 会自动登记，
     * 不需要手动调用一遍。若使用自己实例化的方式请调用该方法。
     * @param vodView VodView
     */
    public static void initAudioFocusMgr(VodView vodView) {
        players.add(new WeakReference<>(vodView));
    }

    /**
     * 获取当前全局音量
     * @return current global volume
     */
    public static float getCurrentGlobalVolume() {
        return globalVolume;
    }

    public static class ExoVideoView extends BaseVodView {

        public ExoVideoView(Context context, int renderType) {
            super(context, renderType);
        }

        @Override
        public IMediaPlayer getMediaPlayer() {
            // A new decoder is built on every call.
            return new ExoMediaPlayer(getContext());
        }
    }

    public static class SysVideoView extends BaseVodView {

        public SysVideoView(Context context, int renderType) {
            super(context, renderType);
        }

        @Override
        public IMediaPlayer getMediaPlayer() {
            return new SysMediaPlayer();
        }
    }

    /**
     * 设置全局音量值，并应用到已登记且仍存在的 VodView
     * @param gv VodView 可播放音频的 音量
     */
    public static void setGlobalVolume(float gv) {
        globalVolume = gv;
        // Removes entries whose view was collected while applying the volume to the rest, so the
        // list shrinks only when the volume changes.
        for (Iterator<WeakReference<VodView>> iterator = players.iterator(); iterator.hasNext(); ) {
            WeakReference<VodView> next = iterator.next();
            VodView v = next.get();
            if (v == null) {
                iterator.remove();
            } else {
                v.setVolume(gv);
            }
        }
    }
}
