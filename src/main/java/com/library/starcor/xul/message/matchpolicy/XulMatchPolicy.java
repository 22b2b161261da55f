/*
 * Strategy returning the message keys one incoming message should match.
 */
package com.library.starcor.xul.message.matchpolicy;

import com.library.starcor.xul.message.XulMessage;

import java.util.List;

public interface XulMatchPolicy {
	List<XulMessage> findMatchMessageTypes(XulMessage msgReceipt);
}
