/*
 * Builds error events as JSON objects, one builder per category, each tagged with an eventId, and
 * forwards them to a logging plugin. init must store the plugin environment first. send then finds
 * the plugin with id app_Logging through that environment's manager and invokes it with a
 * logReport request. With no environment, manager or plugin, every event is dropped without
 * notice.
 */
package com.britenia.zlzp.debug;

import android.util.Log;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;

import org.json.JSONException;
import org.json.JSONObject;

public class LogReport {

    private static final String TAG = "LogReport";

    /**
     * Set by init and read on each send. Being static, one environment serves the whole process,
     * and a later init replaces it.
     */
    private static IPluginEnv pluginEnv;

    private LogReport() {
    }

    /**
     * 组装接口异常日志事件
     *
     * @param method      请求方式
     * @param statusCode  http状态码
     * @param errorCode   错误码
     * @param requestUrl  请求url
     * @param message     报错信息
     * @param description 业务描述
     */
    public static void sendApiError(String method, int statusCode,
            String errorCode, String requestUrl,
            String message, String description) {
        // Keys whose argument is null are left out, since org.json's put removes a name given a
        // null value. statusCode is always written as a number.
        JSONObject object = new JSONObject();
        try {
            object.put("eventId", "errorapi");
            object.put("method", method);
            object.put("httpCode", statusCode);
            object.put("errorCode", errorCode);
            // The request URL is stored under reportUrl here, while sendMiniAppError stores it
            // under requestUrl.
            object.put("reportUrl", requestUrl);
            object.put("message", message);
            object.put("description", description);
        } catch (JSONException e) {
            Logger.e(TAG, "build errorapi event object exception.", e);
            // A partly built event is never sent; each builder returns like this on a
            // JSONException.
            return;
        }
        send("errorapi", object);
    }


    /**
     * 组装小程序异常日志事件
     *
     * @param appId       小程序APPID
     * @param dataId      小程序版本id
     * @param miniAppUrl  小程序URL
     * @param errorCode   错误码或者自定义错误码
     * @param message     错误信息
     * @param description 业务描述
     * @param method      请求方式
     * @param httpCode    http状态码
     * @param requestUrl  请求URL
     */
    public static void sendMiniAppError(String appId, String dataId,
            String miniAppUrl, String errorCode,
            String message, String description,
            String method, int httpCode, String requestUrl) {
        // Carries the mini app identity (appId, dataId, miniAppUrl) and the failing request's
        // method, status and URL together in one flat object.
        JSONObject object = new JSONObject();
        try {
            object.put("eventId", "errorminiapp");
            object.put("appId", appId);
            object.put("dataId", dataId);
            object.put("miniAppUrl", miniAppUrl);
            object.put("errorCode", errorCode);
            object.put("message", message);
            object.put("description", description);
            object.put("method", method);
            object.put("httpCode", httpCode);
            object.put("requestUrl", requestUrl);
        } catch (JSONException e) {
            Logger.e(TAG, "build errorminiapp event object exception.", e);
            return;
        }
        send("errorminiapp", object);
    }


    /**
     * 组装捕获异常日志事件
     *
     * @param ex          捕获的异常
     * @param description 业务描述
     */
    public static void sendCatchException(Throwable ex, String description) {
        // A null throwable is dropped before any work. Otherwise both its message and the full
        // stack trace text from Log.getStackTraceString are sent.
        if (ex == null) {
            return;
        }
        String stack = Log.getStackTraceString(ex);
        JSONObject object = new JSONObject();
        try {
            object.put("eventId", "errorcatch");
            object.put("message", ex.getMessage());
            object.put("stack", stack);
            object.put("description", description);
        } catch (JSONException e) {
            Logger.e(TAG, "build errorcatch event object exception.", e);
            return;
        }
        send("errorcatch", object);
    }

    /**
     * 组装界面渲染异常日志事件
     *
     * @param tagId       元素id属性
     * @param tagName     元素名属性
     * @param className   元素类名属性
     * @param source      chunkname或名称
     * @param description 业务描述
     */
    public static void sendUIError(String tagId, String tagName,
            String className, String source, String description) {
        JSONObject object = new JSONObject();
        try {
            object.put("eventId", "errorui");
            object.put("tagId", tagId);
            object.put("tagName", tagName);
            object.put("className", className);
            // The source argument is stored under the shorter key src.
            object.put("src", source);
            object.put("description", description);
        } catch (JSONException e) {
            Logger.e(TAG, "build errorui event object exception.", e);
            return;
        }
        send("errorui", object);
    }

    /**
     * 组装浏览器异常日志事件
     *
     * @param stack       异常，取其堆栈
     * @param description 业务描述
     */
    public static void sendBrowserError(Throwable stack, String description) {
        // Only the stack trace text is sent, not the throwable's message, and null input sends
        // nothing.
        if (stack == null) {
            return;
        }
        String stackInfo = Log.getStackTraceString(stack);
        JSONObject object = new JSONObject();
        try {
            object.put("eventId", "errorbrowser");
            object.put("stack", stackInfo);
            object.put("description", description);
        } catch (JSONException e) {
            Logger.e(TAG, "build errorbrowser event object exception.", e);
            return;
        }
        send("errorbrowser", object);
    }

    /**
     * 组装逻辑异常日志事件
     *
     * @param message     错误信息
     * @param description 业务描述
     */
    public static void sendLogicError(String message, String description) {
        // A null message sends nothing, while a null description is just left out of the object.
        if (message == null) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("eventId", "errorlogic");
            object.put("message", message);
            object.put("description", description);
        } catch (JSONException e) {
            Logger.e(TAG, "build errorlogic event object exception.", e);
            return;
        }
        send("errorlogic", object);
    }

    /**
     * Call before any send method. Passing null turns reporting off again.
     */
    public static void init(IPluginEnv env) {
        pluginEnv = env;
    }

    public static void send(String eventId, JSONObject event) {
        if (pluginEnv == null) {
            return;
        }
        // The manager and plugin are looked up again on every send rather than cached.
        IManager manager = pluginEnv.getPluginManager();
        if (manager == null) {
            return;
        }
        IPlugin appLogging = manager.findPluginById("app_Logging");
        if (appLogging == null) {
            return;
        }
        // The event is nested as a string, e.g.
        // {"func":"logReport","args":"{\"eventId\":\"errorlogic\",...}"}, so args holds JSON text
        // rather than an object.
        JSONObject args = new JSONObject();
        try {
            args.put("func", "logReport");
            args.put("args", event.toString());
        } catch (JSONException e) {
            // A failure here only prints its trace, and the invoke below still runs with whatever
            // was put.
            e.printStackTrace();
        }
        try {
            // The two leading arguments are passed as null. Any exception from the plugin is
            // printed and not rethrown to the caller.
            appLogging.invoke(null, null, args.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
