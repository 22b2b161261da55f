package com.britenia.sunday.plugin.base.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An invoke argument, {"func":name,"args":{...}}.
 */
public class InvokeArgs {
    private final String func;
    private final JSONObject args;

    private InvokeArgs(String func, JSONObject args) {
        this.func = func;
        this.args = args;
    }

    /**
     * Never null: text that is not a JSON object gives an empty func and no arguments.
     */
    public static InvokeArgs parse(String json) {
        JSONObject object = new JSONObject();
        if (json != null) {
            try {
                object = new JSONObject(json);
            } catch (JSONException e) {
                // not an object: stays empty
            }
        }
        JSONObject args = object.optJSONObject("args");
        // optString gives "" for a missing func. A missing or non-object "args" becomes an empty
        // object, so args is never null.
        return new InvokeArgs(object.optString("func"), args != null ? args : new JSONObject());
    }

    public String getFunc() {
        return func;
    }

    /**
     * The argument as text, "" when absent.
     */
    public String getArgsString(String key) {
        // A non-string value comes back as its text, so 5 gives "5".
        return args.optString(key);
    }
}
