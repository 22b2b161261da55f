/*
 * Callback receiving each sequenced data item produced by a wrapper.
 */
package com.library.starcor.xul.message.seqmessage;

public interface XulSeqMessageHandler {
	void handleSeqMessage(XulSeqMsgData seqMsgData);
}
