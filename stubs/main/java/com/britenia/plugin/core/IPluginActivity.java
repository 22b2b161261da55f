// Stand-in for the plugin host's API: the host program that loads this plugin is not available here.
package com.britenia.plugin.core;

import android.app.Activity;

public interface IPluginActivity {
    void attach(Activity activity);
}
