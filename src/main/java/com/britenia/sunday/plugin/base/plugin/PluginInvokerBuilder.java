/*
 * Builds the JSON text that a plugin's invoke takes, with empty arguments.
 */
package com.britenia.sunday.plugin.base.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginInvokerBuilder {
    /**
     * {"func":func,"args":{}}, the form every plugin's invoke reads.
     */
    public static String buildInvokeArgs(String func) {
        JSONObject object = new JSONObject();
        try {
            // A null func leaves the key out and gives {"args":{}}, which InvokeArgs.parse reads
            // as an empty func.
            object.put("func", func);
            object.put("args", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object.toString();
    }
}
