package com.britenia.plugin.wall.sync;

/**
 * Player contract implemented both by the master's per-slave SlaveDelegate and by slave-side
 * ClientPlayer subclasses.
 */
interface IPlayer {

    void open(int index);

    /**
     * @return -1: not ready / 1: ready
     */
    int isReady();

    void play();

    void play(int pos, long timestamp);

    void pause();

    void stop();

    void hostPos(int pos, long timestamp);

    void debugEnabled(boolean enabled);
}
