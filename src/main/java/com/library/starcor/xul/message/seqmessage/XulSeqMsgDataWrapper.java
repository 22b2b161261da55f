/*
 * Tags payloads as parts of one sequence: every wrap shares the message id obtained at
 * construction and takes the next sequence number from 0. The atomic counter keeps numbers unique
 * when threads wrap concurrently.
 */
package com.library.starcor.xul.message.seqmessage;

import com.library.starcor.xul.message.XulMessage;

import java.util.concurrent.atomic.AtomicInteger;

public class XulSeqMsgDataWrapper {
	private final AtomicInteger _seqId = new AtomicInteger();
	private final int _msgId;

	public XulSeqMsgDataWrapper() {
		_seqId.set(0);
		_msgId = XulMessage.obtainMessageId();
	}

	public XulSeqMsgData wrap() {
		// With no payload, a fresh Object is used, so the item carries only its ids.
		return wrap(new Object());
	}

	public XulSeqMsgData wrap(Object paramData) {
		return new XulSeqMsgData(_msgId, _seqId.getAndIncrement(), paramData);
	}
}
