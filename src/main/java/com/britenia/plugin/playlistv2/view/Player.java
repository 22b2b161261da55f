/*
 * Contract PlayerView drives for one layout item: set content and listener, attach, start, stop,
 * dispose.
 */
package com.britenia.plugin.playlistv2.view;

public interface Player {

    void setContent(String content);

    void setListener(Listener listener);

    void attachTo(PlayerView parent);

    void start();

    void stop();

    void dispose();

    interface Listener {
        void onStart();

        void onEnd();

        void onError(String error);
    }
}
