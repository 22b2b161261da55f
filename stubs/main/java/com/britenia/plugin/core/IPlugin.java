// Stand-in for the plugin host's API: the host program that loads this plugin is not available here.
package com.britenia.plugin.core;

public interface IPlugin {
    String id();

    String name();

    int type();

    String version();

    void onPluginClassLoad(String id, IPluginEnv env);

    void onPluginDestroy();

    String addRef(IPluginCallback callback);

    void releaseRef(String refId);

    String runInstance(String serverConfig, String clientConfig, IPluginCallback callback, String refId);

    void destroyInstance(String instanceId);

    String invoke(String refId, String instanceId, String args);
}
