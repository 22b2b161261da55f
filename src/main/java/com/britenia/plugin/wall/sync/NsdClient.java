/*
 * Finds, for one sync group, the master that NsdService advertises, and hands its resolution to a
 * caller-supplied listener. `discoverServices` starts Android NSD browsing for
 * `NsdService.SERVICE_TYPE`. Each found service whose type matches and whose name equals
 * `NsdService.SERVICE_NAME` plus the group is resolved. The result or failure is forwarded to the
 * constructor's listener. `mRegistered` keeps discovery from starting twice and lets
 * `stopDiscovery` act only after a start.
 */
package com.britenia.plugin.wall.sync;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.britenia.sunday.plugin.base.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class NsdClient {

    private NsdManager mNsdManager;
    private NsdManager.ResolveListener mResolveListener;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    /**
     * Set after the discovery request is issued and cleared by the first `stopDiscovery` that
     * follows.
     */
    private AtomicBoolean mRegistered = new AtomicBoolean(false);
    private static final String TAG = "SyncPlaySlave";
    private final String group;

    public NsdClient(Context context, String group, NsdManager.ResolveListener resolveListener) {
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mResolveListener = resolveListener;
        this.group = group;
    }

    public void discoverServices() {
        if (mRegistered.get()) {
            return;
        }
        // A fresh listener is built for every start, because NsdManager does not accept a listener
        // that is still in use.
        makeDiscoveryListener();
        mNsdManager.discoverServices(
            NsdService.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        mRegistered.set(true);
    }

    public void stopDiscovery() {
        if (null == mNsdManager) {
            return;
        }
        // `getAndSet` ensures repeated or concurrent stops call `stopServiceDiscovery` only once
        // per start.
        if (!mRegistered.getAndSet(false)) {
            return;
        }
        // Any exception here is swallowed; the flag is already cleared, so a later
        // `discoverServices` can start again.
        try {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        } catch (Exception ex) {

        }
    }

    private void makeDiscoveryListener() {

        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.w(TAG, String.format("onStartDiscoveryFailed, %s => %s ", serviceType, errorCode));
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.w(TAG, String.format("onStopDiscoveryFailed, %s => %s ", serviceType, errorCode));
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.v(TAG, "Discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.v(TAG, "Discovery stopped");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {

                Log.v(TAG, "NsdManager.onServiceFound " + service.getServiceName());
                // Services of any other type are ignored, even if their names match.
                if (!NsdService.SERVICE_TYPE.equals(service.getServiceType())) {
                    return;
                }
                // With group "A", only the service named "SyncPlayerServiceA" is resolved, so
                // masters of other groups are skipped.
                if (actualServiceName().equals(service.getServiceName())) {
                    Log.i(TAG, actualServiceName() + " found.");
                    NsdClient.this.mNsdManager.resolveService(service, getListener());
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.i(TAG, "Service lost -> " + service.getServiceName());
            }
        };
    }

    private String actualServiceName() {
        return NsdService.SERVICE_NAME + group;
    }

    /**
     * A new wrapper is made for each resolve; when the caller's listener is null, results are
     * dropped.
     */
    private NsdManager.ResolveListener getListener() {
        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int i) {
                if (mResolveListener != null) {
                    mResolveListener.onResolveFailed(serviceInfo, i);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                if (mResolveListener != null) {
                    mResolveListener.onServiceResolved(serviceInfo);
                }
            }
        };
    }
}
