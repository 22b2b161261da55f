/*
 * Wraps a Context so that getResources returns an AutoSizeResource, built on first call from the
 * base resources, the design size and the vertical flag, and returns that same cached object on
 * every later call.
 */
package com.britenia.sunday.plugin.base.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public class AutoSizeContext extends ContextWrapper {

    private final int designSize;
    private final boolean vertical;

    private AutoSizeResource autoSizeResource;

    public AutoSizeContext(final Context base, final int designSize, final boolean vertical) {
        super(base);
        this.designSize = designSize;
        this.vertical = vertical;
    }

    @Override
    public Resources getResources() {
        // Built lazily rather than in the constructor; super.getResources() supplies the base
        // assets, metrics and configuration.
        if (autoSizeResource == null) {
            autoSizeResource = new AutoSizeResource(
                    this,
                    super.getResources(),
                    designSize,
                    vertical);
        }
        return autoSizeResource;
    }

}
