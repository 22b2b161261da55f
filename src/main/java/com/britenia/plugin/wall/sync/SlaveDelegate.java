package com.britenia.plugin.wall.sync;

import com.britenia.common.tcp.IoSession;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

class SlaveDelegate implements IPlayer {

    private final IoSession session;
    private AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Time of the last `open`, and 0 after `stop`; it is the base for the 3000 ms readiness
     * timeout.
     */
    private long startTime = 0;

    public SlaveDelegate(IoSession session) {
        this.session = session;
    }

    public long id() {
        return session.getId();
    }

    public String getSessionInfo() {
        return session.getRemoteInfo() + "@" + Const.formatTime(session.getCreationTime());
    }

    public void open(int index) {
        ready.set(false);
        startTime = TimeStamp.time();
        JSONObject params = new JSONObject();
        try {
            params.put("index", index);
        } catch (JSONException e) {
        }
        session.write(new Request("open", params));
    }

    public int isReady() {
        if (this.ready.get()) {
            return 1;
        }
        // Example: opened at 10000 and polled at 12000 returns -1; polled at 13001 the elapsed
        // 3001 exceeds 3000, so the session is closed and 1 returned.
        if (TimeStamp.time() - startTime > 3000) {
            IOUtil.close(session);
            Log.w("SyncPlayMaster", "not reply ready info, close session " + session);
            return 1;
        }
        return -1;
    }

    public void play() {
        // Starts from position 0, stamped with the current local time.
        play(0, TimeStamp.time());
    }

    public void play(int pos, long timestamp) {
        JSONObject params = new JSONObject();
        try {
            params.put("timestamp", timestamp);
            params.put("pos", pos);
        } catch (JSONException e) {
        }
        session.write(new Request("play", params));
    }

    public void pause() {
        session.write(new Request("pause", null));
    }

    public void stop() {
        // Resetting the handshake means the next `open` must wait for a fresh "ready".
        ready.set(false);
        startTime = 0;
        session.write(new Request("stop", null));
    }

    public void hostPos(int pos, long timestamp) {
        JSONObject params = new JSONObject();
        try {
            params.put("pos", pos);
            params.put("timestamp", timestamp);
        } catch (JSONException e) {
        }
        session.write(new Request("hostPos", params));
    }

    public void debugEnabled(boolean enabled) {
        JSONObject params = new JSONObject();
        try {
            params.put("enable", enabled);
        } catch (JSONException e) {
        }
        session.write(new Request("debug", params));
    }

    /**
     * Adds time2 (when the ping arrived) and time3 (just before the reply), the master-side inputs
     * of `MasterTime.setMasterTime`. Fields already in the ping's params are echoed back
     * unchanged.
     */
    private void ping(JSONObject params, long recvTime) {
        try {
            params.put("time2", recvTime);
            params.put("time3", TimeStamp.time());
        } catch (JSONException e) {
        }
        session.write(new Request("pong", params));
    }

    public void setReady() {
        this.ready.set(true);
    }

    public void onMessage(Request request, long recvTime) {
        // Function names other than "ping" and "ready" are ignored.
        switch (request.getFuncName()) {
            case "ping":
                ping(request.getParams(), recvTime);
                break;
            case "ready":
                setReady();
                break;
        }
    }
}
