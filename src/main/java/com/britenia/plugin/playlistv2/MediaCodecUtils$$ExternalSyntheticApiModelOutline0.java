/*
 * Declares an empty abstract class with no members, state or behavior.
 */
package com.britenia.plugin.playlistv2;

public abstract class MediaCodecUtils$$ExternalSyntheticApiModelOutline0 {
}
