package com.britenia.plugin.player.def;

import org.json.JSONObject;

/**
 * Boxed fields stay null when not set, except autoplay, muted and loop, which default to false like fallbackMode,
 * and startPos, which defaults to NaN as for a missing key.
 */
public class PlayOption {

    public Boolean autoplay = false;
    public Boolean plPlayerEnabled;
    public Boolean muted = false;
    public String fillMode;
    public Boolean loop = false;
    public Boolean controls;
    public JSONObject extra;
    public Double startPos = Double.NaN;
    public boolean fallbackMode;
}
