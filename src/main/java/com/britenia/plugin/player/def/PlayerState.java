/*
 * Enumerates player lifecycle states. toString returns a fixed name, such as "playEnd" for
 * PLAY_END, instead of the constant's own name.
 */
package com.britenia.plugin.player.def;

public enum PlayerState {
    IDLE("idle"),
    PREPARING("preparing"),
    READY("ready"),
    PLAYING("playing"),
    PAUSED("paused"),
    PLAY_END("playEnd"),
    STOPPED("stopped"),
    RELEASED("released"),
    ERROR("error");

    private final String state;

    PlayerState(String state) {
        this.state = state;
    }

    public String toString(){
        return state;
    }
}
