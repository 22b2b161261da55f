/*
 * Advertises this device over Android NSD (DNS-SD) as the master of a sync group, so an NsdClient
 * with the same group can find it. The service name is `SERVICE_NAME` plus the group, its type is
 * `SERVICE_TYPE`, and the port comes from the constructor. On API 21 and later it also carries the
 * first non-loopback IPv4 address under the attribute `SERVICE_HOST_IP`. `mRegistered` pairs the
 * calls: `registerService` acts only once until `unregisterService` clears the flag.
 */
package com.britenia.plugin.wall.sync;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.text.TextUtils;

import com.britenia.sunday.plugin.base.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;

class NsdService {

    private NsdManager mNsdManager;
    private NsdManager.RegistrationListener mRegistrationListener;
    private String group;

    public static final String SERVICE_TYPE = "_http._tcp.";
    public static final String SERVICE_NAME = "SyncPlayerService";
    /**
     * Key of the text attribute that holds the advertised IPv4 address, so a resolver can read the
     * address from it.
     */
    public static final String SERVICE_HOST_IP = "attr.host.ipv4";
    private AtomicBoolean mRegistered = new AtomicBoolean(false);
    /**
     * This default is always replaced by the constructor's port.
     */
    private int mPort = 8899;
    private static final String TAG = "SyncPlayMaster";

    public NsdService(Context context, int port, String group) {
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mPort = port;
        this.group = group;
    }

    public void registerService() {

        if (mRegistered.get()) {
            return;
        }
        // The flag is set before the request is made, and `onRegistrationFailed` only logs. A
        // failed registration therefore still blocks further `registerService` calls until
        // `unregisterService` runs.
        mRegistered.set(true);
        makeRegistrationListener();

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        // `NsdServiceInfo.setAttribute` exists only from API 21 (Lollipop), so older devices
        // advertise without the address.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String localIp = getLocalIp();
            Log.i(TAG, "SERVICE_HOST_IP: " + localIp);
            // When no address is found the attribute is simply omitted.
            if (!TextUtils.isEmpty(localIp)) {
                serviceInfo.setAttribute(SERVICE_HOST_IP, localIp);
            }
        }
        // For example, group "A" gives the service name "SyncPlayerServiceA", which is the exact
        // name NsdClient looks for.
        serviceInfo.setServiceName(SERVICE_NAME + group);
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setPort(mPort);
        mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
    }

    public void unregisterService() {
        if (null == mNsdManager) {
            return;
        }
        // Only the call that flips the flag from true to false unregisters, so extra calls do
        // nothing.
        if (!mRegistered.getAndSet(false)) {
            return;
        }
        // Exceptions from `unregisterService` are swallowed after the flag has been cleared.
        try {
            mNsdManager.unregisterService(mRegistrationListener);
        } catch (Exception ex) {

        }
    }

    private void makeRegistrationListener() {
        mRegistrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.w(TAG, "onRegistrationFailed " + errorCode);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.w(TAG, "onUnregistrationFailed " + errorCode);
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                Log.v(TAG, "onServiceRegistered");
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Log.v(TAG, "onServiceUnregistered");
            }
        };
    }

    /**
     * Walks the interfaces and their addresses in enumeration order and returns the first IPv4
     * address that is not loopback. Which interface wins depends on that order. Returns an empty
     * string when none is found or enumeration throws SocketException.
     */
    private static String getLocalIp() {
        String ipAddress = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> inet = nif.getInetAddresses();
                     inet.hasMoreElements(); ) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        ipAddress = ip.getHostAddress();
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, "获取本地ip地址失败");
            ex.printStackTrace();
        }
        return ipAddress;
    }
}
