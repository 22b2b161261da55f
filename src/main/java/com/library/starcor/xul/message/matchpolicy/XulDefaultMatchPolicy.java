/*
 * Expands one message into copies keyed by every type its parameter class can be matched as. It
 * walks the superclass chain and recursively adds each interface not already listed. For B extends
 * A implements I, the order is B, I, A, then A's interfaces, then Object. A null parameter class
 * yields an empty list.
 */
package com.library.starcor.xul.message.matchpolicy;

import com.library.starcor.xul.message.XulMessage;

import java.util.LinkedList;
import java.util.List;

public class XulDefaultMatchPolicy implements XulMatchPolicy {
	@Override
	public List<XulMessage> findMatchMessageTypes(XulMessage msgReceipt) {
		Class msgClz = msgReceipt.getParamClass();
		List<XulMessage> typeKeys = new LinkedList<XulMessage>();
		while (msgClz != null) {
			XulMessage msg = new XulMessage(msgReceipt);
			msg.setParamClass(msgClz);
			typeKeys.add(msg);
			addInterfaces(typeKeys, msg);
			msgClz = msgClz.getSuperclass();
		}
		return typeKeys;
	}

	private void addInterfaces(List<XulMessage> typeKeys, XulMessage msgReceipt) {
		Class[] interfaces = msgReceipt.getParamClass().getInterfaces();
		for (Class iface : interfaces) {
			if (!containsParamClass(typeKeys, iface)) {
				XulMessage msg = new XulMessage(msgReceipt);
				msg.setParamClass(iface);
				typeKeys.add(msg);
				addInterfaces(typeKeys, msg);
			}
		}
	}

	/**
	 * Compares by identity, which is enough because Class objects are unique per class loader.
	 */
	private boolean containsParamClass(List<XulMessage> typeKeys, Class clz) {
		for (XulMessage key : typeKeys) {
			if (key.getParamClass() == clz) {
				return true;
			}
		}
		return false;
	}
}
