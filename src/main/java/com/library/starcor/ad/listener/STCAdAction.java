/*
 * Empty class with no state; AdListener callbacks receive it as their ad argument.
 */
package com.library.starcor.ad.listener;

public class STCAdAction {
}
