/*
 * Singleton UDP receiver that turns datagrams on a local port, plus scan-result broadcasts from
 * the host app, into strings for a single listener. The constructor registers the broadcast
 * receiver on the host context through Worker.M. start() launches one receive thread, and reset()
 * stops it by closing its socket. Datagrams and broadcasts both end in notifyMsg(), which drops
 * them when no listener is set and swallows any exception the listener throws.
 */
package com.britenia.plugin.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.britenia.plugin.player.MyPlugin;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public enum UdpMsgServer {
    I;

    private static final String TAG = "UdpMsgServer";

    private AtomicBoolean inited = new AtomicBoolean(false);
    private UdpServerThread serverThread;

    private OnMessageListener listener;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a "code" extra still yields a message, "ScanResult:null".
            String code = intent.getStringExtra("code");

            String msg = "ScanResult:" + code;
            UdpMsgServer.this.notifyMsg(msg);
        }
    };

    //------------------------------ above is fields ------------------------------

    UdpMsgServer() {
        // Construct an IntentFilter instance
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.britenia.sunday.event.SCAN_CODE_RESULT");

        // Registration is deferred through Worker.M and happens once, since the enum constant is
        // built once; reset() does not unregister it.
        Worker.M.post(() -> {
            Context context = MyPlugin.i().getHostContext();
            context.registerReceiver(receiver, filter);
        });
    }

    //------------------------------ above is construct ------------------------------

    public void setListener(OnMessageListener listener) {
        this.listener = listener;
    }

    private void notifyMsg(Object obj) {
        // Copying the field to a local keeps one listener for the whole call, even if
        // setListener() runs meanwhile.
        OnMessageListener listener = this.listener;

        if (listener == null) {
            return;
        }

        if (obj instanceof String) {
            try {
                listener.onMessage((String) obj);
            } catch (Exception e) {
                //
            }
        }
    }

    public void start(int port) {
        // A second start() while running is ignored, even with a different port, so reset() must
        // come first.
        boolean oldValue = inited.getAndSet(true);
        if (oldValue) {
            return;
        }

        serverThread = new UdpServerThread(port);
        serverThread.start();
    }

    public void reset() {
        // Clearing inited first lets a later start() create a new thread.
        inited.set(false);

        if (serverThread != null) {
            serverThread.shutdown();
            serverThread = null;
        }
    }

    /**
     * Udp消息服务端
     */
    public class UdpServerThread extends Thread {
        private final int port;
        private final AtomicBoolean exitFlag = new AtomicBoolean(false);
        private DatagramSocket socket = null;

        public UdpServerThread(int port) {
            super("UdpServer");
            this.port = port;
        }

        public void shutdown() {
            exitFlag.set(true);
            // Closing the socket makes a blocked receive() throw, after which the loop sees
            // isClosed() and exits.
            if (socket != null) {
                socket.close();
            }
        }

        @Override
        public void run() {
            Log.i(TAG, "start.");

            try {
                // Binding fails if the port is already in use, and the thread then just exits.
                socket = new DatagramSocket(port);
            } catch (Exception e) {
                Log.e(TAG, "datagram socket create failed", e);
                return;
            }

            // Datagrams longer than 1024 bytes are cut to that size, and one buffer is reused for
            // every receive.
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            while (true) {
                try {
                    if (socket.isClosed()) {
                        break;
                    }

                    try {
                        // 阻塞接收
                        socket.receive(packet);
                    } catch (IOException e) {
                        // 无消息,直接跳过
                        continue;
                    }

                    // A datagram that arrives after shutdown() is discarded.
                    if (exitFlag.get()) {
                        break;
                    }

                    // Only the received length is decoded, using the platform default charset, so
                    // bytes left in the buffer from a longer earlier packet are ignored.
                    String msg = new String(buffer, 0, packet.getLength());
                    InetAddress inetAddress = packet.getAddress();
                    int port = packet.getPort();

                    Log.i(TAG, String.format("%s:%s <- %s", inetAddress.getHostName(), port, msg));

                    // Delivery is posted through Worker.M, so the listener does not run on this
                    // receive thread.
                    Worker.M.post(() -> {
                        notifyMsg(msg);
                    });
                } catch (Exception e) {
                    Log.w(TAG, "receive message error", e);
                }
            }

            if (socket != null) {
                socket.close();
            }

            Log.i(TAG, "exit.");
        }
    }


    public interface OnMessageListener {
        void onMessage(String msg);
    }
}
