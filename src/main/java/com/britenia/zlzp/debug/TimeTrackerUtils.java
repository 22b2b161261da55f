/*
 * Measures wall-clock spans by label: time stores the start, and timeEnd prints the elapsed
 * milliseconds and forgets the label.
 */
package com.britenia.zlzp.debug;

import java.util.concurrent.ConcurrentHashMap;

public class TimeTrackerUtils {

    private static final ConcurrentHashMap<String, Long> tags = new ConcurrentHashMap<>();

    public static void time(String label) {
        tags.put(label, System.currentTimeMillis());
    }

    public static void timeEnd(String label) {
        long now = System.currentTimeMillis();
        if (tags.containsKey(label)) {
            // A span started at 1000 and ended at 1250 prints TimeTrackerUtils[x]:250ms. A
            // repeated timeEnd prints nothing, and calling time twice restarts the span.
            long duration = now - tags.remove(label);
            System.out.println("TimeTrackerUtils[" + label + "]:" + duration + "ms");
        }
    }


}
