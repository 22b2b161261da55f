/*
 * Converts an amount of a data unit to bytes; 2 mebibytes gives 2097152.
 */
package com.britenia.sunday.plugin.base;

public enum DataUnit {
    MEBIBYTES(1024L * 1024L);

    private final long bytes;

    DataUnit(long bytes) {
        this.bytes = bytes;
    }

    public long toBytes(long amount) {
        return amount * bytes;
    }
}
