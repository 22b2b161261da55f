// Stand-in for the box's TV input service (the "tv_input" system service and its HDMI port; Robolectric has none).
// The script action "tvinput connected|standby|disconnected" gives the host's box one HDMI input in that state
// (first use) or changes it. The framework's own TvInputManager talks to it as to the system service; it prints
// what the device sees ("tv-input ..." lines: state changes, sessions created, tuned, released). Without it the
// box has no TV input service.
package com.britenia.plugin.host;

import android.app.Application;
import android.content.AttributionSource;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.ITvInputClient;
import android.media.tv.ITvInputManager;
import android.media.tv.ITvInputManagerCallback;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class HostTvInput extends ITvInputManager.Default {
    /** The id of the host box's HDMI input, in the form the platform gives hardware inputs. */
    public static final String HDMI1 = "com.britenia.host.tv/.HdmiInputService/HW1";
    private static HostTvInput current;

    private final Consumer<String> out;
    private final Map<String, TvInputInfo> inputs = new LinkedHashMap<>();
    private final Map<String, Integer> states = new HashMap<>();
    private final List<ITvInputManagerCallback> callbacks = new ArrayList<>();
    /** Open sessions by token: the session's number. */
    private final Map<IBinder, Integer> sessions = new HashMap<>();
    private int sessionCount;
    private Host host;

    /** A TV input service with these inputs, all connected; it prints through out. */
    public HostTvInput(Consumer<String> out, TvInputInfo... list) {
        this.out = out;
        for (TvInputInfo info : list) {
            inputs.put(info.getId(), info);
            states.put(info.getId(), TvInputManager.INPUT_STATE_CONNECTED);
        }
    }

    /** The host's TV input service (one HDMI input), installed on the host's first "tvinput" action. */
    public static synchronized HostTvInput of(Host host) {
        if (current == null || current.host != host) {
            current = new HostTvInput(host::print, input(HDMI1, TvInputInfo.TYPE_HDMI));
            current.host = host;
            current.install(host.activity);
        }
        return current;
    }

    /** Script action "tvinput connected|standby|disconnected": sets the HDMI input's state. */
    public String exec(String state) {
        switch (state.trim()) {
            case "connected": setState(HDMI1, TvInputManager.INPUT_STATE_CONNECTED); break;
            case "standby": setState(HDMI1, TvInputManager.INPUT_STATE_CONNECTED_STANDBY); break;
            case "disconnected": setState(HDMI1, TvInputManager.INPUT_STATE_DISCONNECTED); break;
            default: return "unknown tvinput state " + state;
        }
        return "tvinput " + state.trim();
    }

    /** Makes this the TV input service that context (and the application) hands out as TV_INPUT_SERVICE. */
    public TvInputManager install(Context context) {
        TvInputManager manager = new TvInputManager(this, 0);
        Application app = RuntimeEnvironment.getApplication();
        for (Context c : new Context[] {context, app}) {
            while (c instanceof ContextWrapper && ((ContextWrapper) c).getBaseContext() != null) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            ((ShadowContextImpl) Shadow.extract(c)).setSystemService(Context.TV_INPUT_SERVICE, manager);
        }
        return manager;
    }

    /** A TV input of that id and type (TvInputInfo.TYPE_*), as the platform lists an input service's input. */
    public static TvInputInfo input(String id, int type) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = id.substring(0, id.indexOf('/'));
        service.name = service.packageName + id.substring(id.indexOf('/') + 1, id.lastIndexOf('/'));
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = service;
        try {
            Constructor<?> c = null;
            for (Constructor<?> k : TvInputInfo.class.getDeclaredConstructors()) {
                if (k.getParameterCount() == 18) {
                    c = k;
                }
            }
            c.setAccessible(true);
            boolean hardware = type != TvInputInfo.TYPE_TUNER;
            return (TvInputInfo) c.newInstance(resolve, id, type, hardware, id.substring(id.lastIndexOf('/') + 1), 0,
                null, null, null, null, false, false, 0, null, false, 0, null, new Bundle());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Changes an input's state and tells every registered TvInputManager, as the system service does. */
    public synchronized void setState(String inputId, int state) {
        states.put(inputId, state);
        out.accept("tv-input " + inputId + " " + HostTvInput.stateText(state));
        for (ITvInputManagerCallback cb : new ArrayList<>(callbacks)) {
            try {
                cb.onInputStateChanged(inputId, state);
            } catch (RemoteException e) {
                callbacks.remove(cb);
            }
        }
    }

    private static String stateText(int state) {
        switch (state) {
            case TvInputManager.INPUT_STATE_CONNECTED: return "connected";
            case TvInputManager.INPUT_STATE_CONNECTED_STANDBY: return "standby";
            default: return "disconnected";
        }
    }

    @Override
    public synchronized List<TvInputInfo> getTvInputList(int userId) {
        return new ArrayList<>(inputs.values());
    }

    @Override
    public synchronized TvInputInfo getTvInputInfo(String inputId, int userId) {
        return inputs.get(inputId);
    }

    @Override
    public synchronized int getTvInputState(String inputId, int userId) {
        Integer state = states.get(inputId);
        return state == null ? TvInputManager.INPUT_STATE_DISCONNECTED : state;
    }

    @Override
    public synchronized void registerCallback(ITvInputManagerCallback callback, int userId) {
        callbacks.add(callback);
    }

    @Override
    public synchronized void unregisterCallback(ITvInputManagerCallback callback, int userId) {
        callbacks.remove(callback);
    }

    /** A session for a known input; an unknown input fails as the platform's does (no session token). */
    @Override
    public void createSession(ITvInputClient client, String inputId, AttributionSource source, boolean isRecording,
                              int seq, int userId) throws RemoteException {
        IBinder token = null;
        synchronized (this) {
            if (inputs.containsKey(inputId)) {
                token = new Binder();
                sessions.put(token, ++sessionCount);
                out.accept("tv-input session " + sessionCount + " created on " + inputId);
            } else {
                out.accept("tv-input no input " + inputId);
            }
        }
        client.onSessionCreated(inputId, token, null, seq);
    }

    @Override
    public synchronized void tune(IBinder token, Uri channelUri, Bundle params, int userId) {
        // This only prints. The system service would also pass the channel and params on to the
        // input's session.
        Integer n = sessions.get(token);
        if (n != null) {
            out.accept("tv-input session " + n + " tuned to " + channelUri);
        }
    }

    @Override
    public synchronized void releaseSession(IBinder token, int userId) {
        Integer n = sessions.remove(token);
        if (n != null) {
            out.accept("tv-input session " + n + " released");
        }
    }

    /** Sessions open now. */
    public synchronized int openSessions() {
        return sessions.size();
    }
}
