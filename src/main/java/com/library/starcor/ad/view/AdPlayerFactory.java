/*
 * Builds the list-player variant matching the given Type and gives it the progress callback; a
 * null or unmatched type returns null without setting any callback.
 */
package com.library.starcor.ad.view;

import android.content.Context;

import com.library.starcor.ad.listener.ProgressGetCB;

/**
 * 广告播放器工厂类
 */

public class AdPlayerFactory {

    public enum Type {
        SIMPLE_LIST,
        BP_LIST
    }

    public static SimpleAdPlayer create(Context context, Type type, ProgressGetCB cb) {
        SimpleAdPlayer adPlayer = null;
        if (type == Type.SIMPLE_LIST) {
            adPlayer = new SimpleAdListPlayer(context);
        } else if (type == Type.BP_LIST) {
            adPlayer = new BPAdListPlayer(context);
        }

        if (adPlayer != null) {
            adPlayer.setProgressGetCB(cb);
        }

        return adPlayer;
    }

}
