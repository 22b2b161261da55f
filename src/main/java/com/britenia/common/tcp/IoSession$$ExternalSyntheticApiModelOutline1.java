/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.britenia.common.tcp;

public abstract /* synthetic */ class IoSession$$ExternalSyntheticApiModelOutline1 {
}
