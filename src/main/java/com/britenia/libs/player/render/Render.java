/*
 * Contract for a view that shows a bound player's video. It takes aspect-mode and video-size
 * updates, exposes its Android view, reports surface creation, change and destruction through
 * RenderCallback, and can be released and then asked whether it was released.
 */
package com.britenia.libs.player.render;

import android.view.View;

import com.britenia.libs.player.decoder.IMediaPlayer;

public interface Render {

    void updateAspectRatio(AspectRatio mode);

    void updateVideoSize(int childWidth, int childHeight);

    View getRenderView();

    void release();

    boolean isReleased();

    void bindPlayer(IMediaPlayer mediaPlayer);

    void setRenderCallback(RenderCallback callback);


    //
    // 可选的类型
    ////////////////////////////////////////////////////////////////////////////////////////////
    int RENDER_TYPE_SURFACE_VIEW = 0;
    int RENDER_TYPE_TEXTURE_VIEW = 1;

    interface RenderCallback {

        void onSurfaceCreated(Render render, int width, int height);

        void onSurfaceChanged(Render render, int format, int width, int height);

        void onSurfaceDestroy(Render render);
    }
}
