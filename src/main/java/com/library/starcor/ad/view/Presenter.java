/*
 * Common playback and lifecycle controls shared by the ad presenters here.
 */
package com.library.starcor.ad.view;

public interface Presenter {

    void play();

    void pause();

    void skip();

    void close();

    void onResume();

    void onPause();

    com.library.starcor.ad.view.SimpleAdPlayer getSimpleAdPlayer();

}
