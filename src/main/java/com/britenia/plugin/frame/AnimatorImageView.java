/*
 * An ImageView whose stopAnimation hook, called by DisplayFrameInfo.dismiss, does nothing here.
 */
package com.britenia.plugin.frame;

import android.content.Context;
import android.widget.ImageView;

public class AnimatorImageView extends ImageView {
    public AnimatorImageView(Context context) {
        super(context);
    }

    public void stopAnimation() {
    }
}
