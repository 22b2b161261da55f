// Stand-in for the plugin host's API: the host program that loads this plugin is not available here.
package com.britenia.plugin.core;

public interface IManager {
    IPlugin findPluginById(String id);

    String invoke(String refId, String instanceId, String args);
}
