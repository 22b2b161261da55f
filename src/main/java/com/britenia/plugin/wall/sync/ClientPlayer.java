/*
 * Slave-side base player: subclasses supply position, seeking and the rest of IPlayer. `hostPos`
 * and `play(pos, timestamp)` do nothing here, and the session hooks only log.
 */
package com.britenia.plugin.wall.sync;

import com.britenia.sunday.plugin.base.Log;

public abstract class ClientPlayer implements IPlayer {

    public abstract int currentPos();

    public abstract void seekTo(int pos);

    public void hostPos(int pos, long startTimeStamp) {

    }

    @Override
    public void play(int pos, long timestamp) {

    }

    public void onSlaved(String group) {
        Log.i("ClientPlayer", "onSlaved by " + group);
    }

    public void onReconnect() {
        Log.i("ClientPlayer", "onReconnect");
    }

    public void debugInfo(String info) {
        Log.i("ClientPlayer", info);
    }
}
