/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.britenia.plugin.uhdimage;

public abstract class UHDVideoFramePlayer$$ExternalSyntheticApiModelOutline0 {
}
