/*
 * Drives the message job through the Host test double over real UDP sockets on the loopback
 * address. Host settings give the port the plugin listens on and the server it sends to. The
 * test's own listener socket plays that server, and packets sent to the plugin's port come back as
 * host callback lines. freePort, sendUntilReported and receive are static so other tests in the
 * package can use them. setUp and tearDown give each test a fresh host and listener and close both
 * afterwards.
 */
package com.britenia.plugin.msg;

import android.content.IntentFilter;

import com.britenia.plugin.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job "message" as the host stand-in loads the plugin; UDP on 127.0.0.1 only. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class MessageJobTest {
    /**
     * Broadcast action that carries a scan code in its code extra; the job reports it as a
     * callback line starting with ScanResult:.
     */
    static final String SCAN = "com.britenia.sunday.event.SCAN_CODE_RESULT";
    /**
     * Loopback only, so no test packet leaves the machine.
     */
    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    private Host host;
    private DatagramSocket listener;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 picks a free port, and that number is handed to the plugin as udp.server.port.
        listener = new DatagramSocket(0, LOCAL);
        // Each receive blocks for at most 3 s, so a missing packet fails with
        // SocketTimeoutException instead of hanging the test.
        listener.setSoTimeout(3000);
    }

    @After
    public void tearDown() {
        host.destroyPlugin();
        host.waitMs(50);
        listener.close();
    }

    /**
     * Binds a free port, closes it again, and returns the number so the plugin can bind that port
     * itself.
     */
    static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, LOCAL)) {
            return s.getLocalPort();
        }
    }

    /** Sends text to the plugin's UDP port until its callback shows it (the server binds on its own thread). */
    static boolean sendUntilReported(Host host, int port, String id, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            // Up to 20 tries of 200 ms each, about 4 s in all. Resending covers packets sent
            // before the server thread has bound the port.
            for (int i = 0; i < 20; i++) {
                s.send(new DatagramPacket(data, data.length, LOCAL, port));
                if (host.waitFor("callback " + id + " " + text, 200)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String receive(DatagramSocket listener) throws Exception {
        byte[] buf = new byte[1024];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        listener.receive(p);
        // Decodes only p.getLength() bytes, not the whole buffer; a datagram longer than 1024
        // bytes would arrive cut to 1024.
        return new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    public void reportsDatagramsAndScanCodesAndSendsMessagesToTheServer() throws Exception {
        int port = freePort();
        // udp.host.port is where the plugin listens; the udp.server settings say where sendMessage
        // sends, which here is the listener.
        host.setting("udp.host.port", String.valueOf(port));
        host.setting("app.features.udp.playcontrol", "true");
        host.setting("udp.server.host", "127.0.0.1");
        host.setting("udp.server.port", String.valueOf(listener.getLocalPort()));
        String id = host.run("{\"player\":\"message\"}");
        // Job ids of this type start with message_.
        assertTrue(id.startsWith("message_"));

        assertTrue(sendUntilReported(host, port, id, "play 1"));
        // UdpMsgServer registers its scan-code receiver once per process, on the first host's context; a later
        // test's host (a new Robolectric application) gets it registered again here.
        if (!shadowOf(host.activity.getApplication()).hasReceiverForIntent(new android.content.Intent(SCAN))) {
            host.activity.registerReceiver(ReflectionHelpers.getField(UdpMsgServer.I, "receiver"), new IntentFilter(SCAN));
        }
        // The code extra must come back unchanged after ScanResult: in the callback.
        host.broadcast(SCAN, "code", "6901234567892");
        assertTrue(host.waitFor("callback " + id + " ScanResult:6901234567892", 2000));

        // SUCCESS only shows that the call was accepted; the receive after it shows the text
        // really reached the server.
        assertEquals("SUCCESS", host.invoke(id, "{\"func\":\"sendMessage\",\"args\":{\"message\":\"screen 1 ready\"}}"));
        assertEquals("screen 1 ready", receive(listener));

        assertEquals("SUCCESS", host.invoke(id, "{\"func\":\"close\"}"));
        // Gives close time to take effect before the plugin's port is probed.
        host.waitMs(100);
        byte[] data = "after close".getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(data, data.length, LOCAL, port));
        }
        // No callback within 300 ms means the closed job no longer reports datagrams.
        assertTrue(!host.waitFor("after close", 300));
    }

    /** sendMessage sends only with playcontrol on and a server host set, yet answers SUCCESS either way. */
    @Test
    public void sendMessageNeedsPlaycontrolAndAServerHost() throws Exception {
        // Short timeout so the no-send check below ends quickly; it is raised again before the
        // real send.
        listener.setSoTimeout(300);
        host.setting("udp.host.port", String.valueOf(freePort()));
        host.setting("udp.server.port", String.valueOf(listener.getLocalPort()));
        String id = host.run("{\"player\":\"message\"}");
        // The server host is set only after run, yet the final send reaches the listener, so these
        // settings are read when sendMessage is called.
        host.setting("udp.server.host", "127.0.0.1");
        assertEquals("SUCCESS", host.invoke(id, "{\"func\":\"sendMessage\",\"args\":{\"message\":\"no playcontrol\"}}"));
        host.setting("app.features.udp.playcontrol", "true");
        host.setting("udp.server.host", "");
        assertEquals("SUCCESS", host.invoke(id, "{\"func\":\"sendMessage\",\"args\":{\"message\":\"no host\"}}"));
        // Both earlier sends are checked at once: a datagram from either one fails the test.
        try {
            fail("sent: " + receive(listener));
        } catch (SocketTimeoutException expected) {
            // nothing was sent
        }
        host.setting("udp.server.host", "127.0.0.1");
        assertEquals("SUCCESS", host.invoke(id, "{\"func\":\"sendMessage\",\"args\":{\"message\":\"both\"}}"));
        listener.setSoTimeout(3000);
        assertEquals("both", receive(listener));

        // pause is not a function of this job, so it answers ERROR.
        assertEquals("ERROR", host.invoke(id, "{\"func\":\"pause\"}"));
        String second = host.run("{\"player\":\"message\"}");
        // After a second message job is run, closing the first id gives ERROR, while the second id
        // closes normally.
        assertEquals("ERROR", host.invoke(id, "{\"func\":\"close\"}"));
        assertEquals("SUCCESS", host.invoke(second, "{\"func\":\"close\"}"));
    }
}
