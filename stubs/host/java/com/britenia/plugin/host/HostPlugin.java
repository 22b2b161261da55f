// Stand-in for a plugin of the host program (not available here): answers invoke and prints what it gets.
package com.britenia.plugin.host;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;

public class HostPlugin implements IPlugin {
    private final String id;
    private final Host host;

    public HostPlugin(Host host, String id) {
        this.host = host;
        this.id = id;
    }

    public String id() { return id; }

    public String name() { return id; }

    public int type() { return 0; }

    public String version() { return "1"; }

    public void onPluginClassLoad(String id, IPluginEnv env) { }

    public void onPluginDestroy() { }

    public String addRef(IPluginCallback callback) { return ""; }

    public void releaseRef(String refId) { }

    public String runInstance(String serverConfig, String clientConfig, IPluginCallback callback, String refId) { return null; }

    public void destroyInstance(String instanceId) { }

    public String invoke(String refId, String instanceId, String args) {
        host.print("plugin " + id + " " + args);
        return "SUCCESS";
    }
}
