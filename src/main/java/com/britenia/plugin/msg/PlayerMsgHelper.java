/*
 * Singleton that links the host plugin to its message transports: UDP out through UdpMsgClient,
 * UDP in through UdpMsgServer, and an optional serial port. create() must run first. It tears down
 * the earlier session, issues a player id, starts the UDP server on the cached local port and,
 * when the UDP play-control flag is set, opens a serial port. invoke() accepts only that id and
 * routes "close" and "sendMessage". Incoming UDP and serial data both reach the registered
 * callback, tagged with the same id.
 */
package com.britenia.plugin.msg;

import android.text.TextUtils;

import android_serialport_api.SerialPortFinder;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;
import com.britenia.sunday.plugin.base.plugin.InvokeArgs;

import java.util.concurrent.atomic.AtomicReference;

import tp.xmaihh.serialport.SerialHelper;
import tp.xmaihh.serialport.bean.ComBean;

public class PlayerMsgHelper {
    private static final String TAG = "PlayerMsgHelper";

    private static final PlayerMsgHelper mgr = new PlayerMsgHelper();
    private AtomicReference<IPluginCallback> callbackRef = new AtomicReference<>();
    private SerialHelper helper;
    /**
     * Null until create() runs, and replaced by each create(), so handles from an earlier session
     * get "ERROR".
     */
    private String playerId = null;

    private PlayerMsgHelper() {
    }

    public static PlayerMsgHelper i() {
        return mgr;
    }

    public void close() {
        UdpMsgClient.I.reset();

        UdpMsgServer server = UdpMsgServer.I;
        server.setListener(null);
        server.reset();

        if (callbackRef.get() != null) {
            callbackRef.set(null);
        }
    }

    private boolean isUdpPlayerControlEnabled() {
        return CacheHelper.getCacheBoolean(MyPlugin.i().getHostContext(), "app.features.udp.playcontrol", false);
    }

    private String getUdpServerHost() {
        return CacheHelper.getCacheString(MyPlugin.i().getHostContext(), "udp.server.host", null);
    }

    private int getUdpServerPort() {
        return CacheHelper.getCacheInt(MyPlugin.i().getHostContext(), "udp.server.port", 8800);
    }

    private int getLocalHostUdpPort() {
        return CacheHelper.getCacheInt(MyPlugin.i().getHostContext(), "udp.host.port", 8800);
    }

    /**
     * Does nothing unless the play-control flag is on and a server host is cached; the port
     * defaults to 8800. Because start() keeps a running client when the host and port are
     * unchanged, repeated sends only queue the message.
     */
    public void sendMessage(String msg) {
        if (!isUdpPlayerControlEnabled()) {
            return;
        }

        String host = getUdpServerHost();
        int port = getUdpServerPort();

        if (TextUtils.isEmpty(host)) {
            return;
        }

        UdpMsgClient client = UdpMsgClient.I;
        client.start(host, port);
        client.sendData(msg);
    }

    public String invoke(String handle, String args) {
        if (!handle.equals(playerId)) {
            return "ERROR";
        }

        Log.i(TAG, "invoke: " + args);

        InvokeArgs argsJson = InvokeArgs.parse(args);
        String func = argsJson.getFunc();

        if ("close".equals(func)) {
            close();
            return "SUCCESS";
        } else if ("sendMessage".equals(func)) {
            String msg = argsJson.getArgsString("message");
            sendMessage(msg);
            // The same text goes both to UDP and to the serial port, and each path checks the
            // feature flag on its own.
            send2SerialPort(msg);
            return "SUCCESS";
        }

        return "ERROR";
    }

    public String create(String config, IPluginCallback callback) {
        // Stops the UDP client and server and drops the old callback before the new session is set
        // up.
        close();

        callbackRef.set(callback);

        playerId = "message_" + Utils.randomId();

        int port = getLocalHostUdpPort();
        UdpMsgServer server = UdpMsgServer.I;
        // The lambda reads the playerId field when a message arrives, so it always reports the
        // current session id.
        server.setListener(msg -> {
            if (callback != null) {
                callback.call(playerId, msg);
            }
        });
        server.start(port);

        startDebugSerialPortHelper();

        return playerId;
    }

    private void notifyMsg(String msg) {
        if (callbackRef.get() == null) {
            return;
        }

        IPluginCallback callback = callbackRef.get();
        // The callback is read into a local once, so a close() that clears the reference meanwhile
        // cannot lead to a null call.
        Worker.M.post(() -> callback.call(playerId, msg));
    }

    /**
     * The message is silently dropped when the flag is off or no helper exists, for example when
     * no serial device path was found.
     */
    private void send2SerialPort(String msg) {
        if (!isUdpPlayerControlEnabled()) {
            return;
        }

        if (helper != null) {
            helper.sendTxt(msg);
        }
    }

    private void startDebugSerialPortHelper() {
        if (!isUdpPlayerControlEnabled()) {
            return;
        }

        // Closes a helper left over from an earlier create() before replacing it.
        if (helper != null) {
            helper.close();
        }

        SerialPortFinder finder = new SerialPortFinder();
        String[] paths = finder.getAllDevicesPath();
        if (paths == null || paths.length == 0) {
            return;
        }

        // A cached "serial.port" value wins; otherwise the first device path found is used, at
        // 9600 baud.
        String port = CacheHelper.getCacheString(MyPlugin.i().getHostContext(), "serial.port", paths[0]);
        helper = new SerialHelper(port, 9600) {
            @Override
            public void onDataReceived(ComBean comBean) {
                try {
                    // Received bytes are decoded as UTF-8. Any exception from here on is
                    // swallowed, so a bad chunk is dropped without a log entry.
                    String msg = new String(comBean.bRec, "UTF-8");
                    Log.i(TAG, "serial port [%s] onDataReceived: %s", port, msg);

                    PlayerMsgHelper.this.notifyMsg(msg);
                } catch (Throwable e) {
                    //DO NOTHING
                }
            }
        };

        // An open failure is logged and not rethrown, so create() still returns the player id.
        try {
            helper.open();
        } catch (Throwable e) {
            Log.e(TAG, "helper.open ", e);
        }
    }
}
