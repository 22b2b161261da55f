/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.britenia.plugin.player.views;

public abstract class PlayerBackView$$ExternalSyntheticApiModelOutline0 {}
