// Stand-in for the plugin host's API: the host program that loads this plugin is not available here.
package com.britenia.plugin.core;

import android.graphics.Rect;
import android.view.View;

public interface IViewContainer {
    boolean addView(View view, Rect position, int zIndex);

    boolean removeView(View view);

    boolean resize(View view, Rect position);
}
