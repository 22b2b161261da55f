/*
 * Delivers a subscription's message on the main looper after the message's delay, then repeats it
 * at the message's interval. It stores the remaining count back into the message. With repeat 3,
 * it handles the message, sets repeat to 2 and reposts, handles again and sets 1, then handles a
 * final time and stops. An invalidated subscription or a non-positive repeat ends the chain.
 */
package com.library.starcor.xul.message.handler;

import android.os.Handler;
import android.os.Looper;

import com.library.starcor.xul.message.XulMessage;
import com.library.starcor.xul.message.XulSubscription;

public class XulUiThreadMessageHandler implements XulMessageHandler {
	private XulDefaultMessageHandler _messageHandler = new XulDefaultMessageHandler();
	private Handler _uiHandler = new Handler(Looper.getMainLooper());

	@Override
	public void handleMessage(final XulSubscription subscription) {
		final XulMessage msgReceipt = subscription.getXulMessage();
		if (msgReceipt == null) {
			return;
		}
		_uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (subscription.isInvalid()) {
					return;
				}
				// The message is fetched again because the subscription may have changed during
				// the delay.
				XulMessage msgReceipt = subscription.getXulMessage();
				if (msgReceipt == null) {
					return;
				}
				int repeat = msgReceipt.getRepeat();
				if (repeat <= 0) {
					return;
				}
				_messageHandler.handleMessage(subscription);
				repeat--;
				if (repeat > 0) {
					msgReceipt.setRepeat(repeat);
					_uiHandler.postDelayed(this, msgReceipt.getInterval());
				}
			}
		}, msgReceipt.getDelay());
	}
}
