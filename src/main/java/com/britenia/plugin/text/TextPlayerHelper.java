/*
 * Keeps a registry of marquee text players keyed by random instance ids, created from a JSON
 * config and released by id, by an invoke "release" call, or all at once. createPlayer parses the
 * position and the target plugin id, finds that plugin's view container, builds the MarqueeView
 * and stores it in the shared static map. Every release path goes through handleRelease, which
 * drops the id from the map before releasing the view. Separately, onItemAttached installs a
 * hierarchy listener on a marquee's parent, at most once per process, that restacks marquee views
 * above any child added later and chains to the parent's earlier listener.
 */
package com.britenia.plugin.text;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class TextPlayerHelper {

    private static final String TAG = "TextPlayerHelper";
    /**
     * Shared across threads; every access goes through a block synchronized on the map itself.
     */
    static private Map<String,MarqueeView> playerMap = new HashMap<>();
    /**
     * Set to true by the first onItemAttached call that passes the version check and never reset,
     * so the listener is installed on at most one parent.
     */
    static private AtomicBoolean listenerSet = new AtomicBoolean(false);
    /**
     * Cached host versionCode; 0 means not read yet or the last read failed.
     */
    static private int versionCode = 0;

    private static Rect parsePlayerPosition(String config){

        // Invalid JSON is printed and yields null, the same result as a missing field.
        try {
            JSONObject jsonObject = new JSONObject(config);
            return parsePlayerPosition(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static Rect parsePlayerPosition(JSONObject jsonObject){

        // Any missing or non-integer key throws and yields null. Width and height become the right
        // and bottom edges: x=10, y=20, width=100, height=50 gives Rect(10, 20, 110, 70).
        try {
            int x = jsonObject.getInt("x");
            int y = jsonObject.getInt("y");
            int width = jsonObject.getInt("width");
            int height = jsonObject.getInt("height");
            return new Rect(x,y,x+width,y+height);
        }catch (Exception e){
        }
        return null;
    }

    private static void handleRelease(final MarqueeView marqueeView){
        // The id leaves both MyPlugin's id map and playerMap at once on the calling thread, so
        // later lookups miss it even while the view release is still queued.
        MyPlugin.i().removeIdMap(marqueeView.getInstanceId());
        TextPlayerHelper.remove(marqueeView.getInstanceId());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                MyPlugin.i().traceInfo("handleRelease "+SystemClock.uptimeMillis());
                marqueeView.release();

            }
        };
        // The view is released directly when already on the main looper; from any other thread the
        // release is posted to Worker.M.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        }else {
            Worker.M.post(task);
        }
    }


    private static void remove(String id){
        synchronized (playerMap) {
            playerMap.remove(id);
        }
    }

    private static MarqueeView get(String id){
        synchronized (playerMap) {
           return playerMap.get(id);
        }
    }

    private static void putPlayer(String id,MarqueeView marqueeView){
        synchronized (playerMap) {
            playerMap.put(id,marqueeView);
        }
    }

    /**
     * Returns the new instance id, or null after reporting an error when the position fails to
     * parse, targetPluginId is absent or empty, or no container is found for it.
     */
    static public String createPlayer(String info, IPluginCallback callback){
        Log.i(TAG, "createPlayer " + info);
        Rect rect = parsePlayerPosition(info);
        if(rect == null){
            MyPlugin.i().reportErrorLogic("2023", "播放器位置参数解析错误");
            return null;
        }
        JSONObject jsonObject = null;
        String targetPluginId = null;
        try {
            // info is parsed again to read targetPluginId and hand the whole object to
            // MarqueeView.createPlayer; the first parse already succeeded if this line is reached.
            jsonObject = new JSONObject(info);
            targetPluginId = jsonObject.optString("targetPluginId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(targetPluginId)){
            MyPlugin.i().reportErrorLogic("2024", "没有目标插件的ID");
            Log.e(TAG, "没有目标插件的ID");
            return null;
        }
        IViewContainer container = MyPlugin.i().findContainerByPluginId(targetPluginId);
        if(container == null){
            MyPlugin.i().reportErrorLogic("2025", "容器加载失败");
            Log.e(TAG, "容器加载失败");
            return null;
        }
        final String playerId = Utils.randomId();
        MarqueeView marqueeView = MarqueeView.createPlayer(container,rect,playerId,jsonObject);
        putPlayer(playerId,marqueeView);
        return playerId;
    }


    /**
     * Releases the marquee as its "release" func does; an unknown id does nothing.
     */
    static public void destroyPlayer(String instanceId){
        MarqueeView marqueeView = TextPlayerHelper.get(instanceId);
        if(marqueeView != null){
            handleRelease(marqueeView);
        }
    }

    /**
     * Returns "ERROR" for args with no func or any func other than "release", "marqueeView not
     * found." for an unknown id, and "SUCCESS" after a release.
     */
    static public String invoke(String instanceId,String args){

        String func = null;
        try {
            JSONObject argsObj = new JSONObject(args);
            func = argsObj.optString("func");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "invokeTextPlayer: " + args);
        if(TextUtils.isEmpty(func)){
            Log.e(TAG, "args format error");
            MyPlugin.i().reportErrorLogic("2026", "播放器参数格式化错误");
            return "ERROR";
        }
        MarqueeView marqueeView = TextPlayerHelper.get(instanceId);
        if(marqueeView == null){
            MyPlugin.i().reportErrorLogic("2027", "未找到对应播放view");
            return "marqueeView not found.";
        }
        switch (func){
            case "release":{
                handleRelease(marqueeView);
                return "SUCCESS";
            }
        }
        return "ERROR";

    }
    public static void clearAll(){
        Collection<MarqueeView> values;
        synchronized (playerMap){
            // Values are copied under the lock and released outside it, because handleRelease
            // removes entries from playerMap while the loop runs.
            values = new ArrayList<>(playerMap.values());
        }
        for(MarqueeView play:values){
            handleRelease(play);
        }
    }


    /**
     * Reads the parent's current listener from ViewGroup's private field by reflection; if that
     * fails the wrapper forwards to nothing. The result is never null, so callers need no check.
     */
    public static ViewGroup.OnHierarchyChangeListener getOldHierarchyChangeListener(ViewGroup viewGroup) {
        ViewGroup.OnHierarchyChangeListener temp = null;
        try {
            final Field listener = ViewGroup.class.getDeclaredField("mOnHierarchyChangeListener");
            listener.setAccessible(true);
            temp = (ViewGroup.OnHierarchyChangeListener) listener.get(viewGroup);
        } catch (Exception ignore) {

        }
        final ViewGroup.OnHierarchyChangeListener finalOld = temp;
        return new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (finalOld != null) {
                    finalOld.onChildViewAdded(parent, child);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (finalOld != null) {
                    finalOld.onChildViewRemoved(parent, child);
                }
            }
        };
    }
    public static void onItemAttached(final MarqueeView marqueeView) {
        // No listener is installed when the host versionCode is above 51160; a failed version read
        // returns 0 and lets installation go ahead.
        if (getAppVersionCode() > 51160) {
            return;
        }
        // getAndSet checks and claims in one step, so only the first qualifying call installs the
        // listener, even across threads.
        if (listenerSet.getAndSet(true)) {
            return;
        }

        // Only this first marquee's parent is watched.
        final ViewGroup parent = (ViewGroup)marqueeView.getParent();
        final ViewGroup.OnHierarchyChangeListener oldHierarchyChangeListener = getOldHierarchyChangeListener(parent);
        // Keeps marquee views on top whenever another child is added
        parent.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            // Collects marquees in child order before any restacking, so later bringChildToFront
            // calls can't shift the indexes being walked.
            public List<MarqueeView> getAllMarqueeView() {
                List<MarqueeView> marqueeViews = new ArrayList<>();
                final int childCount = parent.getChildCount();
                for (int index = 0; index < childCount; index++) {
                    View child = parent.getChildAt(index);
                    if (child instanceof MarqueeView) {
                        marqueeViews.add((MarqueeView) child);
                    }
                }
                return marqueeViews;
            }
            @Override
            public void onChildViewAdded(View p, View child) {
                oldHierarchyChangeListener.onChildViewAdded(p, child);
                if (child instanceof MarqueeView) {
                    return;
                }

                List<MarqueeView> marqueeViewList = getAllMarqueeView();
                List<MarqueeView> notifyMarqueeViewList = new ArrayList<MarqueeView>();
                // Each bringChildToFront moves the view to the end, so walking in order keeps the
                // marquees' relative order: children A, M1, B, M2, then added C end as A, B, C,
                // M1, M2.
                for (MarqueeView marqueeView : marqueeViewList) {
                    parent.bringChildToFront(marqueeView);
                    boolean type = marqueeView.isNotifyType();
                    if (type) {
                        notifyMarqueeViewList.add(marqueeView);
                    }
                    Log.i(TAG, "bringChildToFront " + marqueeView.getInstanceId(), new Object[0]);
                }

                // Notify-type views go above all others
                for (MarqueeView marqueeView : notifyMarqueeViewList) {
                    parent.bringChildToFront(marqueeView);
                    Log.i(TAG, "bringChildToFront " + marqueeView.getInstanceId(), new Object[0]);
                }

            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                oldHierarchyChangeListener.onChildViewRemoved(parent, child);
            }
        });
    }

    /**
     * The versionCode is read from the package manager until a positive value is cached; a lookup
     * failure returns 0 without caching.
     */
    private static int getAppVersionCode() {
        if (versionCode > 0) {
            return versionCode;
        }
        final Context context = MyPlugin.i().getHostContext();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode= packageInfo.versionCode;
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }
}
