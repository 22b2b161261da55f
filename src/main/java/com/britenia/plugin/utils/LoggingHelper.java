/*
 * Builds video-player error reports as JSON and hands them to another plugin, found by id through
 * the plugin environment. Both report overloads fill the same fields, and the longer one adds
 * duration and current position. Each stamps the player version from the MyPlugin singleton, then
 * passes the object to send. send walks environment, manager and target plugin in turn and drops
 * the report if any of them is null.
 */
package com.britenia.plugin.utils;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.zlzp.debug.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggingHelper {

    /**
     * Private so the class is used only through its static methods.
     */
    private LoggingHelper(){

    }

    public static void report(String classname,String errCode,String message,String description,String mUrl){
        JSONObject loggingJsonObj = new JSONObject();
        try {
            loggingJsonObj.put("eventid","videoplayer");
            loggingJsonObj.put("classname",classname);
            loggingJsonObj.put("errorcode",errCode);
            loggingJsonObj.put("message",message);
            loggingJsonObj.put("description",description);
            loggingJsonObj.put("src",mUrl);
            loggingJsonObj.put("playerversion",getVersion());
            send(loggingJsonObj);
        } catch (JSONException e) {
            // A JSON failure only logs a warning, and nothing is sent for that report.
            Logger.w("LoggingHelper", e.getMessage());
        }
    }

    private static String getVersion() {
        return MyPlugin.i().version();
    }

    public static void report(String classname,String errCode,String message,String description,String mUrl,long duration,long currentPosition){
        JSONObject loggingJsonObj = new JSONObject();
        try {
            loggingJsonObj.put("eventid","videoplayer");
            // The numbers are stored as strings by concatenation, so a duration of 5000 is stored
            // as "5000".
            loggingJsonObj.put("duration",""+duration);
            loggingJsonObj.put("currentposition",""+currentPosition);
            loggingJsonObj.put("classname",classname);
            loggingJsonObj.put("errorcode",errCode);
            loggingJsonObj.put("message",message);
            loggingJsonObj.put("description",description);
            loggingJsonObj.put("src",mUrl);
            loggingJsonObj.put("playerversion",getVersion());
            send(loggingJsonObj);
        } catch (JSONException e) {
            Logger.w("LoggingHelper", e.getMessage());
        }
    }

    private static void send(JSONObject loggingJsonObj) {
        IPluginEnv env = MyPlugin.i().getPluginEnv();
        if (env==null){
            return;
        }
        IManager defaultPluginManager = env.getPluginManager();
        if (defaultPluginManager==null){
            return;
        }
        IPlugin findedPlugin = defaultPluginManager.findPluginById("app_Logging");
        if (findedPlugin==null){
            return;
        }
        // The whole report travels as one serialized string under args, paired with the func name
        // videoPlayerReport.
        JSONObject params = new JSONObject();
        try {
            params.put("func","videoPlayerReport");
            params.put("args",loggingJsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Errors from the other plugin are caught and printed, so they do not reach the caller
            // of report.
            findedPlugin.invoke(null,null,params.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
