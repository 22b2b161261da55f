package com.britenia.plugin.player.def;

import org.json.JSONObject;

/**
 * Boxed fields stay null when not set, except autoplay and muted, which default to false like fallbackMode.
 */
public class PlayOption {

    public Boolean autoplay = false;
    public Boolean plPlayerEnabled;
    public Boolean muted = false;
    public String fillMode;
    public Boolean loop;
    public Boolean controls;
    public JSONObject extra;
    public Double startPos;
    public boolean fallbackMode;
}
