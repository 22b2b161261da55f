package com.britenia.plugin.wall;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Root view of a wall player in the host container; the renders and the status texts are its
 * children.
 */
public class SyncPlayContainer extends FrameLayout {

    /**
     * Only the Context constructor exists, so this view cannot be inflated from XML.
     */
    public SyncPlayContainer(Context context) {
        super(context);
    }
}
