/*
 * Scaling modes that a render applies relative to its parent view.
 */
package com.britenia.libs.player.render;

import java.io.Serializable;

public enum AspectRatio implements Serializable {
    AR_MATCH_PARENT,
    AR_FIT_PARENT
}
