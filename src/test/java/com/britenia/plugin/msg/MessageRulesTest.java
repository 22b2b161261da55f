/*
 * Checks InvokeArgs parsing and the UdpMsgClient singleton on their own, without a Host. The
 * client test starts the singleton against a loopback listener, reads its worker thread and socket
 * by reflection, and checks what reset does to them. tearDown resets the singleton so no test
 * leaves it running for the next.
 */
package com.britenia.plugin.msg;

import com.britenia.sunday.plugin.base.plugin.InvokeArgs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import static com.britenia.plugin.msg.MessageJobTest.LOCAL;
import static com.britenia.plugin.msg.MessageJobTest.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the job "message" rests on: InvokeArgs, and the UDP client's send and shutdown. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    @After
    public void tearDown() {
        UdpMsgClient.I.reset();
    }

    @Test
    public void invokeArgsReadFuncAndTextArgumentsAndSurviveBadInput() {
        InvokeArgs a = InvokeArgs.parse("{\"func\":\"sendMessage\",\"args\":{\"message\":\"hi\",\"n\":3}}");
        assertEquals("sendMessage", a.getFunc());
        assertEquals("hi", a.getArgsString("message"));
        // A numeric argument comes back as its text, and a missing one as an empty string.
        assertEquals("3", a.getArgsString("n"));
        assertEquals("", a.getArgsString("missing"));
        // Null, non-JSON text, a JSON array, and an args value that is not an object are all
        // parsed without throwing.
        for (String bad : new String[] {null, "not json", "[1]", "{\"func\":\"close\",\"args\":5}"}) {
            InvokeArgs b = InvokeArgs.parse(bad);
            // Only the last case still yields its func, close; its args value 5 still gives empty
            // arguments.
            assertEquals(bad != null && bad.contains("close") ? "close" : "", b.getFunc());
            assertEquals("", b.getArgsString("message"));
        }
    }

    @Test
    public void clientSendsInOrderAndShutdownClosesItsSocket() throws Exception {
        try (DatagramSocket listener = new DatagramSocket(0, LOCAL)) {
            listener.setSoTimeout(3000);
            // Sent before start. The first datagram received is one, so this message never
            // arrives.
            UdpMsgClient.I.sendData("before start");
            UdpMsgClient.I.start("127.0.0.1", listener.getLocalPort());
            UdpMsgClient.I.sendData("one");
            UdpMsgClient.I.sendData("two");
            // The datagrams arrive in the order the sends were made.
            assertEquals("one", receive(listener));
            assertEquals("two", receive(listener));

            // Reflection reaches the client's worker thread and its socket, so the effect of reset
            // can be checked directly.
            Thread thread = ReflectionHelpers.getField(UdpMsgClient.I, "msgClient");
            DatagramSocket socket = ReflectionHelpers.getField(thread, "socket");
            UdpMsgClient.I.reset();
            assertTrue("shutdown closes the thread's socket", socket != null && socket.isClosed());
            // The thread must end within 2 s once its socket is closed.
            thread.join(2000);
            assertFalse(thread.isAlive());

            // After reset, this send gets nothing to the listener within 300 ms.
            UdpMsgClient.I.sendData("after reset");
            listener.setSoTimeout(300);
            try {
                fail("sent: " + receive(listener));
            } catch (SocketTimeoutException expected) {
                // a reset client sends nothing
            }
        }
    }
}
