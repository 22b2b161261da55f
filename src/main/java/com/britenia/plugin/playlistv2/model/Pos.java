package com.britenia.plugin.playlistv2.model;

import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's place in the host container, read from the x, y, width and height of the
 * clientConfig.
 */
public class Pos {
    private final int x;
    private final int y;
    private final int w;
    private final int h;

    public Pos(String clientConfig) throws JSONException {
        // Bad JSON, or a missing key or one that is not a number, throws JSONException; nothing
        // has a default.
        JSONObject config = new JSONObject(clientConfig);
        this.x = config.getInt("x");
        this.y = config.getInt("y");
        this.w = config.getInt("width");
        this.h = config.getInt("height");
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public Rect toRect() {
        // Right and bottom are exclusive edges: x 10 with width 100 gives left 10, right 110.
        return new Rect(x, y, x + w, y + h);
    }
}
