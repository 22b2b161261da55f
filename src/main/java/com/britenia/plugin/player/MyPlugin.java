/*
 * Serves as the host-facing entry point for a player plugin that hosts many player kinds. The
 * constructor publishes the object through i(), and onPluginClassLoad must run first, because
 * nearly every other method reads the pluginEnv it stores. runInstance reads the "player" field of
 * the client config, creates an instance through the matching helper and records the returned id
 * with its type in idTypeMapper. invoke and destroyInstance look that type up again to route each
 * later call, while releaseRef with an empty ref and onPluginDestroy tear down every helper at
 * once. It also relays volume broadcasts to the video player and lazily builds a full-size
 * web-bottom view container.
 */
package com.britenia.plugin.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.britenia.libs.player.VideoPlayer;
import com.britenia.plugin.audio.AudioPlayerHelper;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.danmu.DanmuHelper;
import com.britenia.plugin.frame.FramePlayer;
import com.britenia.plugin.hdmi.HdmiHelper;
import com.britenia.plugin.image.ImagePlayerHelper;
import com.britenia.plugin.image.decoder.FrameSequenceHandler;
import com.britenia.plugin.msg.PlayerMsgHelper;
import com.britenia.plugin.offline.OfflinePlayerHelper;
import com.britenia.plugin.playlist.PlaylistHelper;
import com.britenia.plugin.playlistv2.PlaylistV2Helper;
import com.britenia.plugin.text.TextPlayerHelper;
import com.britenia.plugin.uhdimage.UHDImageHelper;
import com.britenia.plugin.wall.ScreenWallMgr;
import com.britenia.plugin.webview.WebViewHelper;
import com.britenia.sunday.plugin.base.LibPath;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.LogReporter;
import com.britenia.sunday.plugin.base.Worker;
import com.britenia.zlzp.debug.LogReport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPlugin implements IPlugin {
    /**
     * Holds the most recently constructed plugin; i() returns null until the constructor has run.
     */
    private static MyPlugin instance;
    /**
     * Stays null until onPluginClassLoad, so getHostContext, traceError, traceInfo, getResources
     * and managerPlugin throw NullPointerException if called before it.
     */
    private IPluginEnv pluginEnv;

    public MyPlugin() {
        instance = this;
    }

    /**
     * Maps an instance id to the type string that invoke and destroyInstance branch on; an id with
     * no entry makes invoke return "NULL" and makes destroyInstance do nothing.
     */
    private Map<String, String> idTypeMapper = new HashMap<>();

    /**
     * Removing an id routes later invoke calls for it to the "NULL" result and makes
     * destroyInstance a no-op for it.
     */
    public void removeIdMap(String id) {
        idTypeMapper.remove(id);
    }

    public static MyPlugin i() {
        return instance;
    }

    public String id() {
        return "zlzp-Player";
    }

    public String name() {
        return "zlzp-Player";
    }

    public int type() {
        return 0;
    }

    public String version() {
        return "12.0.9";
    }

    /**
     * pluginEnv is stored before anything else because getHostContext, used below, reads it.
     */
    public void onPluginClassLoad(String id, IPluginEnv pluginEnv) {
        this.pluginEnv = pluginEnv;
        LogReport.init(pluginEnv);
        // Each native library is copied under this plugin's id and version.
        LibPath.copyNativeLib2Target(pluginEnv.getHostContext(), id(), version(), "librtmp-jni.so");
        LibPath.copyNativeLib2Target(pluginEnv.getHostContext(), id(), version(), "libserialport.so");
        LibPath.copyNativeLib2Target(pluginEnv.getHostContext(), id(), version(), "libframesequence.so");
        LibPath.copyNativeLib2Target(pluginEnv.getHostContext(), id(), version(), "libwebp-decoder.so");

        FrameSequenceHandler.registerComponents(this.getHostContext());
        MediaCacheHelper.tryTrim();

        // Registration itself is deferred by one second on Worker.M.
        registerAudioVolumeChangeListener();
    }


    /**
     * Closes every helper kind, singleton or per-instance, whatever instances are still mapped,
     * and then unregisters the volume receiver.
     */
    public void onPluginDestroy() {
        // 销毁单例
        PlayerHelper.clearAll();
        PlaylistHelper.clearAll();
        PlaylistV2Helper.clearAll();
        AudioPlayerHelper.clearAll();
        ImagePlayerHelper.clearAll();
        TextPlayerHelper.clearAll();
        ScreenWallMgr.i().close();
        PlayerMsgHelper.i().close();
        HdmiHelper.clearAll();
        UHDImageHelper.i().close();
        OfflinePlayerHelper.I.close();
        WebViewHelper.clearAll();
        DanmuHelper.clearAll();

        unregisterAudioChangeListener();
    }

    /**
     * Each call returns a new random id; the callback is not kept.
     */
    public String addRef(IPluginCallback callback) {
        return Utils.randomId();
    }

    /**
     * Only an empty or null refId triggers the full teardown; any other refId leaves every player
     * running.
     */
    public void releaseRef(String refId) {
        if (TextUtils.isEmpty(refId)) {
            PlayerHelper.clearAll();
            FramePlayer.releaseAll();
            AudioPlayerHelper.clearAll();
            ImagePlayerHelper.clearAll();
            TextPlayerHelper.clearAll();
            ScreenWallMgr.i().close();
            PlayerMsgHelper.i().close();
            HdmiHelper.clearAll();
            PlaylistHelper.clearAll();
            PlaylistV2Helper.clearAll();
            UHDImageHelper.i().close();
            OfflinePlayerHelper.I.close();
            WebViewHelper.clearAll();
            DanmuHelper.clearAll();
        }
    }

    /**
     * Returns null for an empty config, invalid JSON or an unrecognised "player" value. For
     * example, {"player":"offline"} yields the offline helper's fixed id mapped to "offline", and
     * the rest of the config is ignored.
     */
    public String runInstance(String serverConfig, String clientConfig, IPluginCallback callback, String refId) {
        if (TextUtils.isEmpty(clientConfig)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(clientConfig);
            // optString yields "" when the key is missing, so a config without "player" reaches
            // the video branch.
            String type = jsonObject.optString("player");

            if ("image".equals(type)) {
                String id = ImagePlayerHelper.createPlayer(clientConfig, callback);
                idTypeMapper.put(id, "image");
                return id;

            } else if ("uhdimage".equals(type)) {
                String id = UHDImageHelper.i().create(clientConfig, callback);
                idTypeMapper.put(id, "uhdimage");
                return id;

            } else if ("audio".equals(type)) {
                String id = AudioPlayerHelper.createPlayer(clientConfig, callback);
                idTypeMapper.put(id, "audio");
                return id;

            } else if ("frame".equals(type)) {
                // Only an id is made here; no frame player exists until FramePlayer.invoke
                // receives calls for it.
                String id = Utils.randomId();
                idTypeMapper.put(id, "frame");
                return id;

            } else if ("text".equals(type)) {
                String id = TextPlayerHelper.createPlayer(clientConfig, callback);
                idTypeMapper.put(id, "text");
                return id;

            } else if ("sync-player".equals(type)) {
                String id = ScreenWallMgr.i().create(clientConfig, callback);
                idTypeMapper.put(id, "sync-player");
                return id;

            } else if ("message".equals(type)) {
                String id = PlayerMsgHelper.i().create(clientConfig, callback);
                idTypeMapper.put(id, "message");
                return id;

            } else if ("hdmi".equals(type)) {
                String id = HdmiHelper.createTvInputPlayer(clientConfig, callback);
                idTypeMapper.put(id, "hdmi");
                return id;

            } else if ("playlist".equals(type)) {
                String id = PlaylistHelper.createPlayer(clientConfig, callback);
                idTypeMapper.put(id, "playlist");
                return id;

            } else if ("playlistv2".equals(type)) {
                String id = PlaylistV2Helper.createPlayer(clientConfig, callback);
                idTypeMapper.put(id, "playlistv2");
                return id;

            }else if ("offline".equals(type)) {
                // Takes no config or callback, and the id is constant, so every offline instance
                // shares one map key and one helper.
                String id = OfflinePlayerHelper.I.create();
                idTypeMapper.put(id, "offline");
                return id;

            }else if ("webview".equals(type)) {
                String id = WebViewHelper.createWebView(clientConfig, callback);
                idTypeMapper.put(id, "webview");
                return id;

            }else if ("danmu".equals(type)) {
                String id = DanmuHelper.createPlayer(clientConfig, callback);
                idTypeMapper.put(id, "danmu");
                return id;

            } else if ("video".equals(type) || TextUtils.isEmpty(type)) {
                String id = PlayerHelper.createPlayer(clientConfig, callback);
                idTypeMapper.put(id, "video");
                return id;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * An id that was never mapped gives null and matches no branch. Only the frame and text
     * branches drop the mapping here. The uhdimage, sync-player, message and offline branches
     * close their whole helper whatever the id.
     */
    public void destroyInstance(String instanceId) {
        String info = idTypeMapper.get(instanceId);

        if ("image".equals(info)) {
            ImagePlayerHelper.destroyPlayer(instanceId);

        } else if ("uhdimage".equals(info)) {
            UHDImageHelper.i().close();

        } else if ("audio".equals(info)) {
            AudioPlayerHelper.destroyPlayer(instanceId);

        } else if ("frame".equals(info)) {
            idTypeMapper.remove(instanceId);

        } else if ("text".equals(info)) {
            TextPlayerHelper.destroyPlayer(instanceId);
            idTypeMapper.remove(instanceId);

        } else if ("sync-player".equals(info)) {
            ScreenWallMgr.i().close();

        } else if ("message".equals(info)) {
            PlayerMsgHelper.i().close();

        } else if ("hdmi".equals(info)) {
            HdmiHelper.release(instanceId);
        }
        else if ("playlist".equals(info)) {
            PlaylistHelper.release(instanceId);
        }
        else if ("playlistv2".equals(info)) {
            PlaylistV2Helper.release(instanceId);
        }
        else if ("offline".equals(info)) {
            OfflinePlayerHelper.I.close();
        }
        else if ("webview".equals(info)) {
            WebViewHelper.destroyPlayer(instanceId);
        }
        else if ("danmu".equals(info)) {
            DanmuHelper.destroyPlayer(instanceId);
        }
        else if ("video".equals(info)) {
            PlayerHelper.destroyPlayer(instanceId);
        }
    }

    /**
     * Routes args to the helper for the id's type; refId is not used. An unknown id returns the
     * literal string "NULL", not null.
     */
    @Override
    public String invoke(String refId, String instanceId, String args) {
        String info = idTypeMapper.get(instanceId);

        if ("image".equals(info)) {
            return ImagePlayerHelper.invokePlayer(instanceId, args);

        } else if ("uhdimage".equals(info)) {
            return UHDImageHelper.i().invoke(instanceId, args);

        } else if ("audio".equals(info)) {
            return AudioPlayerHelper.invokePlayer(instanceId, args);

        } else if ("frame".equals(info)) {
            return FramePlayer.invoke(instanceId, args);

        } else if ("text".equals(info)) {
            return TextPlayerHelper.invoke(instanceId, args);

        } else if ("sync-player".equals(info)) {
            return ScreenWallMgr.i().invoke(instanceId, args);

        } else if ("message".equals(info)) {
            return PlayerMsgHelper.i().invoke(instanceId, args);

        } else if ("hdmi".equals(info)) {
            return HdmiHelper.invoke(instanceId, args);
        }
        else if ("playlist".equals(info)) {
            return PlaylistHelper.invokePlayer(instanceId, args);
        }
        else if ("playlistv2".equals(info)) {
            return PlaylistV2Helper.invokePlayer(instanceId, args);
        }
        else if ("offline".equals(info)) {
            return OfflinePlayerHelper.I.invokePlayer(instanceId, args);
        }
        else if ("webview".equals(info)) {
            return WebViewHelper.invokeWebView(instanceId, args);
        }
        else if ("danmu".equals(info)) {
            return DanmuHelper.invokePlayer(instanceId, args);
        }
        else if ("video".equals(info)) {
            return PlayerHelper.invokePlayer(instanceId, args);
        }

        return "NULL";
    }

    /**
     * Forwards the message to the host environment's error channel.
     */
    public void traceError(String error) { pluginEnv.error(error); }

    public void traceInfo(String info) {
        pluginEnv.trace(info);
    }

    public Context getHostContext() {
        return pluginEnv.getHostContext();
    }

    /**
     * Returns null both when no plugin has the id and when the plugin found is not an
     * IViewContainer, so callers must handle null.
     */
    public IViewContainer findContainerByPluginId(String targetPluginId) {
        IManager manager = pluginEnv.getPluginManager();
        IPlugin plugin = manager.findPluginById(targetPluginId);
        if (plugin == null) {
            return null;
        }
        if (plugin instanceof IViewContainer) {
            return (IViewContainer) plugin;
        }
        return null;
    }

    public Resources getResources() {
        return pluginEnv.getPluginResource(this.id());
    }

    public IManager managerPlugin() {
        return pluginEnv.getPluginManager();
    }


    public IPluginEnv getPluginEnv() {
        return pluginEnv;
    }

    /**
     * Attaches this plugin's version under "playerver" to every error report.
     */
    public void reportErrorLogic(String errCode, String errMsg) {
        HashMap<String, Object> extraInfo = new HashMap<>();
        extraInfo.put("playerver", i().version());
        LogReporter.reportErrorLogic(errCode, errMsg, extraInfo);
    }


    // 处理控制音量事件.
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1.0f is the default used when the "volume" extra is absent, so such intents are
            // ignored. For example, an extra of 0.5 sets the global volume to 0.5; the range is
            // not checked here.
            float newVolume = intent.getFloatExtra("volume", -1.0f);
            if (newVolume == -1.0f)
                return;

            VideoPlayer.setGlobalVolume(newVolume);
        }
    };

    /**
     * The one-second delay runs registration on Worker.M after class loading has returned. Any
     * exception is swallowed, which leaves no receiver and logs nothing.
     */
    public void registerAudioVolumeChangeListener() {
        Worker.M.postDelayed(() -> {
            Context hostContext = pluginEnv.getHostContext();
            try {
                IntentFilter intentFilter = new IntentFilter("com.britenia.sunday.media.SET_VOLUME");
                hostContext.registerReceiver(receiver, intentFilter);
            } catch (Exception e) {

            }

        }, 1000);
    }

    /**
     * Exceptions are swallowed, including the IllegalArgumentException Android throws when the
     * receiver is not registered.
     */
    public void unregisterAudioChangeListener() {
        Worker.M.postDelayed(() -> {
            try {
                Context hostContext = pluginEnv.getHostContext();
                hostContext.unregisterReceiver(receiver);
            } catch (Exception e) {

            }
        }, 1);
    }


    /**
     * Built once by getWebBottomContainer and reused afterwards.
     */
    private IViewContainer container = null;

    /**
     * Synchronized so concurrent callers build at most one container. When no web container is
     * found it returns null and leaves the field null, so the next call tries again.
     */
    public synchronized IViewContainer getWebBottomContainer() {
        if (container == null) {
            ViewGroup viewContainer = ViewContainerCompat.makeWebBottomViewContainer();
            if (viewContainer == null) {
                Log.w("MyPlugin", "getWebBottomContainer failed, webview container not found.");
                return null;
            }
            viewContainer.setBackgroundColor(Color.BLACK);

            container = new IViewContainer() {
                @Override
                public boolean addView(View view, Rect position, int depth) {
                    // Converts the rect into FrameLayout parameters. For example, Rect(100, 50,
                    // 740, 410) gives a 640 by 360 view with left and top margins of 100 and 50.
                    // The depth argument is ignored.
                    int width = position.width();
                    int height = position.height();
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                    lp.leftMargin = position.left;
                    lp.topMargin = position.top;
                    viewContainer.addView(view, lp);
                    return true;
                }

                @Override
                public boolean resize(View view, Rect position) {
                    // Updates the existing parameters and sets them back on the view, which
                    // requests a layout pass so the new size and position apply.
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                    // The cast above holds for views added through this container's addView; a
                    // view with other layout params throws ClassCastException.
                    lp.width = position.width();
                    lp.height = position.height();
                    lp.leftMargin = position.left;
                    lp.topMargin = position.top;
                    view.setLayoutParams(lp);
                    return true;
                }

                @Override
                public boolean removeView(View view) {
                    viewContainer.removeView(view);
                    return true;
                }

                // Always reports the whole container from the origin; before the first layout pass
                // its width and height can still be 0.
                public Rect getPosition() {
                    int width = viewContainer.getWidth();
                    int height = viewContainer.getHeight();
                    return new Rect(0, 0, width, height);
                }
            };
        }

        return container;
    }
}
