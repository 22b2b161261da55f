package com.library.starcor.xul.message;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A message of the XUL message bus: the data it carries, the class it is matched under, how often
 * it is delivered (repeat), and the delay before the first and between later deliveries.
 */
public class XulMessage {
    /**
     * Ids are shared across the whole process and start at 1.
     */
    private static final AtomicInteger NEXT_MESSAGE_ID = new AtomicInteger();

    private Object data;
    private Class paramClass;
    /**
     * A new message is delivered once, with no delay and no interval.
     */
    private int repeat = 1;
    private long interval;
    private long delay;

    public XulMessage() {
    }

    /**
     * The copy shares the same data object rather than a copy of it.
     */
    public XulMessage(XulMessage other) {
        data = other.data;
        paramClass = other.paramClass;
        repeat = other.repeat;
        interval = other.interval;
        delay = other.delay;
    }

    public static int obtainMessageId() {
        return NEXT_MESSAGE_ID.incrementAndGet();
    }

    public Object getData() {
        return data;
    }

    public Class getParamClass() {
        return paramClass;
    }

    public void setParamClass(Class paramClass) {
        this.paramClass = paramClass;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public long getInterval() {
        return interval;
    }

    public long getDelay() {
        return delay;
    }
}
