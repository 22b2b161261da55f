/*
 * Base class for session event callbacks; every method is an empty no-op, so subclasses override
 * only the events they need.
 */
package com.britenia.common.tcp;

public abstract class IoHandler {
    public void messageReceived(IoSession session, String message) {

    }

    public void sessionCreated(IoSession session) {

    }

    public void sessionClosed(IoSession session) {

    }

    public void messageSent(IoSession session, String message) {

    }
}
