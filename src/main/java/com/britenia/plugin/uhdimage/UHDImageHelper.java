/*
 * Acts as a process-wide singleton that owns at most one running player and the callback handed in
 * by create. A caller first calls create to store the callback and get a new player id, then sends
 * commands through invoke, which rejects any other id. The "play" command parses the config's
 * "args" into a Playlist, closes any running player and starts a new one. Whether that player
 * takes the gallery-core image path or a video path depends on two capability probes, isValid and
 * is4KVideoEnabled, and each probe caches its result in a static field.
 */
package com.britenia.plugin.uhdimage;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Looper;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.hisilicon.higallery.core.GalleryCore;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.wall.Playlist;
import com.britenia.sunday.plugin.base.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UHDImageHelper {

    private static final String TAG = "UHDImageHelper";
    /**
     * Cached result of the gallery-core probe in isValid; null until the first probe, then kept
     * for the life of the process because it is static.
     */
    private static AtomicBoolean galleryCoreEnabled;
    /**
     * Cached result of the H.264 decoder scan in is4KVideoEnabled; null until the first scan,
     * after which the scan never runs again.
     */
    private static AtomicBoolean _4K_VIDEO_ENABLED;

    private UHDImageHelper() {
    }

    private static final UHDImageHelper mgr = new UHDImageHelper();

    /**
     * Returns the single shared instance; the constructor is private, so all callers share
     * playerRef, callbackRef and playerId.
     */
    public static UHDImageHelper i() {
        return mgr;
    }

    private AtomicReference<ImagePlayer> playerRef = new AtomicReference<>();
    private AtomicReference<IPluginCallback> callbackRef = new AtomicReference<>();
    /**
     * Set by create; before the first create it is null, so invoke answers "ERROR" to every id.
     */
    private String playerId;

    /**
     * Closes and drops the current player, then drops the callback as well, so a play after close
     * without a new create hands a null callback to the new player.
     */
    public void close() {
        ImagePlayer imagePlayer = playerRef.get();
        if (imagePlayer != null) {
            imagePlayer.close();
            playerRef.set(null);
        }
        IPluginCallback pluginCallback = callbackRef.get();
        if (pluginCallback != null) {
            callbackRef.set(null);
        }
    }

    /**
     * Returns null when playerConfig is not valid JSON and "ERROR" when "args" does not parse into
     * a Playlist; in both cases the running player is left untouched. Otherwise it returns the new
     * player's id.
     */
    public String play(String id, String playerConfig) {
        JSONObject jo;
        try {
            jo = new JSONObject(playerConfig);
        } catch (JSONException e) {
            // ignore;
            return null;
        }
        Playlist parse = Playlist.parse(jo.optJSONObject("args"));
        if (parse == null) {
            return "ERROR";
        }
        // getAndSet takes the old player out of playerRef before it is closed, so it is shut down
        // before the new one starts.
        ImagePlayer previous = playerRef.getAndSet(null);
        if (previous != null) {
            previous.close();
        }
        ImagePlayer player;
        // The image path needs a working gallery core and a playlist with no video; a playlist
        // with any video, or a device without the gallery core, goes to createUHDVideoPlayer.
        if (isValid() && !parse.containsVideo()) {
            player = createUHDImagePlayer(parse, id, callbackRef.get());
        } else {
            player = createUHDVideoPlayer(parse, id, callbackRef.get());
        }
        playerRef.set(player);
        return player.getPlayerId();
    }

    private UHDImageView createUHDImagePlayer(Playlist playlist, String id, IPluginCallback callback) {
        Log.i(TAG, "createUHDImagePlayer " + playlist);
        UHDImageView surfaceView = new UHDImageView(playlist, id);
        surfaceView.setCallback(callback);
        surfaceView.start();
        return surfaceView;
    }

    /**
     * Image-only playlists reach this method only when isValid is false, and they get
     * UHDVideoView; each player is given the callback and started before it is returned.
     */
    private ImagePlayer createUHDVideoPlayer(Playlist playlist, String id, IPluginCallback callback) {
        Log.i(TAG, "createUHDVideoPlayer " + playlist);
        ImagePlayer surfaceView;
        if (playlist.containsVideo()) { // 只在含有视频时才实例化V3
            UHDVideoViewV3 v3 = new UHDVideoViewV3(playlist, id);
            v3.setCallback(callback);
            v3.start();
            surfaceView = v3;
        } else {
            UHDVideoView view = new UHDVideoView(playlist, id);
            view.setCallback(callback);
            view.start();
            surfaceView = view;
        }
        return surfaceView;
    }

    /**
     * Dispatches on the "func" field of playerConfig. An id other than the one issued by the last
     * create, invalid JSON, or an unknown func all return "ERROR". For "play" the whole config is
     * handed to play, which reads the playlist from its "args" object.
     */
    public String invoke(String id, String playerConfig) {
        Log.i(TAG, "invoke: " + playerConfig);
        if (!id.equals(playerId)) {
            return "ERROR";
        }
        String func = null;
        try {
            func = new JSONObject(playerConfig).optString("func");
        } catch (JSONException e) {
            return "ERROR";
        }
        if ("valid".equals(func)) {
            // Reports true when either the gallery-core image path or 4K H.264 decoding is
            // available, since play can fall back to a video player.
            return String.valueOf(isValid() || is4KVideoEnabled());
        }
        if ("getAppRotateDegree".equals(func)) {
            // Reads the cached "rotatedegree" value, defaulting to 0 when none is stored.
            int cacheInt = Utils.getCacheInt("rotatedegree", 0);
            return String.valueOf(cacheInt);
        }
        if ("close".equals(func)) {
            close();
            return "SUCCESS";
        }
        if ("play".equals(func)) {
            play(id, playerConfig);
            return "SUCCESS";
        }
        return "ERROR";
    }

    /**
     * The platform check runs on every call, and the cached result is used only once it passes. On
     * the first call it fetches a GalleryCore for the main looper and calls getFormat only as a
     * probe: a null gallery or any Throwable caches false, and a normal return caches true.
     */
    public static boolean isValid() {
        if (!GalleryCore.galleryCoreEnabled()) {
            return false;
        }
        if (galleryCoreEnabled == null) {
            Looper mainLooper = Looper.getMainLooper();
            GalleryCore gallery = GalleryCore.getGallery(mainLooper, MyPlugin.i().getHostContext());
            if (gallery == null) {
                galleryCoreEnabled = new AtomicBoolean(false);
            } else {
                try {
                    gallery.getFormat();
                    galleryCoreEnabled = new AtomicBoolean(true);
                } catch (Throwable e1) {
                    // 异常时则不支持
                    galleryCoreEnabled = new AtomicBoolean(false);
                }
            }
        }
        return galleryCoreEnabled.get();
    }

    /**
     * Closes any running player, stores the callback for the next play and issues a fresh player
     * id, so ids from earlier create calls stop working in invoke.
     */
    public String create(String createConfig, IPluginCallback originCallback) {
        if (playerRef.get() != null) {
            close();
        }
        callbackRef.set(originCallback);
        playerId = "uhdimageplayer" + Utils.randomId();
        return playerId;
    }

    /**
     * Returns false below API 21, where MediaCodecList(int) and getCodecInfos are unavailable;
     * otherwise it scans once and caches the answer.
     */
    private static boolean is4KVideoEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        if (_4K_VIDEO_ENABLED != null) {
            return _4K_VIDEO_ENABLED.get();
        }
        // The target is 3840x2160, swapped to 2160x3840 on a vertical screen.
        int w = 3840;
        int h = 2160;
        if (Utils.isVerticalScreen()) {
            w = 2160;
            h = 3840;
        }
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
        if (codecInfos == null || codecInfos.length == 0) {
            Log.w(TAG, "no media codec found");
        }

        boolean supported = false;
        if (codecInfos != null) {
            StringBuilder builder;
            for (MediaCodecInfo codecInfo : codecInfos) {
                // Only decoders count; encoders are skipped.
                if (codecInfo.isEncoder()) {
                    continue;
                }
                String[] supportedTypes = codecInfo.getSupportedTypes();
                for (String type : supportedTypes) {
                    // Each decoder that lists H.264 (video/avc) is checked. The result is true if
                    // any one of them passes, and supported is never set back to false.
                    if (MimeTypes.VIDEO_H264.equalsIgnoreCase(type)) {
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MimeTypes.VIDEO_H264);
                        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                        if (videoCapabilities == null) {
                            continue;
                        }
                        builder = new StringBuilder();
                        builder.append("-").append("\n");
                        int maxFrameSize = 0;
                        // When the codec rejects the exact size, Media3's largest decodable H.264
                        // frame is used instead: 3840*2160 = 8,294,400 pixels must not exceed it,
                        // and any exception there leaves the size unsupported. When
                        // isSizeSupported already passes, maxFrameSize stays 0 and the log shows
                        // 0.
                        boolean formatSupported = videoCapabilities.isSizeSupported(w, h);
                        if (!formatSupported) {
                            try {
                                maxFrameSize = MediaCodecUtil.maxH264DecodableFrameSize();
                                formatSupported = w * h <= maxFrameSize;
                            } catch (Exception ignored) {
                            }
                        }
                        if (formatSupported) {
                            supported = formatSupported;
                            builder.append("+--------------  FORMAT_SUPPORTED  --------------").append("\n");
                        } else {
                            builder.append("+-------------- FORMAT_UNSUPPORTED  -------------").append("\n");
                        }
                        builder.append("|       decoder: " + codecInfo.getName()).append("\n");
                        builder.append("|  supportTypes: " + String.join(",", supportedTypes)).append("\n");
                        builder.append("|  maxFrameSize:" + maxFrameSize + (formatSupported ? " >= " : "<") + w + "x" + h).append("\n");
                        builder.append("|        widths:" + videoCapabilities.getSupportedWidths()).append("\n");
                        builder.append("|       heights:" + videoCapabilities.getSupportedHeights()).append("\n");
                        builder.append("|    frameRates:" + videoCapabilities.getSupportedFrameRates()).append("\n");
                        builder.append("+--------------------------------------------------------").append("\n");
                        Log.i(TAG, builder.toString());
                    }
                }
            }
        }
        // Caches the scan result so later calls return at the null check above.
        _4K_VIDEO_ENABLED = new AtomicBoolean(supported);
        return _4K_VIDEO_ENABLED.get();
    }
}
