/*
 * Abstract class declared with no fields or methods.
 */
package com.britenia.libs.player;

public abstract class RenderTextureView$$ExternalSyntheticApiModelOutline0 {
}
