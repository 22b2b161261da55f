// Stand-in for a controller on the box's local network (not available here), on 127.0.0.1 only: script actions
// "udp send <port> <text>" sends one datagram to the box's port, "udp listen <port>" prints every datagram the box
// sends to that port as "udp <port> got <text>".
package com.britenia.plugin.host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class HostUdp {
    static String exec(Host host, String rest) throws IOException {
        String[] a = rest.trim().split("\\s+", 3);
        int port = Integer.parseInt(a[1]);
        InetAddress local = InetAddress.getLoopbackAddress();
        if ("send".equals(a[0])) {
            byte[] data = (a.length > 2 ? a[2] : "").getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket s = new DatagramSocket()) {
                s.send(new DatagramPacket(data, data.length, local, port));
            }
            return "udp sent to " + port;
        }
        if ("listen".equals(a[0])) {
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(local, port));
            Thread t = new Thread(() -> {
                byte[] buf = new byte[2048];
                while (!s.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        s.receive(p);
                    } catch (IOException e) {
                        break;
                    }
                    host.print("udp " + port + " got " + new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
                }
            }, "host-udp-" + port);
            t.setDaemon(true);
            t.start();
            return "udp listening on " + port;
        }
        return "unknown udp action " + a[0];
    }
}
