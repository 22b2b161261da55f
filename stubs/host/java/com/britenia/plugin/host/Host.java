// Stand-in for the signage host program (not available here): a 1920x1080 host window under Robolectric, an
// IPluginEnv with a plugin manager and view containers, and the host's settings. It loads MyPlugin as the host
// does and calls it from a host thread, while the main looper runs the posted view work.
package com.britenia.plugin.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.britenia.plugin.MainActivity;
import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.sunday.plugin.base.CacheHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.robolectric.Shadows.shadowOf;

public class Host implements IPluginEnv, IManager {
    public static final String HOST_APP = "zlzp-hostApp";
    public final Activity activity;
    public final FrameLayout window;
    public final MyPlugin plugin;
    /** Every line printed: results, callbacks ("callback <id> <data>"), traces and host plugin calls. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, IPlugin> plugins = new HashMap<>();
    private final ExecutorService hostThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "host"));
    private String lastId;
    /** The activity on top, whose window shot, pages and click act on: the host's, or MainActivity after "activity". */
    private Activity shown;

    /** Opens the host window, then loads the plugin: new MyPlugin(), onPluginClassLoad("zlzp-Player", env). */
    public Host() {
        // Frames run only as the clock moves (waitMs), so an endless animation cannot spin idle() for good.
        ShadowChoreographer.setPaused(true);
        activity = start(Activity.class);
        shown = activity;
        // a box's memory class, so Glide's caches do not recycle a picture that is still drawn
        shadowOf(activity.getSystemService(android.app.ActivityManager.class)).setMemoryClass(256);
        ShadowMediaPlayer.setMediaInfoProvider(new HostMediaInfo());
        window = new FrameLayout(activity);
        activity.setContentView(window, new ViewGroup.LayoutParams(1920, 1080));
        container(HOST_APP);
        plugins.put("zlzp-DeviceInfo", new HostPlugin(this, "zlzp-DeviceInfo"));
        plugins.put("app_Logging", new HostPlugin(this, "app_Logging"));
        plugin = onHost(() -> new MyPlugin());
        onHost(() -> {
            plugin.onPluginClassLoad("zlzp-Player", this);
            return null;
        });
    }

    /** Starts an activity as Android does (create, start, resume, visible) in the host window's full 1920x1080. */
    private static <T extends Activity> T start(Class<T> c) {
        ActivityController<T> controller = Robolectric.buildActivity(c);
        controller.get().setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        return controller.setup().get();
    }

    /** The window of the activity on top. */
    View screen() {
        return shown.getWindow().getDecorView();
    }

    /** The container plugin of that id, made on first use as a full-window layer above the earlier ones. */
    public HostContainer container(String id) {
        IPlugin p = plugins.get(id);
        if (p instanceof HostContainer) {
            return (HostContainer) p;
        }
        FrameLayout layer = new FrameLayout(activity);
        window.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        HostContainer c = new HostContainer(this, id, layer);
        plugins.put(id, c);
        return c;
    }

    public void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    /** runInstance on a host thread; a config's targetPluginId names a container of this host. */
    public String run(String clientConfig) {
        try {
            String target = new org.json.JSONObject(clientConfig).optString("targetPluginId", "");
            if (!target.isEmpty()) {
                container(target);
            }
        } catch (org.json.JSONException ignored) {
            // bad JSON goes to the plugin as it is
        }
        lastId = onHost(() -> plugin.runInstance("", clientConfig, (id, data) -> print("callback " + id + " " + data), ""));
        return lastId;
    }

    public String invoke(String args) {
        return invoke(lastId, args);
    }

    public String invoke(String id, String args) {
        return onHost(() -> plugin.invoke("", id, args));
    }

    public void destroy() {
        onHost(() -> {
            plugin.destroyInstance(lastId);
            return null;
        });
    }

    public void releaseRef(String ref) {
        onHost(() -> {
            plugin.releaseRef(ref);
            return null;
        });
    }

    public void destroyPlugin() {
        onHost(() -> {
            plugin.onPluginDestroy();
            return null;
        });
    }

    /** Lets ms pass: the main looper's clock advances and runs due work, background threads run in real time. */
    public void waitMs(long ms) {
        long start = System.currentTimeMillis();
        for (long t = 10; t <= ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(start + t - System.currentTimeMillis());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms % 10));
    }

    /** Waits at most ms until a printed line contains text. */
    public boolean waitFor(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            synchronized (lines) {
                for (String l : lines) {
                    if (l.contains(text)) {
                        return true;
                    }
                }
            }
            waitMs(20);
        }
        return false;
    }

    public void broadcast(String action, String name, float value) {
        activity.sendBroadcast(new Intent(action).putExtra(name, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a broadcast with a text extra (script: name="text"). */
    public void broadcast(String action, String name, String value) {
        activity.sendBroadcast(new Intent(action).putExtra(name, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tells Robolectric's MediaPlayer stand-in that this URL is a clip of that length. */
    public void media(String url, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    public void setting(String key, String value) {
        CacheHelper.putCacheString(activity, key, value);
    }

    /** Saves a PNG of the window on top (drawn in NATIVE graphics mode when the caller runs in it). */
    public void shot(String file) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View v = screen();
        v.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1920, 1080);
        Bitmap b = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** Runs one script line and returns what it prints as its result. */
    public String exec(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "run": return "id " + run(rest);
            case "invoke": return "answer " + invoke(rest);
            case "destroy": destroy(); return "destroyed " + lastId;
            case "releaseRef": releaseRef(""); return "released";
            case "destroyPlugin": destroyPlugin(); return "plugin destroyed";
            case "wait": waitMs(Long.parseLong(rest)); return "waited " + rest;
            case "broadcast": {
                String[] a = rest.split("\\s+");
                String[] kv = a[1].split("=", 2);
                if (kv[1].startsWith("\"")) {
                    broadcast(a[0], kv[0], kv[1].replace("\"", ""));
                } else {
                    broadcast(a[0], kv[0], Float.parseFloat(kv[1]));
                }
                return "sent " + a[0];
            }
            case "media": {
                String[] a = rest.split("\\s+");
                media(a[0], Integer.parseInt(a[1]));
                return "media " + a[0];
            }
            case "activity": {
                // MainActivity's env drops trace and error and its page has no callback: its log is what it reports.
                ShadowLog.stream = System.out;
                shown = start(MainActivity.class);
                waitMs(16);
                return "started " + shown.getLocalClassName() + " " + screen().getWidth() + "x" + screen().getHeight();
            }
            case "shot": shot(rest); return "saved " + rest;
            case "tvinput": return HostTvInput.of(this).exec(rest);
            case "udp": return HostUdp.exec(this, rest);
            case "pages": return HostWeb.pages(this);
            case "click": return HostWeb.click(this, rest);
            case "setting": {
                String[] a = rest.split("\\s+", 2);
                setting(a[0], a.length > 1 ? a[1] : "");
                return "set " + a[0];
            }
            default: return "unknown action " + w[0];
        }
    }

    /** Calls the plugin on the host thread while the main looper runs what it posts. */
    public <T> T onHost(Callable<T> call) {
        Future<T> f = hostThread.submit(call);
        // The main clock keeps up with real time meanwhile, so posted work behind a frame's sync barrier runs too.
        long last = System.currentTimeMillis();
        while (!f.isDone()) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            sleep(2);
        }
        // one frame more, for what the call posted last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        try {
            return f.get();
        } catch (Exception e) {
            throw new RuntimeException(e.getCause());
        }
    }

    private static void sleep(long ms) {
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // IPluginEnv
    @Override public Context getHostContext() { return activity; }

    @Override public IPlugin getPluginHostApp() { return plugins.get(HOST_APP); }

    @Override public IManager getPluginManager() { return this; }

    @Override public Resources getPluginResource(String pluginId) { return activity.getResources(); }

    @Override public void trace(String info) { print("trace " + info); }

    @Override public void error(String info) { print("error " + info); }

    @Override public long appVersionCode() { return 0; }

    @Override public String appVersionName() { return ""; }

    // IManager
    @Override public IPlugin findPluginById(String id) { return plugins.get(id); }

    @Override public String invoke(String refId, String instanceId, String args) {
        print("manager " + args);
        return "";
    }
}
