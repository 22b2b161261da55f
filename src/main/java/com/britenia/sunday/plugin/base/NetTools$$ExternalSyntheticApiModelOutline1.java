package com.britenia.sunday.plugin.base;

/**
 * Abstract class that declares no members.
 */
public abstract class NetTools$$ExternalSyntheticApiModelOutline1 {
}
