/*
 * Builds IMediaPlayer instances through factories kept in a static map keyed by an integer flag.
 * The static initializer calls AndroidMediaPlayer.register when the class first loads. Other
 * player kinds have to be added through register before newInstance can return them. A flag with
 * no registered factory makes newInstance return null, so callers must check the result.
 */
package com.library.starcor.ad.player;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class MediaPlayerFactory {

    /**
     * Keys into factoryMap; FLAG_DRM has no case in newInstance.
     */
    public static final int FLAG_SYS = 0;
    public static final int FLAG_EXO = 1;
    public static final int FLAG_DRM = 2;
    public static final int FLAG_IJK = 3;

    /**
     * Holds at most one factory per flag; a later register call for the same flag replaces the
     * earlier factory.
     */
    private static final Map<Integer, Iface> factoryMap = new HashMap<>();

    static {
        // 注册系统Player
        AndroidMediaPlayer.register();
    }

    private MediaPlayerFactory() {
    }

    /**
     * Only FLAG_SYS and FLAG_EXO have their own case; any other flag goes to the FLAG_IJK factory,
     * so flag 2 returns null unless a factory is registered under 3.
     */
    public static IMediaPlayer newInstance(Context context, int flag, Object extra) {
        switch (flag) {
            case FLAG_SYS:
                return createSys(context);
            case FLAG_EXO:
                return createExo(context, extra);
            default:
                return createIJK(context);
        }
    }

    /**
     * Returns null when no factory is registered under FLAG_EXO.
     */
    private static IMediaPlayer createExo(Context context, Object extra) {
        IMediaPlayer mp = null;
        Iface factory = factoryMap.get(FLAG_EXO);
        if (factory != null) {
            mp = factory.create(context);
        }
        return mp;
    }

    private static IMediaPlayer createSys(Context context) {
        IMediaPlayer mp = null;
        Iface factory = factoryMap.get(FLAG_SYS);
        if (factory != null) {
            mp = factory.create(context);
        }
        return mp;
    }

    private static IMediaPlayer createIJK(Context context) {
        IMediaPlayer mp = null;
        Iface factory = factoryMap.get(FLAG_IJK);
        if (factory != null) {
            mp = factory.create(context);
        }
        return mp;
    }

    /**
     * A null factory is ignored, leaving any existing registration for that flag in place.
     */
    public static void register(int flag, Iface factory) {
        if (factory == null)
            return;
        factoryMap.put(flag, factory);
    }

    /**
     * One implementation per player type; create receives the context passed to newInstance.
     */
    public interface Iface {
        IMediaPlayer create(Context context);
    }
}
