/*
 * Classifies the device's connection as WIFI, ETHERNET, MOBILE or NONE for the yes/no helpers and
 * the Wi-Fi name lookup. getNetState picks an API 21+ path or an older path. Both paths share one
 * ConnectivityManager cached in a static field, filter NetworkInfo entries through
 * isNetworkAvailable, and map the legacy type constant to a NetState. Every public check calls
 * getNetState afresh, so no result is kept between calls.
 */
package com.britenia.sunday.plugin.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class NetTools {

    /**
     * Set on first use from the application context that getNetState passes in. A null from
     * getSystemService is not kept, so the next call asks again.
     */
    private static ConnectivityManager connectivityManager = null;

    private static ConnectivityManager obtainConnectivityManager(Context mContext) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    /**
     * Each constant carries a lowercase label returned by getValue; for example, MOBILE gives
     * "mobile".
     */
    public enum NetState {
        WIFI("wifi"),
        ETHERNET("ethernet"),
        MOBILE("mobile"),
        NONE("none");

        private final String value;

        NetState(String _value) {
            this.value = _value;
        }

        public String getValue() {
            return value;
        }
    }

    public static NetState getNetState(Context mContext){
        // A null context throws rather than reporting NONE. The lookup then switches to the
        // application context.
        if(null == mContext){
            throw new NullPointerException("Context is null");
        }
        Context context = mContext.getApplicationContext();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return getNetWorkConnApiV21(context);
        }else {
            return getNetWorkConnImpl(context);
        }
    }

    /**
     * 是否连接 Wi-Fi
     */
    public static boolean isWiFiConnected(Context mContext){
        NetState netState = getNetState(mContext);
        return netState == NetState.WIFI;
    }

    /**
     * 是否通过网卡连接网络
     */
    public static boolean isEthernetConnected(Context mContext){
        NetState netState = getNetState(mContext);
        return netState == NetState.ETHERNET;
    }

    public static boolean isMobileConnected(Context mContext){
        NetState netState = getNetState(mContext);
        return netState == NetState.MOBILE;
    }


    /**
     * 判断网络是否已连接
     * @return true：已连接可用网络；false：无法连接网络
     */
    public static boolean isNetworkConnected(Context context){
        NetState netState = getNetState(context);
        // WIFI, ETHERNET and MOBILE all count as connected; only NONE gives false.
        return netState != NetState.NONE;
    }


    /**
     * 获取连接的wifi信息
     */
    public static String getConnectedWifiName(Context context) {
        NetState netState = getNetState(context);
        // Returns null unless getNetState reports WIFI. An exception from the Wi-Fi service or a
        // null WifiInfo also gives null.
        if(netState != NetState.WIFI) {
            return null;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo != null) {
                return wifiInfo.getSSID();
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }


    @SuppressLint("MissingPermission")
    private static NetState getNetWorkConnApiV21(Context mContext) {
        ConnectivityManager mConnectivityManager = obtainConnectivityManager(mContext);
        if(mConnectivityManager == null) return NetState.NONE;
        // The active network is preferred. If it is missing, unusable, or of a type outside the
        // three mapped ones, the code scans getAllNetworks.
        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if(isNetworkAvailable(activeNetworkInfo)) {
            NetState activeState = buildNetWorkConnFromNetworkInfo(activeNetworkInfo);
            if(activeState != NetState.NONE) return activeState;
        }
        Network allNetworks[] = mConnectivityManager.getAllNetworks();
        if(allNetworks == null || allNetworks.length == 0) return NetState.NONE;
        // The first network that passes isNetworkAvailable decides the result, even when its type
        // maps to NONE.
        for (int i = 0; i < allNetworks.length; i++) {
            Network network = allNetworks[i];
            NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
            if(isNetworkAvailable(networkInfo)) {
                return buildNetWorkConnFromNetworkInfo(networkInfo);
            }
        }
        return NetState.NONE;
    }

    @SuppressLint("MissingPermission")
    private static NetState getNetWorkConnImpl(Context mContext){
        ConnectivityManager mConnectivityManager = obtainConnectivityManager(mContext);
        if (mConnectivityManager == null) {
            return NetState.NONE;
        }

        // Before API 21 a usable ethernet entry wins over whatever the active network is. Only
        // after that is the active network mapped.
        NetworkInfo mEthernetNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if(isNetworkAvailable(mEthernetNetworkInfo)) return NetState.ETHERNET;

        NetworkInfo mActiveNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if(isNetworkAvailable(mActiveNetworkInfo)) return buildNetWorkConnFromNetworkInfo(mActiveNetworkInfo);

        return NetState.NONE;
    }


    private static boolean isNetworkAvailable(NetworkInfo networkInfo) {
        if(null == networkInfo) return false;
        // A network that is available but not connected still counts as usable here.
        return networkInfo.isConnected() || networkInfo.isAvailable();
    }

    private static NetState buildNetWorkConnFromNetworkInfo(NetworkInfo netInfo) {
        int type = netInfo.getType();
        // Only the Wi-Fi, mobile and ethernet type constants are mapped; any other type returns
        // NONE.
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return NetState.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetState.MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetState.ETHERNET;
        }
        return NetState.NONE;
    }

}
