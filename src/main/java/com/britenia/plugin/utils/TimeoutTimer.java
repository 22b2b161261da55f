package com.britenia.plugin.utils;

/**
 * Runnable that calls onTimeout with its item when run, unless cancel ran first. cancel also drops
 * the item reference, so a timer still queued does not keep the item alive.
 */
public abstract class TimeoutTimer<T> implements Runnable {

    protected T item;

    private boolean cancelled;

    public TimeoutTimer(T item) {
        this.item = item;
    }

    public void cancel() {
        cancelled = true;
        this.item = null;
    }

    @Override
    public void run() {
        if (cancelled || item == null) {
            return;
        }
        onTimeout(item);
    }

    /**
     * 超时回调
     * @param item 参数
     */
    public abstract void onTimeout(T item);
}
