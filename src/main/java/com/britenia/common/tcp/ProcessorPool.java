/*
 * Hands out IoProcessors round-robin over at most three slots, creating each processor the first
 * time its slot is used.
 */
package com.britenia.common.tcp;

import com.britenia.sunday.plugin.base.IOUtil;

import java.io.Closeable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class ProcessorPool implements Closeable {
    private Map<Integer, IoProcessor> holders = new HashMap<>();
    private Object lock = new Object();
    private AtomicInteger indexRef = new AtomicInteger(0);
    private final int cores;

    public ProcessorPool() {
        // Example: eight cores give 3 slots, and two cores give 2.
        this.cores = Math.min(Runtime.getRuntime().availableProcessors(), 3);
    }

    public IoProcessor get() {
        // With 3 slots, successive calls use indexes 0, 1, 2, 0 and so on. The counter is atomic,
        // so the lock only guards the map.
        int index = indexRef.getAndIncrement() % this.cores;
        synchronized (lock) {
            IoProcessor processor = holders.get(index);
            if (processor != null) {
                return processor;
            }
            processor = new IoProcessor(index);
            holders.put(index, processor);
            return processor;
        }
    }

    @Override
    public void close() {
        // This locks on lock, as get does, so close and get exclude each
        // other.
        synchronized (lock) {
            Collection<IoProcessor> processors = holders.values();
            for (IoProcessor processor : processors) {
                IOUtil.close(processor);
            }
            // Once the map is cleared, a later get creates fresh processors.
            holders.clear();
        }
    }
}
