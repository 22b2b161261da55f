/*
 * Contract for delivering a subscription's message; implementations choose the thread.
 */
package com.library.starcor.xul.message.handler;

import com.library.starcor.xul.message.XulSubscription;

public interface XulMessageHandler {
	void handleMessage(XulSubscription subscription);
}
