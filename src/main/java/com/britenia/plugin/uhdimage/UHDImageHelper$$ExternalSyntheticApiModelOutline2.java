/*
 * Empty abstract class without fields or methods; it cannot be instantiated directly.
 */
package com.britenia.plugin.uhdimage;

public abstract class UHDImageHelper$$ExternalSyntheticApiModelOutline2 {}
