package com.library.starcor.xul.message;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One subscriber method matched to one message. The subscriber is held weakly; once it is
 * collected the subscription is invalid and nothing is delivered.
 */
public class XulSubscription {
    /**
     * Held weakly, so a subscription does not keep its subscriber alive.
     */
    private final WeakReference<Object> subscriberRef;
    private final Method method;
    private final XulMessage xulMessage;

    public XulSubscription(Object subscriber, Method method, XulMessage xulMessage) {
        this.subscriberRef = new WeakReference<>(subscriber);
        this.method = method;
        this.xulMessage = xulMessage;
        // This lets invoke call subscriber methods that are not public.
        method.setAccessible(true);
    }

    public XulMessage getXulMessage() {
        return xulMessage;
    }

    public boolean isInvalid() {
        return subscriberRef.get() == null;
    }

    /**
     * Calls the subscriber method with the message's data; an exception it throws is passed on.
     */
    public void handleMessage() {
        // The reference is read once, so it cannot be cleared between the check and the call.
        Object subscriber = subscriberRef.get();
        if (subscriber == null) {
            return;
        }
        try {
            // The method must take one parameter that accepts the data; otherwise invoke throws
            // IllegalArgumentException, which passes out.
            method.invoke(subscriber, xulMessage.getData());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Runtime exceptions from the subscriber come out unwrapped; checked exceptions and
            // errors are wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
