package com.britenia.plugin.player.def;

import org.json.JSONObject;

/**
 * Boxed fields stay null when not set; only fallbackMode always has a value, defaulting to false.
 */
public class PlayOption {

    public Boolean autoplay;
    public Boolean plPlayerEnabled;
    public Boolean muted;
    public String fillMode;
    public Boolean loop;
    public Boolean controls;
    public JSONObject extra;
    public Double startPos;
    public boolean fallbackMode;
}
