/*
 * Static helpers that report resource counters to the plugin manager. Each one builds a request of
 * the form {"func": name, "args": {"resName": ..., plus "value" for set}} and passes its string
 * form to the manager's invoke, with null for the first two arguments. inc, dec and set differ
 * only in the function name and the extra value. Errors from building or sending the request are
 * printed or logged and never reach the caller.
 */
package com.britenia.plugin;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.sunday.plugin.base.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ResMonitorHelper {

    public static void inc(String resName){
        IManager manager = MyPlugin.i().managerPlugin();
        JSONObject params = new JSONObject();
        // A JSONException here is only printed, and the request is still sent with whatever keys
        // were already added.
        try {
            params.put("func", "resMonitorInc");
            JSONObject args = new JSONObject();
            args.put("resName", resName);
            params.put("args", args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any exception from invoke is logged with its message and not rethrown; a null manager
        // ends up here too, as a NullPointerException.
        try{
            manager.invoke(null, null, params.toString());
        }catch (Exception e){
            Log.e("ResMonitorHelper", e.getMessage());
        }
    }
    public static void dec(String resName){
        IManager manager = MyPlugin.i().managerPlugin();
        JSONObject params = new JSONObject();
        try {
            params.put("func", "resMonitorDec");
            JSONObject args = new JSONObject();
            args.put("resName", resName);
            params.put("args", args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            manager.invoke(null, null, params.toString());
        }catch (Exception e){
            Log.e("ResMonitorHelper", e.getMessage());
        }
    }
    public static void set(String resName, int value){
        IManager manager = MyPlugin.i().managerPlugin();
        JSONObject params = new JSONObject();
        try {
            params.put("func", "resMonitorSet");
            JSONObject args = new JSONObject();
            args.put("resName", resName);
            // The value is stored as an int under "value" next to resName.
            args.put("value", value);
            params.put("args", args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            manager.invoke(null, null, params.toString());
        }catch (Exception e){
            Log.e("ResMonitorHelper", e.getMessage());
        }
    }

}
