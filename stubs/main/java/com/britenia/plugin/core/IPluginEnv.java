// Stand-in for the plugin host's API: the host program that loads this plugin is not available here.
package com.britenia.plugin.core;

import android.content.Context;
import android.content.res.Resources;

public interface IPluginEnv {
    Context getHostContext();

    IPlugin getPluginHostApp();

    IManager getPluginManager();

    Resources getPluginResource(String pluginId);

    void trace(String info);

    void error(String info);

    long appVersionCode();

    String appVersionName();
}
