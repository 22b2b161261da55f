/*
 * Base class for the acceptor and the connector. It holds one IoHandler, forwards session events
 * to it, and drops them when no handler is set.
 */
package com.britenia.common.tcp;

abstract class IoService {
    private IoHandler mHandler;

    public IoService() {
    }

    public void setHandler(IoHandler handler) {
        mHandler = handler;
    }

    public void fireMessageReceived(IoSession session, String message) {
        // Each fire method copies the field into a local first, so a concurrent setHandler cannot
        // null it between the check and the call.
        IoHandler mHandler = this.mHandler;
        if (mHandler == null) {
            return;
        }
        mHandler.messageReceived(session, message);
    }

    public void fireSessionCreated(IoSession session) {
        IoHandler mHandler = this.mHandler;
        if (mHandler == null) {
            return;
        }
        mHandler.sessionCreated(session);
    }

    public void fireSessionClosed(IoSession session) {
        IoHandler mHandler = this.mHandler;
        if (mHandler == null) {
            return;
        }
        mHandler.sessionClosed(session);
    }

    public void fireMessageSent(IoSession session, String message) {
        IoHandler mHandler = this.mHandler;
        if (mHandler == null) {
            return;
        }
        mHandler.messageSent(session, message);
    }
}
