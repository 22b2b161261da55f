/*
 * Runs a subscription's message handling directly on the calling thread and ignores null.
 */
package com.library.starcor.xul.message.handler;

import com.library.starcor.xul.message.XulSubscription;

public class XulDefaultMessageHandler implements XulMessageHandler {
	@Override
	public void handleMessage(XulSubscription subscription) {
		if (subscription != null) {
			subscription.handleMessage();
		}
	}
}
