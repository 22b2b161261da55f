/*
 * Keeps at most one screen-wall player behind the i() singleton and routes host requests to it.
 * create stores the plugin callback and issues a fresh "syncplayer" id. play parses a playlist,
 * closes any held player and starts a MasterPlayer or SlavePlayer according to the playlist's
 * leader flag. invoke accepts only the id from the last create and dispatches close, play or
 * seekIndex. close drops the callback too, so players built by a later play get no callback until
 * create runs again.
 */
package com.britenia.plugin.wall;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.player.Utils;
import com.britenia.sunday.plugin.base.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenWallMgr {
    private static final String TAG = "ScreenWallMgr";

    private static final ScreenWallMgr mgr = new ScreenWallMgr();

    public static ScreenWallMgr i() {
        return mgr;
    }

    private ScreenWallMgr() {
    }

    private AtomicReference<SyncPlayerBase> playerRef = new AtomicReference<>();
    private AtomicReference<IPluginCallback> callbackRef=new AtomicReference<>();

    private String playerId = null;

    public void close() {
        if (playerRef.get() != null) {
            playerRef.get().close();
            playerRef.set(null);
        }
        if(callbackRef.get()!=null){
            callbackRef.set(null);
        }
    }

    /**
     * Returns null for malformed JSON and "ERROR" when the "args" object yields no playlist; the
     * parse accepts only image, video and miniapp items. On success the returned id is the
     * playerId passed in, which the new player keeps as its own id.
     */
    public String play(String playerId, String args) {

        JSONObject json;
        try {
            json = new JSONObject(args);
        } catch (JSONException e) {
            return null;
        }

        Set<String> supportTypes = new HashSet<>();
        supportTypes.add("image");
        supportTypes.add("video");
        supportTypes.add("miniapp");

        Playlist playlist = Playlist.parse(json.optJSONObject("args"), supportTypes);

        if (playlist == null) {
            return "ERROR";
        }

        // A player that is already held is closed before its replacement is built.
        SyncPlayerBase old = playerRef.getAndSet(null);
        if (old != null) {
            old.close();
        }

        SyncPlayerBase player;
        if (playlist.isLeader()) {
            player = createMasterPlayer(playlist, playerId, callbackRef.get());
        } else {
            player = createSlavePlayer(playlist, playerId, callbackRef.get());
        }
        playerRef.set(player);
        return player.getId();
    }

    private SyncPlayerBase createSlavePlayer(Playlist playlist, String pId, IPluginCallback callback) {
        Log.i(TAG, "createSlavePlayer " + playlist);
        SyncPlayerBase player = new SlavePlayer(playlist, pId);
        player.setCallback(callback);
        player.start();
        return player;
    }

    private SyncPlayerBase createMasterPlayer(Playlist playlist, String pId, IPluginCallback callback) {
        Log.i(TAG, "createMasterPlayer " + playlist);
        SyncPlayerBase player = new MasterPlayer(playlist, pId);

        player.setCallback(callback);
        player.start();
        return player;
    }

    /**
     * Only the id stored by the latest create passes. close leaves that id in place, so it is
     * still accepted afterwards. Unknown func values and malformed JSON both give "ERROR".
     */
    public String invoke(String playerId, String args) {
        if (!playerId.equals(this.playerId)) {
            return "ERROR";
        }
        try {
            JSONObject json = new JSONObject(args);
            String func = json.optString("func");
            if ("close".equals(func)) {
                close();
                return "SUCCESS";
            } else if ("play".equals(func)) {
                play(playerId, args);
                return "SUCCESS";
            } else if ("seekIndex".equals(func)) {
                seekIndex(args);
                return "SUCCESS";
            }
        } catch (JSONException e) {
        }

        return "ERROR";
    }

    /**
     * Expects {"args":{"index":n}}. A missing index defaults to -1 and, like any negative value,
     * is logged and ignored.
     */
    private void seekIndex(String args) {
        JSONObject json;
        JSONObject obj;
        try {
            json = new JSONObject(args);
            obj=json.optJSONObject("args");
        } catch (JSONException e) {
            return;
        }

        if(obj==null){
            return;
        }

        int index=obj.optInt("index",-1);

        if(index<0){
            Log.w(TAG,"seekIndex index error -> "+index);
            return;
        }

        SyncPlayerBase player=playerRef.get();

        if(!(player instanceof MasterPlayer)){
            // only the master player can seek
        }else{
            ((MasterPlayer)player).seekIndex(index);
            Log.i(TAG,"seekIndex "+index);
        }
    }

    /**
     * Closes a held player first, then stores the callback that later play calls hand to new
     * players. The returned id is the one invoke checks against.
     */
    public String create(String playerId, IPluginCallback call) {
        if(playerRef.get()!=null){
            close();
        }
        callbackRef.set(call);

        this.playerId= "syncplayer" + Utils.randomId();
        return this.playerId;
    }
}
