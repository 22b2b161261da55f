/*
 * Declares an empty public final class with no fields or methods.
 */
package com.britenia.plugin.mp2;

public final class VideoSource$$ExternalSyntheticBackport0 {
}
