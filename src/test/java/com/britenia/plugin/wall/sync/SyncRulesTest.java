/*
 * Checks the wall's sync pieces. Request is the wire message: one JSON line with the function name
 * under "F" and the params under "P". MasterTime turns a ping exchange into a master clock. A
 * slave, found through network service discovery, keeps its player within reach of the master's
 * reported position. The master keeps reading its socket after a line it cannot parse. The
 * loopback tests use a fake master or a real SyncMaster and turn the main looper by hand so that
 * posted callbacks run.
 */
package com.britenia.plugin.wall.sync;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.britenia.plugin.host.HostNsd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wire messages, the slave's clock offset and drift correction, and the master's reading of the link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostNsd.class)
public class SyncRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Added to the service name, so each test registers and resolves its own name.
     */
    private final String group = "test-" + UUID.randomUUID();

    @After
    public void tearDown() {
        // The slave is held in a shared reference, so it is closed here to stop its connection
        // leaking into the next test.
        if (SyncSlave.syncSlaveRef.get() != null) {
            SyncSlave.syncSlaveRef.get().close();
        }
    }

    @Test
    public void requestParsesFuncAndParamsAndRejectsOtherText() throws Exception {
        // A round trip through toString and parse keeps the name and the params.
        Request r = Request.parse(new Request("open", new JSONObject("{\"index\":2}")).toString());
        assertEquals("open", r.getFuncName());
        assertEquals(2, r.getParams().getInt("index"));
        Request bare = Request.parse("{}");
        assertEquals("", bare.getFuncName());
        assertNull(bare.getParams());
        // Params that are null are left out of the wire form.
        assertEquals("{\"F\":\"ready\"}", new Request("ready", null).toString());
        assertNull(Request.parse("not json"));
        // Valid JSON that is not an object is refused just like plain text.
        assertNull(Request.parse("[1]"));
    }

    @Test
    public void masterTimeTakesOffsetFromOneExchangeAndDropsSlowOnes() {
        MasterTime t = new MasterTime();
        assertFalse(t.isValid());
        // t1=0, t2=110, t3=112, t4=20: round trip 20-2=18, one-way delay 9, offset
        // ((110-0)+(112-20))/2=101.
        assertTrue(t.setMasterTime(0, 110, 112, 20));
        assertEquals(9, t.getDelay());
        assertEquals(SystemClock.elapsedRealtime() + 101, t.getTime());
        // 70 ms round trip: one-way delay 35 > 30, so the sample is dropped and the offset kept.
        assertFalse(t.setMasterTime(1000, 2000, 2000, 1070));
        // The offset is still 101 from the first sample, and the clock stays valid.
        assertEquals(SystemClock.elapsedRealtime() + 101, t.getTime());
        assertTrue(t.isValid());
    }

    /** A stand-in master on loopback answers the slave's ping 1000 ms ahead, then reports its position. */
    @Test
    public void slaveFollowsMasterPositionWithin50ms() throws Exception {
        try (ServerSocket master = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            NsdServiceInfo info = new NsdServiceInfo();
            // Advertises the fake master under the name and type the slave looks for, on the
            // socket's own port.
            info.setServiceName(NsdService.SERVICE_NAME + group);
            info.setServiceType(NsdService.SERVICE_TYPE);
            info.setPort(master.getLocalPort());
            NoRegistration registration = new NoRegistration();
            nsd().registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
            Queue<Integer> pos = new ConcurrentLinkedQueue<>();
            List<String> calls = new CopyOnWriteArrayList<>();
            SyncSlave.obtain(ctx, new ClientPlayer() {
                // Each position check takes the next queued value, so the queue sets what the
                // player seems to be at, one report at a time.
                @Override public int currentPos() { return pos.poll(); }
                @Override public void seekTo(int p) { calls.add("seek " + p); }
                @Override public void open(int index) { }
                @Override public int isReady() { return 1; }
                @Override public void play() { calls.add("play"); }
                @Override public void pause() { calls.add("pause"); }
                @Override public void stop() { }
                @Override public void debugEnabled(boolean enabled) { }
            }, group);
            master.setSoTimeout(5000);
            try (Socket s = master.accept()) {
                s.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = s.getOutputStream();
                // The slave's first line after connecting is a ping carrying its local time1.
                JSONObject ping = new JSONObject(in.readLine());
                assertEquals("ping", ping.getString("F"));
                long time1 = ping.getJSONObject("P").getLong("time1");
                // Master receive and send times 1000 ms after time1 make the slave's offset about
                // +1000.
                JSONObject p = ping.getJSONObject("P").put("time2", time1 + 1000).put("time3", time1 + 1000);
                send(out, "pong", p);
                // Master time is now local time + 1000, so this says the master is at 1000 ms.
                JSONObject at1000 = new JSONObject().put("pos", 1000).put("timestamp", time1 + 1000);

                // 1020 answers the first report and 800 the second.
                pos.addAll(List.of(1020, 800));
                send(out, "hostPos", at1000);
                send(out, "hostPos", at1000);
                awaitCalls(calls, 2);
                // 20 ms off is in step; 200 ms behind seeks 300 ms past the master's position.
                assertEquals(List.of("seek 1300", "play"), calls);

                calls.clear();
                pos.add(1500);
                send(out, "hostPos", at1000);
                awaitCalls(calls, 2);
                // 500 ms ahead also seeks, this time to 50 ms past the master's 1000.
                assertEquals(List.of("seek 1050", "play"), calls);

                calls.clear();
                pos.add(1100);
                send(out, "hostPos", at1000);
                awaitCalls(calls, 1);
                // 100 ms ahead only pauses the player, with no seek.
                assertEquals(List.of("pause"), calls);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(89));
                assertEquals(List.of("pause"), calls);
                // The play comes after exactly 90 ms of main-looper time, not before.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
                assertEquals(List.of("pause", "play"), calls);
            } finally {
                nsd().unregisterService(registration);
            }
        }
    }

    /** Text that is no request (or half a message) must not stop the master from reading the next one. */
    @Test
    public void masterAnswersPingAfterAnUnreadableMessage() throws Exception {
        SyncMaster master = SyncMaster.obtain(ctx, group);
        // The master is a resource too, so it is closed along with the socket.
        try (master; Socket s = new Socket(InetAddress.getLoopbackAddress(), resolvePort())) {
            s.setSoTimeout(5000);
            // The ping follows a line that is not JSON in the same write.
            s.getOutputStream().write("not json\n{\"F\":\"ping\",\"P\":{\"pingId\":7,\"time1\":1}}\n".getBytes(StandardCharsets.UTF_8));
            JSONObject pong = new JSONObject(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
            assertEquals("pong", pong.getString("F"));
            // The pong echoes the ping's id, which shows it answers the second line.
            assertEquals(7, pong.getJSONObject("P").getInt("pingId"));
        }
    }

    private NsdManager nsd() {
        return (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
    }

    private static void send(OutputStream out, String func, JSONObject params) throws Exception {
        // One JSON object per line, the framing both sides read with readLine.
        out.write((new JSONObject().put("F", func).put("P", params) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Turns the main looper until n calls are recorded or 5 s pass; on timeout it returns quietly
     * and the next assertion fails.
     */
    private static void awaitCalls(List<String> calls, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (calls.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The master's port as the network's service discovery resolves it, once the master advertises. */
    private int resolvePort() throws InterruptedException {
        NsdServiceInfo wanted = new NsdServiceInfo();
        wanted.setServiceName(NsdService.SERVICE_NAME + group);
        wanted.setServiceType(NsdService.SERVICE_TYPE);
        // Up to 100 tries, each waiting up to 1 s for a resolve and then 50 ms; a port of 0 means
        // not yet resolved.
        for (int i = 0; i < 100; i++) {
            AtomicInteger port = new AtomicInteger();
            CountDownLatch done = new CountDownLatch(1);
            nsd().resolveService(wanted, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo s, int e) { done.countDown(); }
                @Override public void onServiceResolved(NsdServiceInfo s) { port.set(s.getPort()); done.countDown(); }
            });
            done.await(1, TimeUnit.SECONDS);
            if (port.get() > 0) {
                return port.get();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("master not advertised");
    }

    /**
     * A listener that ignores every callback: the test does not wait for registration to be
     * confirmed.
     */
    private static class NoRegistration implements NsdManager.RegistrationListener {
        @Override public void onRegistrationFailed(NsdServiceInfo s, int e) { }
        @Override public void onUnregistrationFailed(NsdServiceInfo s, int e) { }
        @Override public void onServiceRegistered(NsdServiceInfo s) { }
        @Override public void onServiceUnregistered(NsdServiceInfo s) { }
    }
}
