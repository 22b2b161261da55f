/*
 * Checks that the link hands its handler whole messages, one per call, in three cases. The cases
 * are two writes made back to back through a connector session, a raw-socket message split inside
 * a two-byte UTF-8 character, and an empty line whose handler throws. Each test picks a free
 * loopback port and binds an acceptor to it. It waits on a latch that onServerStarted counts down,
 * and only then connects. Messages cross from the network threads to the test thread through
 * blocking queues read with five-second timed polls, so a lost message fails the test instead of
 * hanging it.
 */
package com.britenia.common.tcp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The link carries whole messages: several written at once, or one split over reads, arrive one by one. */
@RunWith(RobolectricTestRunner.class)
public class TcpFramingTest {
    @Test
    public void messagesArriveOneByOneHoweverTheStreamIsRead() throws Exception {
        int port;
        // Port 0 makes the system pick a free port, and closing the probe at once leaves that port
        // free for the acceptor's bind.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        BlockingQueue<IoSession> sessions = new LinkedBlockingQueue<>();
        // The test connects only after onServerStarted has counted this down, so the connect is
        // not made before the acceptor reports it is running.
        CountDownLatch started = new CountDownLatch(1);
        NioSocketAcceptor acceptor = new NioSocketAcceptor() {
            @Override
            public void onServerStarted() {
                started.countDown();
            }
        };
        acceptor.setHandler(new IoHandler() {
            @Override
            public void messageReceived(IoSession session, String message) {
                got.add(message);
            }
        });
        NioSocketConnector connector = new NioSocketConnector();
        connector.setHandler(new IoHandler() {
            @Override
            public void sessionCreated(IoSession session) {
                sessions.add(session);
            }
        });
        // Try-with-resources closes resources in reverse order of declaration, so the connector
        // closes before the acceptor, whatever the asserts do.
        try (acceptor; connector) {
            acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            assertTrue(started.await(5, SECONDS));
            connector.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            // The session arrives through sessionCreated on another thread. If none comes within 5
            // s, poll returns null and the write below fails the test.
            IoSession session = sessions.poll(5, SECONDS);
            // The master's stop and open of the next item go out back to back.
            session.write("{\"F\":\"stop\"}");
            session.write("{\"F\":\"open\",\"P\":{\"index\":1}}");
            // Each poll must yield exactly one write, in write order, so two messages that reach
            // the acceptor in one read must not come out joined.
            assertEquals("{\"F\":\"stop\"}", got.poll(5, SECONDS));
            assertEquals("{\"F\":\"open\",\"P\":{\"index\":1}}", got.poll(5, SECONDS));

            // One message in two reads, split inside a two-byte UTF-8 character.
            try (Socket raw = new Socket(InetAddress.getLoopbackAddress(), port)) {
                // The message is 13 characters but 14 bytes, because é takes two bytes. The
                // newline ends the message on the wire.
                byte[] msg = "{\"F\":\"café\"}\n".getBytes(StandardCharsets.UTF_8);
                // The last four bytes are the second byte of é, then the quote, brace and newline.
                // So cut = 14 - 4 = 10, and the first write ends with the first byte of é.
                int cut = msg.length - 4;
                OutputStream out = raw.getOutputStream();
                out.write(msg, 0, cut);
                out.flush();
                // The pause lets the first part be read alone before the rest is sent, so decoding
                // has to wait for the whole character and the newline.
                Thread.sleep(200);
                out.write(msg, cut, msg.length - cut);
                out.flush();
                // The received text has no trailing newline, because the delimiter is not part of
                // the message.
                assertEquals("{\"F\":\"café\"}", got.poll(5, SECONDS));
            }
        }
    }

    @Test
    public void aHandlerErrorOnOneMessageLeavesTheLinkReading() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        CountDownLatch started = new CountDownLatch(1);
        NioSocketAcceptor acceptor = new NioSocketAcceptor() {
            @Override
            public void onServerStarted() {
                started.countDown();
            }
        };
        acceptor.setHandler(new IoHandler() {
            @Override
            public void messageReceived(IoSession session, String message) {
                // A lone newline comes out as an empty message, so the handler throws on the very
                // first thing it receives.
                if (message.isEmpty()) {
                    throw new IllegalArgumentException("not a request");
                }
                got.add(message);
            }
        });
        // The socket is created unconnected and only connected once the acceptor has started.
        try (acceptor; Socket raw = new Socket()) {
            acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            assertTrue(started.await(5, SECONDS));
            raw.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            OutputStream out = raw.getOutputStream();
            out.write("\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The pause lets the empty line be handled, and its exception raised, before the next
            // message is sent.
            Thread.sleep(200);
            out.write("{\"F\":\"ready\"}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The second message still arrives on the same connection, so the exception did not
            // stop the link from reading.
            assertEquals("{\"F\":\"ready\"}", got.poll(5, SECONDS));
        }
    }
}
