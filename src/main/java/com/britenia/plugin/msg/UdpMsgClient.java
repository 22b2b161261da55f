/*
 * Singleton UDP sender. start() spawns one worker thread bound to a host and port, sendData()
 * queues strings, and the thread takes each string from the queue and sends it as one datagram.
 * The queue and the inited flag are shared between callers and the thread under a single lock.
 * reset() clears the flag and the queue, wakes the waiting thread and closes its socket so that it
 * exits. Messages passed before start() or after reset() are dropped.
 */
package com.britenia.plugin.msg;

import android.text.TextUtils;

import com.britenia.sunday.plugin.base.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public enum UdpMsgClient {
    I;

    private static final String TAG = "UdpMsgClient";

    private AtomicBoolean inited = new AtomicBoolean(false);
    private UdpClientThread msgClient;

    private String host;
    private int port;

    private Queue<String> pendingList = new ArrayDeque<>();
    private Object lock = new Object();

    //------------------------------ above is fields ------------------------------

    public void start(String host, int port) {
        // With the same host and port, the running thread and its queued messages are kept; any
        // change tears them down first.
        if (inited.get() && TextUtils.equals(host, this.host) && port == this.port) {
            return;
        }

        reset();

        // getAndSet lets only one of two racing start() calls create the thread.
        boolean oldValue = inited.getAndSet(true);
        if (oldValue) {
            return;
        }

        this.host = host;
        this.port = port;

        msgClient = new UdpClientThread(this.host, this.port);
        msgClient.start();
    }

    private String getData() {
        synchronized (lock) {
            // Blocks the worker until a message is queued or reset() clears inited. The loop
            // re-checks after every wake-up, so a spurious or interrupted wake-up just waits
            // again.
            while (inited.get()) {
                if (!pendingList.isEmpty()) {
                    return pendingList.remove();
                }

                try {
                    lock.wait();
                } catch (Exception e) {
                    Log.w(TAG, "wait interrupted", e);
                }
            }
        }

        // Null tells the worker thread to stop.
        return null;
    }

    public void sendData(String msg) {
        if (!inited.get()) {
            return;
        }

        synchronized (lock) {
            pendingList.offer(msg);
            lock.notifyAll();
        }
    }

    public void reset() {
        // Only the call that flips inited from true to false does the cleanup; repeated calls
        // return at once.
        boolean oldValue = inited.getAndSet(false);
        if (!oldValue) {
            return;
        }

        // Pending messages are discarded rather than sent, and notifyAll releases a worker blocked
        // in getData().
        synchronized (lock) {
            pendingList.clear();
            lock.notifyAll();
        }

        if (msgClient != null) {
            msgClient.shutdown();
            msgClient = null;
        }
    }

    /**
     * Udp消息客户端
     */
    public class UdpClientThread extends Thread {
        private final int port;
        private final String host;
        private final AtomicBoolean exitFlag = new AtomicBoolean(false);
        private DatagramSocket socket = null;

        public UdpClientThread(String host, int port) {
            super("UdpClient");
            this.port = port;
            this.host = host;
        }

        public void shutdown() {
            // run() checks the flag after each dequeue, so no further message is sent once this is
            // set.
            exitFlag.set(true);
            if (socket != null) {
                socket.close();
            }
        }

        @Override
        public void run() {
            InetAddress hostAddr;
            int port = this.port;

            Log.i(TAG, "start.");

            try {
                // The host lookup runs on the worker thread, so start() never waits on name
                // resolution. An unknown host ends the thread without sending anything.
                hostAddr = InetAddress.getByName(this.host);
            } catch (Exception e) {
                Log.e(TAG, "%s is unknown host?", e, host);
                return;
            }

            try {
                // 创建一个客户端DatagramSocket，使用随机端口
                socket = new DatagramSocket();
            } catch (SocketException e) {
                Log.e(TAG, "create DatagramSocket error", e);
                return;
            }

            while (true) {
                try {
                    // 发送接收数据
                    String msg = getData();
                    // Stops when reset() has emptied the queue, when shutdown() has run, or when
                    // the socket is closed.
                    if (msg == null || exitFlag.get() || socket.isClosed()) {
                        break;
                    }

                    // getBytes() uses the platform default charset, and each message becomes
                    // exactly one datagram.
                    byte[] sendBuf = msg.getBytes();
                    // 创建一个用于发送的DatagramPacket
                    DatagramPacket sendPck = new DatagramPacket(sendBuf, sendBuf.length, hostAddr, port);
                    // 开始发送
                    socket.send(sendPck);
                } catch (Exception e) {
                    // A failed send is logged, and the loop moves on to the next message.
                    Log.w(TAG, "send message error", e);
                }
            }

            socket.close();
            Log.i(TAG, "exit.");
        }
    }
}
