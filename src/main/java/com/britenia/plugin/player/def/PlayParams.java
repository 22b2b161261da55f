/*
 * Immutable pairing of a media URL with its PlayOption. setFallbackMode is the one mutator, and it
 * writes into the shared PlayOption object, so any other holder of that object sees the change.
 */
package com.britenia.plugin.player.def;

public class PlayParams {

    private final String url;
    private final PlayOption playOption;

    public PlayParams(String url, PlayOption playOption) {
        this.url = url;
        this.playOption = playOption;
    }

    public String getUrl() {
        return url;
    }

    public PlayOption getPlayOption() {
        return playOption;
    }

    public void setFallbackMode() {
        playOption.fallbackMode = true;
    }

}
