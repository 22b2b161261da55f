// Stand-in for the plugin host's API: the host program that loads this plugin is not available here.
package com.britenia.plugin.core;

public interface IPluginCallback {
    void call(String instanceId, String data);
}
