/*
 * Activity that serves as the view container for plugin views. It first initialises the player
 * plugin with a stub environment, then creates a web view, gives it a fixed 1920x1080 rectangle,
 * enables navigation and loads a page. Views passed to addView are appended to the layout's root
 * at full parent size, ignoring the requested position and z-order, and removeView detaches them.
 * All three container methods return false, and resize leaves the view unchanged.
 */
package com.britenia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.R;
import com.britenia.plugin.webview.AndroidWebView;

public class MainActivity extends Activity implements IViewContainer {

    private ViewGroup root;

    private Rect pos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        MyPlugin myPlugin = new MyPlugin();
        // The stub environment hands back this activity's Resources (they hold the plugin's R), but
        // null handlers and managers, so plugin code that needs those will fail under this activity.
        myPlugin.onPluginClassLoad("", new IPluginEnv(){
            @Override                public String appVersionName() {return "";}
            @Override            public long appVersionCode() {return 0;}
            public Handler getMainHandler() {return null;}
            public Handler getAsyncHandler() {return null;}
            @Override            public Context getHostContext() { return MainActivity.this; }
            public Class getProxyActivityClass(String actClzName) {return null;}
            @Override            public Resources getPluginResource(String pluginId) {return getResources();}
            @Override            public IManager getPluginManager() {return null;}
            @Override            public IPlugin getPluginHostApp() {return null;}
            @Override            public void trace(String info) {}
            @Override            public void error(String info) { }
            public boolean onEvent(String destPluginId, String info) {return false;}
        });

        // root must be set before anything can reach addView or removeView, since both dereference
        // it.
        root = findViewById(R.id.root);

        // The rectangle is kept in a field so getPosition returns the same rectangle the web view
        // was given.
        pos = new Rect(0,0,1920, 1080);


        // The activity is passed twice, once as the Android context and once as the IViewContainer
        // that receives the web view's views.
        AndroidWebView vaw = new AndroidWebView(this, this, "1");
        vaw.setPosition(pos);
        vaw.setNavigatorEnabled(true);
        vaw.loadWebUrl("https://www.baidu.com");


    }

    @Override
    public boolean addView(View view, Rect position, int zIndex) {
        // The -1 values are the width and height arguments, which equal
        // ViewGroup.LayoutParams.MATCH_PARENT, so the position and zIndex arguments go unused.
        root.addView(view, -1, -1);
        return false;
    }

    public Rect getPosition() {
        return pos;
    }

    @Override
    public boolean removeView(View view) {
        root.removeView(view);
        return false;
    }

    @Override
    public boolean resize(View view, Rect position) {
        // The view keeps its current layout; nothing is resized.
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
