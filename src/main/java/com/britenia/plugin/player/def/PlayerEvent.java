/*
 * Enumerates player events, each paired with a fixed lowercase string that getEvent returns, for
 * callers that need the event as text rather than as the constant.
 */
package com.britenia.plugin.player.def;

public enum PlayerEvent {
    KEY_DOWN("keydown"),
    LOADED_METADATA("loadedmetadata"),
    CAN_PLAY("canplay"),
    BUFFERING("buffering"),
    BUFFERED("buffered"),
    SEEKING("seeking"),
    SEEKED("seeked"),
    ENDED("ended"),
    LOOP("loop"),
    PLAYITEMCLICK("playitemclick"),
    ERROR("error");

    private final String event;

    PlayerEvent(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
