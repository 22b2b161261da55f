/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.britenia.plugin.player.views;

public abstract /* synthetic */ class PlayerControlsView$$ExternalSyntheticApiModelOutline0 {
}
