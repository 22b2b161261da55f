/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.britenia.sunday.plugin.base;

public abstract class AppInfo$$ExternalSyntheticApiModelOutline0 {
}
