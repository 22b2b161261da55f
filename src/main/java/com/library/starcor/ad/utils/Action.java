/*
 * Single-argument callback with no return value.
 */
package com.library.starcor.ad.utils;

public interface Action<T> {
	void call(T v);
}
