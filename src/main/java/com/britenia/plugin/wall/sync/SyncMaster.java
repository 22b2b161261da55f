/*
 * Runs the host side of group playback: it picks a free port, accepts player connections over TCP,
 * advertises itself through NsdService once the server starts, and fans playback commands out to
 * one SlaveDelegate per connected session. Only one instance is kept in the static reference, and
 * obtain closes the previous one before building the next. Commands run on one worker thread in
 * submission order, while session events update the shared queues from the acceptor's callbacks.
 * The current track and position are remembered so a player that connects mid-playback is opened
 * and started at once.
 */
package com.britenia.plugin.wall.sync;

import android.content.Context;

import com.britenia.common.tcp.IoHandler;
import com.britenia.common.tcp.IoSession;
import com.britenia.common.tcp.NioSocketAcceptor;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SyncMaster implements Closeable {
    private static final String TAG = "SyncPlayMaster";
    /**
     * Holds the instance made by the latest obtain call so the next call can close it first.
     */
    private static AtomicReference<SyncMaster> syncMasterRef = new AtomicReference<>();

    private SyncPlayListener syncPlayListener;

    /**
     * Every connected player, in connection order; stop and groupDebug go to this whole queue.
     */
    private ConcurrentLinkedQueue<SlaveDelegate> allPlayerList = new ConcurrentLinkedQueue<>();
    /**
     * Players taking part in the current track; open rebuilds it from allPlayerList, and late
     * joiners are appended after their play command.
     */
    private ConcurrentLinkedQueue<SlaveDelegate> syncPlayingList = new ConcurrentLinkedQueue<>();
    /**
     * Track id given to the last open call, or -1 when nothing is open (initially, after stop and
     * after close).
     */
    private AtomicInteger currentPlayIndex = new AtomicInteger(-1);
    /**
     * Last position from play or sync, reset to 0 by open, stop and close; a late joiner starts
     * playing from here.
     */
    private AtomicInteger currentPlayPos = new AtomicInteger(0);
    private AtomicBoolean mRunning = new AtomicBoolean(false);

    /**
     * A single worker thread, so per-player commands never overlap and run in the order they were
     * submitted.
     */
    private final ExecutorService exec;
    private final NsdService nsdHost;

    private final int mPort;
    private NioSocketAcceptor acceptor;
    private NsdServiceKeeper nsdServiceKeeper;

    private SyncMaster(Context context, String albumId) {
        mRunning.set(true);

        mPort = randomPort();
        Log.i(TAG, "start sync master server on port: " + mPort);

        exec = Executors.newSingleThreadExecutor();
        nsdHost = new NsdService(context, mPort, albumId);
        if (!startServer(mPort)) {
            Log.e(TAG, "Start server error.");
        }
    }

    public void setClientListUpdateListener(SyncPlayListener listener) {
        this.syncPlayListener = listener;
    }

    public void onClientListUpdated(List<String> sessionList) {
        if (this.syncPlayListener != null) {
            this.syncPlayListener.onClientListUpdated(sessionList);
        }

        if (this.nsdServiceKeeper != null) {
            this.nsdServiceKeeper.setClientCnt(sessionList.size());
        }
    }

    private void onGroupDebug(boolean debug) {
        if (this.syncPlayListener != null) {
            this.syncPlayListener.onGroupDebug(debug);
        }
    }

    /**
     * Synchronized so two callers cannot both see the old instance and each register a new one.
     */
    public static synchronized SyncMaster obtain(Context context, String albumId) {
        if (syncMasterRef.get() != null) {
            syncMasterRef.get().close();
        }
        SyncMaster syncMaster = new SyncMaster(context, albumId);
        syncMasterRef.set(syncMaster);
        return syncMaster;
    }

    private IoHandler getHandler() {
        return new IoHandler() {

            @Override
            public void sessionCreated(IoSession session) {
                Log.i(TAG, "sessionCreated " + session);

                SlaveDelegate player = new SlaveDelegate(session);
                allPlayerList.add(player);

                // A track is open, so the new player is brought into the running playback straight
                // away rather than waiting for the next open call.
                if (currentPlayIndex.get() >= 0) {
                    Log.i(TAG,"sessionCreated -> " + session.getRemoteInfo() + " syncPlaying");
                    syncPlaying(player);
                }

                List<String> sessionList = new ArrayList<>(allPlayerList.size());
                for (SlaveDelegate slaveDesc : allPlayerList) {
                    sessionList.add(slaveDesc.getSessionInfo());
                }
                onClientListUpdated(sessionList);
            }

            @Override
            public void sessionClosed(IoSession session) {
                Log.i(TAG, "sessionClosed " + session);

                // Sessions are matched by id and only the first match is removed from each queue.
                for (Iterator<SlaveDelegate> it = allPlayerList.iterator(); it.hasNext(); ) {
                    SlaveDelegate p = it.next();
                    if (p.id() == session.getId()) {
                        it.remove();
                        break;
                    }
                }
                for (Iterator<SlaveDelegate> it = syncPlayingList.iterator(); it.hasNext(); ) {
                    SlaveDelegate p = it.next();
                    if (p.id() == session.getId()) {
                        it.remove();
                        break;
                    }
                }

                List<String> sessionList = new ArrayList<>(allPlayerList.size());
                for (SlaveDelegate slaveDesc : allPlayerList) {
                    sessionList.add(slaveDesc.getSessionInfo());
                }
                onClientListUpdated(sessionList);
            }

            @Override
            public void messageReceived(IoSession session, String message) {
                // Taken before parsing so the time given to the delegate is as close as possible
                // to when the message arrived.
                long timestamp = TimeStamp.time();
                Request request = Request.parse(message);
                if (request == null) {
                    Log.e(TAG, "error message: " + message);
                    return;
                }

                // A debug request is handled by the master itself and passed to the listener;
                // every other request goes to the delegate of the sending session.
                if ("debug".equals(request.getFuncName())) {
                    boolean enabled = request.getParams().optBoolean("enable", false);
                    SyncMaster.this.onGroupDebug(enabled);
                } else {
                    for (Iterator<SlaveDelegate> it = allPlayerList.iterator(); it.hasNext(); ) {
                        SlaveDelegate p = it.next();
                        if (p.id() == session.getId()) {
                            p.onMessage(request, timestamp);
                            break;
                        }
                    }
                }
            }
        };
    }

    private boolean startServer(int port) {
        acceptor = new NioSocketAcceptor() {
            @Override
            public void onServerStarted() {
                if (SyncMaster.this.nsdHost != null) {
                    SyncMaster.this.nsdHost.registerService();
                }

                // Any keeper from an earlier start is closed before a new one is created.
                IOUtil.close(nsdServiceKeeper);
                SyncMaster.this.nsdServiceKeeper = new NsdServiceKeeper(nsdHost);
            }
        };
        acceptor.setHandler(getHandler());
        acceptor.bind(new InetSocketAddress("0.0.0.0", port));
        return true;
    }

    private void syncPlaying(final SlaveDelegate player) {
        if (!mRunning.get()) {
            return;
        }

        // The open call runs on the calling thread, while play runs later on the worker, and the
        // player joins syncPlayingList only after that play call.
        player.open(currentPlayIndex.get());
        exec.submit(new Runnable() {
            @Override
            public void run() {
                player.play(currentPlayPos.get(), TimeStamp.time());
                syncPlayingList.add(player);
            }
        });
    }

    public void open(final int trackId) {
        if (!mRunning.get()) {
            return;
        }

        currentPlayIndex.set(trackId);
        currentPlayPos.set(0);

        // The snapshot is taken now, so players that connect after this call are covered through
        // sessionCreated instead.
        syncPlayingList.clear();
        syncPlayingList.addAll(allPlayerList);

        exec.submit(() -> {
            for (Iterator<SlaveDelegate> it = syncPlayingList.iterator(); it.hasNext(); ) {
                SlaveDelegate p = it.next();
                p.open(trackId);
            }
        });
    }

    /**
     * Returns true only if every player in syncPlayingList reports 1 from isReady within 100 ms; a
     * slower answer or an interrupt makes it return false even if the check later succeeds.
     */
    public boolean isReady() {
        if (!mRunning.get()) {
            return false;
        }

        final AtomicBoolean res = new AtomicBoolean(false);
        final CountDownLatch latch = new CountDownLatch(1);
        exec.submit(() -> {
            for (Iterator<SlaveDelegate> it = syncPlayingList.iterator(); it.hasNext(); ) {
                SlaveDelegate p = it.next();
                if (p.isReady() != 1) {
                    // 有一个播放器尚未准备好
                    res.set(false);
                    latch.countDown();
                    return;
                }
                // Players checked before a failing one have already been marked ready, since
                // marking happens one by one during the scan.
                p.setReady();
            }

            res.set(true);
            latch.countDown();
        });

        try {
            latch.await(100L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }

        return res.get();
    }

    public void play(final int playPos) {
        if (!mRunning.get()) {
            return;
        }

        // One timestamp is taken on the calling thread so every player receives the same reference
        // time for the given position.
        final long timestamp = TimeStamp.time();
        currentPlayPos.set(playPos);

        exec.submit(() -> {
            for (Iterator<SlaveDelegate> it = syncPlayingList.iterator(); it.hasNext(); ) {
                SlaveDelegate p = it.next();
                p.play(playPos, timestamp);
            }
        });
    }

    public void pause() {
        if (!mRunning.get()) {
            return;
        }

        exec.submit(() -> {
            for (Iterator<SlaveDelegate> it = syncPlayingList.iterator(); it.hasNext(); ) {
                SlaveDelegate p = it.next();
                p.pause();
            }
        });
    }

    /**
     * Sends stop to all connected players, not only the synced ones, and leaves syncPlayingList as
     * it is until the next open.
     */
    public void stop() {
        if (!mRunning.get()) {
            return;
        }

        currentPlayIndex.set(-1);
        currentPlayPos.set(0);

        exec.submit(() -> {
            for (Iterator<SlaveDelegate> it = allPlayerList.iterator(); it.hasNext(); ) {
                SlaveDelegate p = it.next();
                p.stop();
            }
        });
    }

    public void sync(final int time) {
        if (!mRunning.get()) {
            return;
        }

        long timestamp = TimeStamp.time();
        // Recording the host position here lets a player that connects later start near the
        // current point.
        currentPlayPos.set(time);

        exec.submit(() -> {
            for (Iterator<SlaveDelegate> it = syncPlayingList.iterator(); it.hasNext(); ) {
                SlaveDelegate p = it.next();
                p.hostPos(time, timestamp);
            }
        });
    }

    public void groupDebug(boolean enable) {
        if (!mRunning.get()) {
            return;
        }

        exec.submit(() -> {
            for (Iterator<SlaveDelegate> it = allPlayerList.iterator(); it.hasNext(); ) {
                SlaveDelegate p = it.next();
                p.debugEnabled(enable);
            }
        });
    }

    @Override
    public void close() {
        // getAndSet makes the teardown run once; later calls, and all command methods, return
        // early.
        if (!mRunning.getAndSet(false)) {
            return;
        }

        Log.i(TAG, "close sync master");

        currentPlayIndex.set(-1);
        currentPlayPos.set(0);
        syncPlayingList.clear();
        allPlayerList.clear();

        if (nsdHost != null) {
            nsdHost.unregisterService();
        }

        IOUtil.close(acceptor, this.nsdServiceKeeper);

        if (exec != null && !exec.isShutdown()) {
            // shutdown does not cancel tasks already queued, so submitted commands may still run
            // after close returns.
            exec.shutdown();
        }
    }

    @Override
    public void finalize() {
        Log.i(TAG, "-------------finalize-------------");
    }

    /**
     * Yields a free port in [3000, 50000); values below 3000 are shifted up by 3000, so 0..2999
     * become 3000..5999 and ports 3000..5999 are twice as likely. 8876 is always skipped to 8877.
     * A port that is in use is drawn again, since the acceptor closes without advertising when its
     * bind fails.
     */
    private static int randomPort() {
        while (true) {
            double cnt = 50000D * Math.random();
            int port = (int) cnt;
            if (port < 3000) {
                port += 3000;
            }
            if (port == 8876) {
                ++port;
            }
            try (ServerSocket probe = new ServerSocket(port)) {
                return port;
            } catch (IOException inUse) {
                Log.w(TAG, "port " + port + " is in use");
            }
        }
    }

    /**
     * Every 60 seconds, if no client is connected, the advertisement is unregistered and
     * registered again one second later; with clients connected it only logs the count.
     */
    public static class NsdServiceKeeper implements Runnable, Closeable {
        private NsdService service;
        private ScheduledExecutorService executorService;
        private int clientCnt;

        public NsdServiceKeeper(NsdService serviceHost) {
            this.service = serviceHost;
            this.executorService = Executors.newSingleThreadScheduledExecutor();
            this.executorService.scheduleAtFixedRate(this, 60L, 60L, TimeUnit.SECONDS);
        }

        public void setClientCnt(int clientCnt) {
            // Set from onClientListUpdated with the size of the current session list.
            this.clientCnt = clientCnt;
        }

        @Override
        public void run() {
            Log.i("NsdServiceKeeper", "current slave player: " + clientCnt);
            // Re-advertising happens only when nobody is connected, so existing sessions are not
            // disturbed.
            if (this.clientCnt != 0) {
                return;
            }
            if (service != null) {
                service.unregisterService();
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
            }
            if (service != null) {
                service.registerService();
            }
        }

        @Override
        public void close() {
            // Both fields are nulled below, so a second close does nothing.
            if (this.service == null || this.executorService == null) {
                return;
            }
            this.executorService.shutdown();
            this.executorService = null;
            this.service.unregisterService();
            this.service = null;
        }
    }

    public interface SyncPlayListener {
        void onClientListUpdated(List<String> clientList);

        void onGroupDebug(boolean enabled);
    }
}
