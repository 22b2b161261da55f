/*
 * Matches only the exact parameter type: it returns a one-element list holding the original
 * message instance itself, not a copy.
 */
package com.library.starcor.xul.message.matchpolicy;

import com.library.starcor.xul.message.XulMessage;

import java.util.LinkedList;
import java.util.List;

public class XulStrictMatchPolicy implements XulMatchPolicy {
	@Override
	public List<XulMessage> findMatchMessageTypes(XulMessage msgReceipt) {
		List<XulMessage> typeKeys = new LinkedList<XulMessage>();
		typeKeys.add(msgReceipt);
		return typeKeys;
	}
}
