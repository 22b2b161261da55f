/*
 * Message of the sync protocol: a function name plus optional JSON params. `toString` writes them
 * as a JSON object with keys "F" and "P", and `parse` reads that form back. SlaveDelegate builds
 * these for `IoSession.write` and dispatches received ones by function name.
 */
package com.britenia.plugin.wall.sync;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class Request implements Serializable {

    private String funcName;
    private JSONObject params;

    public Request() {

    }

    public Request(String funcName, JSONObject params) {
        this.funcName = funcName;
        this.params = params;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public String getFuncName() {
        return funcName;
    }

    public JSONObject getParams() {
        return params;
    }

    public String toString() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("F", funcName);
            // A null `params` leaves out the "P" key, so a pause request becomes {"F":"pause"}.
            jo.put("P", params);
        } catch (JSONException e) {
            // ignored
        }
        return jo.toString();
    }

    /**
     * Returns null when `content` is not a JSON object. A missing "F" gives an empty name, and a
     * missing or non-object "P" gives null params.
     */
    public static final Request parse(String content) {
        try {
            JSONObject jo = new JSONObject(content);
            String funcName = jo.optString("F");
            JSONObject params = jo.optJSONObject("P");
            return new Request(funcName, params);
        } catch (JSONException e) {

        }
        return null;
    }
}
