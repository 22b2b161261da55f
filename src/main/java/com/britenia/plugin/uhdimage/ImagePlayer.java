/*
 * Minimal contract for an image player: start, close, id and callback.
 */
package com.britenia.plugin.uhdimage;

import com.britenia.plugin.core.IPluginCallback;

public interface ImagePlayer {

    public void start();
    public void close();
    public String getPlayerId();
    public void setCallback(IPluginCallback callback);

}
