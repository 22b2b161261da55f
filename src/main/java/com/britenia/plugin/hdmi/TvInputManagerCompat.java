/*
 * A process-wide singleton over the system TvInputManager. It registers one system callback,
 * delivered on the Worker.M handler, and passes each event on to every callback added through
 * registerCallback. Every wrapper shares this one instance, so the system sees a single listener
 * however many players exist. getTvInputList and getInputState pass straight through to the system
 * manager.
 */
package com.britenia.plugin.hdmi;

import android.content.Context;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Build;

import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class TvInputManagerCompat {

    private TvInputManager manager = null;
    /**
     * A plain unsynchronized list. It is read by the dispatch methods on Worker.M and changed by
     * wrapper registration, which the wrapper also runs on the main thread.
     */
    private List<TvInputManager.TvInputCallback> callbacks = new ArrayList<>();

    private TvInputManagerCompat(TvInputManager manager) {
        this.manager = manager;
        // This listener is never unregistered. Its events arrive on Worker.M and go to the
        // callbacks in the order they were registered.
        this.manager.registerCallback(new TvInputManager.TvInputCallback() {
            @Override
            public void onInputStateChanged(String inputId, int state) {
                internalOnInputStateChanged(inputId, state);
            }

            @Override
            public void onInputUpdated(String inputId) {
                internalOnInputUpdated(inputId);
            }

            @Override
            public void onTvInputInfoUpdated(TvInputInfo tvInputInfo) {
                internalOnTvInputInfoUpdated(tvInputInfo);
            }

            @Override
            public void onInputAdded(String inputId) {
                internalOnInputAdded(inputId);
            }

            @Override
            public void onInputRemoved(String inputId) {
                internalOnInputRemoved(inputId);
            }
        }, Worker.M);
    }

    private void internalOnInputRemoved(String inputId) {
        for (TvInputManager.TvInputCallback cb : callbacks) {
            cb.onInputRemoved(inputId);
        }
    }

    private void internalOnInputAdded(String inputId) {
        for (TvInputManager.TvInputCallback cb : callbacks) {
            cb.onInputAdded(inputId);
        }
    }

    /**
     * onInputUpdated and onTvInputInfoUpdated exist only from API 24 (N), so they are forwarded
     * only on those versions.
     */
    private void internalOnInputUpdated(String inputId) {
        for (TvInputManager.TvInputCallback cb : callbacks) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.onInputUpdated(inputId);
            }
        }
    }

    private void internalOnTvInputInfoUpdated(TvInputInfo tvInputInfo) {
        for (TvInputManager.TvInputCallback cb : callbacks) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.onTvInputInfoUpdated(tvInputInfo);
            }
        }
    }

    private void internalOnInputStateChanged(String inputId, int state) {
        for (TvInputManager.TvInputCallback cb : callbacks) {
            cb.onInputStateChanged(inputId, state);
        }
    }

    /**
     * Holds the single instance once it has been created.
     */
    private static AtomicReference<TvInputManagerCompat> managerRef = new AtomicReference<>();

    /**
     * The first call creates the instance from this context's TV input service; later calls return
     * that instance, whatever context they pass.
     */
    public static TvInputManagerCompat obtain(Context context) {
        if (managerRef.get() != null) {
            return managerRef.get();
        }
        TvInputManager manager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
        TvInputManagerCompat inputManagerCompat = new TvInputManagerCompat(manager);
        managerRef.set(inputManagerCompat);
        return inputManagerCompat;
    }

    public void registerCallback(TvInputManager.TvInputCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(TvInputManager.TvInputCallback callback) {
        callbacks.remove(callback);
    }

    public List<TvInputInfo> getTvInputList() {
        return manager.getTvInputList();
    }

    public int getInputState(String id) {
        return manager.getInputState(id);
    }
}
