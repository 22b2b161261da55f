/*
 * Finds a sync master through network service discovery, connects to it over TCP and makes the
 * local ClientPlayer follow the master's commands. Once a service resolves, discovery stops and a
 * connector opens a session; the session's handler starts a ping loop that feeds MasterTime an
 * estimate of the master clock. Replies to pings are handled at once on the receiving thread,
 * while playback commands are posted to Worker.M, where hostPos corrects drift against the
 * estimated master position. A lost session or connect error closes the connector and restarts
 * discovery after 3 seconds until close clears mRunning.
 */
package com.britenia.plugin.wall.sync;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;

import com.britenia.common.tcp.IoHandler;
import com.britenia.common.tcp.IoSession;
import com.britenia.common.tcp.NioSocketConnector;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncSlave implements Closeable {

  private static final String TAG = "SyncPlaySlave";
  /**
   * Holds the latest instance created by obtain, which closes the previous one before replacing
   * it.
   */
  public static AtomicReference<SyncSlave> syncSlaveRef = new AtomicReference<>();

  /**
   * A single thread serializes every session write away from the caller's thread.
   */
  private ExecutorService executorService = Executors.newSingleThreadExecutor();
  /**
   * Set true in the constructor and cleared once by close; retry and reconnect do nothing once it
   * is false.
   */
  private AtomicBoolean mRunning = new AtomicBoolean(false);

  private final NsdClient mNsdClient;
  private NioSocketConnector connector;
  private IoSession session;
  private long mClientId;
  private final ClientPlayer player;

  /**
   * Id of the newest ping; a pong carrying any other id is dropped, so only the latest round trip
   * feeds MasterTime.
   */
  private AtomicInteger pingId = new AtomicInteger(0);
  private MasterTime masterTime;
  /**
   * Master-clock time at which position zero played, computed as timestamp minus pos by play and
   * hostPos; zero means no playback is known.
   */
  private long startTime = 0L;

  private SyncSlave(Context context, ClientPlayer player, String channel) {
    this.player = player;
    mRunning.set(true);
    masterTime = new MasterTime();

    this.mNsdClient = new NsdClient(context, channel, new NsdManager.ResolveListener() {
      @Override
      public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.e(TAG, String.format("Sync play master service info error [%s]", errorCode));
      }

      @Override
      public void onServiceResolved(NsdServiceInfo serviceInfo) {
        // connect
        InetAddress inetAddr = serviceInfo.getHost();
        String hostname = inetAddr.getHostAddress();
        // check if custom host address defined.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          String addrFromAttrs = null;
          try {
            // If the attribute is absent, new String(null) throws; the catch below logs it and the
            // host from getHost is kept.
            byte[] hostAttr = serviceInfo.getAttributes().get("attr.host.ipv4");
            String hostAddr = new String(hostAttr);
            Log.i(TAG, "detect custom host address -> " + hostAddr);
            InetAddress address = InetAddress.getByName(hostAddr);
            addrFromAttrs = address.getHostAddress();
            Log.i(TAG, "custom host address found -> " + addrFromAttrs);
          } catch (Exception e) {
            Log.i(TAG, "custom host address not valid", e);
          }
          if (addrFromAttrs != null) {
            hostname = addrFromAttrs;
          }
        }
        // A colon marks an IPv6 literal; no connection is tried and discovery restarts in 2
        // seconds, replacing any pending retry.
        if (hostname.contains(":")) {
          Log.w(TAG, "hostname is " + hostname + " why ipv6?");
          Log.i(TAG, "stop discovery and retry.");
          Worker.M.removeCallbacks(retry);
          Worker.M.postDelayed(retry, 2000);
          return;
        }
        int port = serviceInfo.getPort();
        // Discovery stops before connecting so a later resolve cannot open a second connection.
        mNsdClient.stopDiscovery();
        Log.i(TAG, String.format("resolved tcp master [%s:%s]", hostname, port));
        startConnectMaster(hostname, port);
      }
    });
    this.mNsdClient.discoverServices();
  }

  private Runnable retry = new Runnable() {
    @Override
    public void run() {
      if (mNsdClient == null) {
        return;
      }
      if (!mRunning.get()) {
        return;
      }
      mNsdClient.stopDiscovery();
      mNsdClient.discoverServices();
    }
  };

  /**
   * Runs 3 seconds after a lost session or failed connect, restarting discovery and letting the
   * player react, unless closed.
   */
  private Runnable reconnect = new Runnable() {
    @Override
    public void run() {
      if (mNsdClient == null) {
        return;
      }
      if (!mRunning.get()) {
        return;
      }
      mNsdClient.stopDiscovery();
      mNsdClient.discoverServices();
      if (player == null){
        return;
      }
      player.onReconnect();

    }
  };

  /**
   * Synchronized so two callers cannot interleave closing the old instance and storing a new one.
   */
  public static synchronized SyncSlave obtain(Context context, ClientPlayer player, String channel) {
    if (SyncSlave.syncSlaveRef.get() != null) {
      SyncSlave.syncSlaveRef.get().close();
    }
    SyncSlave slave = new SyncSlave(context, player, channel);
    SyncSlave.syncSlaveRef.set(slave);
    return slave;
  }

  private boolean debugMode = false;

  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
    // remove delay run
    Worker.M.removeCallbacks(this.updateDebugInfoRun);
    if (debugMode) {
      Worker.M.postDelayed(this.updateDebugInfoRun, 1000L);
    }
  }

  private Runnable updateDebugInfoRun = new Runnable() {
    @Override
    public void run() {
      debugInfo();
      // Reposts itself every second until setDebugMode(false) or close removes it.
      Worker.M.postDelayed(this, 1000L);
    }
  };

  private IoHandler getHandler() {
    return new IoHandler() {
      @Override
      public void sessionCreated(IoSession session) {
        Log.i(TAG, "sessionCreated " + session);
        // Stored before ping runs, because the ping task only writes when session is non-null.
        SyncSlave.this.session = session;
        SyncSlave.this.mClientId = session.getId();
        SyncSlave.this.ping();

        player.onSlaved(session.getRemoteInfo());
      }

      @Override
      public void sessionClosed(IoSession session) {
        Log.w(TAG, "sessionClosed " + session);
        reconnect();
      }

      @Override
      public void messageReceived(IoSession session, String message) {
        // Taken before parsing so parse time does not add to the measured round trip.
        long receive = TimeStamp.time();
        final Request request = Request.parse(message);
        if (request == null) {
          Log.e(TAG, "error message: " + message);
          return;
        }

        call(request.getFuncName(), request.getParams(), receive);
      }
    };
  }

  private void reconnect() {
    // The same path serves sessionClosed and onConnectError; removing the pending reconnect keeps
    // only one scheduled.
    IOUtil.close(connector);
    mNsdClient.stopDiscovery();
    Worker.M.removeCallbacks(reconnect);
    Worker.M.postDelayed(reconnect, 3000);
  }

  private void startConnectMaster(String hostname, int port) {
    connector = new NioSocketConnector() {
      @Override
      public void onConnectError() {
        Log.i(TAG, "connector error, may master error, restart discover master later.");
        reconnect();
      }
    };
    connector.setHandler(getHandler());
    connector.connect(new InetSocketAddress(hostname, port));
  }

  public long id() {
    return this.mClientId;
  }

  private void call(String funcName, JSONObject params, long receive) {
    // Pongs are timed on the receiving thread; all other commands run on Worker.M, and exceptions
    // there are discarded.
    if ("pong".equals(funcName)) {
      handlePing(params, receive);
      return;
    }
    Worker.M.post(() -> {
      try {
        switch (funcName) {
          case "open": {
            open(params);
          }
          break;
          case "play": {
            play(params);
          }
          break;
          case "pause": {
            pause();
          }
          break;
          case "stop": {
            stop();
          }
          break;
          case "hostPos": {
            hostPos(params);
          }
          break;
          case "debug": {
            debugEnabled(params);
          }
        }
      } catch (Exception e) {
      }
    });
  }

  private void debugEnabled(JSONObject params) {
    IPlayer player = this.player;
    if (player != null) {
      player.debugEnabled(params.optBoolean("enable", false));
    }
  }

  private void handlePing(JSONObject params, long receive) {
    try {
      long pingId = params.optLong("pingId");
      // A reply to an older ping would pair with a stale send time, so it is ignored.
      if (pingId != this.pingId.get()) {
        return;
      }
      // time1 is the local send time echoed from ping and time4 the local receive time; time2 and
      // time3 come from the master's reply.
      long time1 = params.optLong("time1");
      long time2 = params.optLong("time2");
      long time3 = params.optLong("time3");
      long time4 = receive;

      boolean result = masterTime.setMasterTime(time1, time2, time3, time4);
      // When MasterTime rejects the sample, the next ping is pulled forward from 2 seconds to 50
      // ms.
      if (!result) {
        long delay = 50;
        Worker.M.removeCallbacks(heartbeat);
        Worker.M.postDelayed(heartbeat, delay);
      }
    } catch (Exception e) {
    }
  }

  private void hostPos(JSONObject params) {
    // No correction is made until MasterTime holds a valid estimate.
    if (!masterTime.isValid()) {
      return;
    }
    int hostPos = params.optInt("pos");
    long timestamp = params.optLong("timestamp");
    this.startTime = timestamp - hostPos;
    long masterTime = this.masterTime.getTime();
    // Extrapolates the master position to now: pos 10000 stamped 500000 with master time 500120
    // gives 10120.
    long hostNewPos = hostPos + (masterTime - timestamp);
    int curPos = this.player.currentPos();
    long diff = (curPos - hostNewPos);
    // With curPos 10150 and hostNewPos 10120, diff is 30, inside the 50 ms window, so nothing
    // changes.
    if (Math.abs(diff) <= 50) {
      // 同步精度，50毫秒内视为同步
      return;
    }
    // Behind by more than 50 ms: seek 300 ms past the master position and resume.
    if (diff < -50) {
      // client pos delay, seek to new pos
      player.seekTo((int) (hostNewPos + 300));
      player.play();
    } else if (diff <= 200) {
      player.pause();
      long wait = Math.min(diff - 10, 100);
      Worker.M.postDelayed(() -> {
        player.play();
      }, wait);
    } else {
      // Ahead by more than 200 ms: seek to 50 ms past the master position.
      player.seekTo((int) (hostNewPos + 50));
      player.play();
    }
  }

  public long masterPos() {
    // Before any play, or after stop, there is no master position.
    if (this.startTime <= 0) {
      return 0L;
    }
    long now = this.masterTime.getTime();
    return now - this.startTime;
  }

  public void ping() {
    // The write happens on the executor, so ping can be called from the handler or Worker.M
    // without blocking.
    executorService.submit(() -> {
      if (session != null) {
        JSONObject params = new JSONObject();
        try {
          params.put("pingId", pingId.incrementAndGet());
          params.put("time1", TimeStamp.time());
        } catch (JSONException e) {}
        Request request = new Request("ping", params);
        session.write(request);
      }
    });
    long delay = 2000;
    // Each ping schedules the next heartbeat 2 seconds out, and heartbeat calls ping, forming a
    // loop stopped only by close.
    Worker.M.removeCallbacks(heartbeat);
    Worker.M.postDelayed(heartbeat,  delay);
  }

  public void onPlayerReady() {
    executorService.submit(() -> {
      if (session != null) {
        Request request = new Request("ready", null);
        session.write(request);
      }
    });
  }

  public void open(JSONObject params) {
    Log.i(TAG, "open " + params.toString());
    int index = params.optInt("index");
    player.open(index);
  }

  public void groupDebug(boolean enable) {
    executorService.submit(() -> {
      if (session != null) {
        JSONObject params = new JSONObject();
        try {
          params.put("enable", enable);
        } catch (JSONException e) {}
        Request request = new Request("debug", params);
        session.write(request);
      }
    });
  }

  public void play(JSONObject params) {
    Log.i(TAG, "play " + params.toString());
    long timestamp = params.optLong("timestamp");
    int pos = params.optInt("pos");
    this.startTime = timestamp - pos;
    // Positions of 25 ms or less play without seeking; otherwise seek 10 ms past the given
    // position.
    if (pos > 25) {
      player.seekTo(pos + 10);
    }
    player.play();
  }

  public void pause() {
    Log.i(TAG, "pause");
    player.pause();
  }

  public void stop() {
    Log.i(TAG, "stop");
    this.startTime = 0;
    player.stop();
  }

  @Override
  public void close() {
    // getAndSet makes close run once; later calls return at once.
    if (!mRunning.getAndSet(false)){
      return;
    }
    Log.i(TAG, "close sync slave");

    IOUtil.close(connector);

    if (mNsdClient != null) {
      mNsdClient.stopDiscovery();
    }

    // Removes every runnable this instance posts to Worker.M so none fires after close.
    Worker.M.removeCallbacks(heartbeat);
    Worker.M.removeCallbacks(updateDebugInfoRun);
    Worker.M.removeCallbacks(retry);
    Worker.M.removeCallbacks(reconnect);
  }

  /**
   * Calls ping, which reschedules this same runnable.
   */
  private Runnable heartbeat = () -> ping();

  @Override
  public void finalize() {
    Log.i(TAG, "-------------finalize-------------");
  }

  private void debugInfo() {
    if (!debugMode) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    long masterTime = this.masterTime.getTime();
    long masterPos = masterPos();
    int curPos = this.player.currentPos();
    sb.append("    ClientId: " + mClientId + "\n");
    sb.append("LocalAddress: " + getLocalAddress() + "\n");
    sb.append("  MasterTime: " + Const.formatDuration(masterTime, true) + "\n");
    sb.append("   MasterPos: " + Const.formatDuration(masterPos, true) + "\n");
    sb.append("      CurPos: " + Const.formatDuration(curPos, true) + "\n");
    // Positive means the local player is ahead of the master.
    sb.append("     PosDIff: " + (curPos - masterPos) + "\n");
    sb.append("    NetDelay: " + this.masterTime.getDelay() + "\n");

    ClientPlayer infoReceiver = this.player;
    if (infoReceiver != null) {
      infoReceiver.debugInfo(sb.toString());
    }
  }

  private String getLocalAddress() {
    if (this.session == null) {
      return "-";
    }
    return this.session.getLocalInfo();
  }
}
