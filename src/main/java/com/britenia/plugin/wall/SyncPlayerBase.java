/*
 * Base for the wall's master and slave players. It holds the playlist, the player id and a host
 * context taken at construction. It turns playback events into JSON messages for the plugin
 * callback and builds the download-progress and debug text views that subclasses put into their
 * own layouts. Subclasses supply start and close.
 */
package com.britenia.plugin.wall;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncPlayerBase {

    protected final Playlist playlist;

    /**
     * May stay null; the event methods then send nothing.
     */
    protected IPluginCallback callback;

    private final String id;

    protected Context mContext;

    protected TextView downloadInfo;

    protected TextView debugText;

    public SyncPlayerBase(Playlist playlist, String id) {
        this.playlist = playlist;
        this.id = id;
        mContext = MyPlugin.i().getHostContext();
    }

    public void setCallback(IPluginCallback callback) {
        this.callback = callback;
    }

    public abstract void close();

    public String getId() {
        return id;
    }

    public abstract void start();

    /**
     * Sends {"event":"playEnd","id":id} tagged with this player's id. Nothing is sent without a
     * callback or for a null or empty item id.
     */
    public void onEnd(String id) {
        if (callback != null && !TextUtils.isEmpty(id)) {
            JSONObject json = new JSONObject();
            try {
                json.put("event", "playEnd");
                json.put("id", id);
            } catch (JSONException e) {
            }
            callback.call(SyncPlayerBase.this.getId(), json.toString());

        }
    }

    /**
     * Same shape plus the code: onError("a1", 3) sends event "error", id "a1" and error 3.
     */
    public void onError(String id, int errorCode) {
        if (callback != null && !TextUtils.isEmpty(id)) {
            JSONObject json = new JSONObject();
            try {
                json.put("event", "error");
                json.put("id", id);
                json.put("error", errorCode);
            } catch (JSONException e) {
            }
            callback.call(SyncPlayerBase.this.getId(), json.toString());

        }
    }

    /**
     * Ready event, built like onEnd.
     */
    public void onReady(String id) {
        if (callback != null && !TextUtils.isEmpty(id)) {
            JSONObject json = new JSONObject();
            try {
                json.put("event", "ready");
                json.put("id", id);
            } catch (JSONException e) {
            }
            callback.call(SyncPlayerBase.this.getId(), json.toString());

        }
    }

    /**
     * The host app plugin must implement IViewContainer; any other host raises AssertionError
     * rather than returning null.
     */
    public static IViewContainer getContainer() {
        IPluginEnv env = MyPlugin.i().getPluginEnv();
        IPlugin playerPlugin = env.getPluginHostApp();
        if (playerPlugin instanceof IViewContainer) {
            return (IViewContainer) playerPlugin;
        }
        throw new AssertionError();
    }

    /**
     * Adds a bottom-right text to root, 10 dp in from the corner. SlavePlayer builds it lazily and
     * hides it unless debug is on.
     */
    public void buildDebugInfoView(FrameLayout root) {
        debugText = new TextView(mContext);

        debugText.setBackgroundColor(Color.parseColor("#CC000000"));
        debugText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dp2px(15));
        debugText.setTextColor(Color.WHITE);

        int padding = Utils.dp2px(10);
        debugText.setPadding(padding, padding, padding, padding);

        debugText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        params.rightMargin = Utils.dp2px(10);
        params.bottomMargin = Utils.dp2px(10);

        root.addView(debugText, params);


    }

    /**
     * Adds a centered, 300 dp wide text to root. SlavePlayer fills it from download callbacks and
     * hides it once downloading finishes.
     */
    public void buildDownloadInfo(FrameLayout root) {
        downloadInfo = new TextView(mContext);
        downloadInfo.setBackgroundColor(Color.parseColor("#222222"));

        downloadInfo.setTextColor(Color.parseColor("#CCFFFFFF"));
        downloadInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dp2px(20));

        int padding = Utils.dp2px(10);
        downloadInfo.setPadding(padding, padding, padding, padding);

        downloadInfo.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utils.dp2px(300), FrameLayout.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.CENTER;

        root.addView(downloadInfo, params);


    }

}
