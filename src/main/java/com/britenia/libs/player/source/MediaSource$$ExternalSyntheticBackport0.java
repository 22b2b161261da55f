/*
 * Empty abstract class in the source package that declares no members.
 */
package com.britenia.libs.player.source;

public abstract class MediaSource$$ExternalSyntheticBackport0 {
}
