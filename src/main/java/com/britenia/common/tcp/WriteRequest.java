package com.britenia.common.tcp;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * The bytes are encoded once, and the same buffer keeps its position across partial writes. Each
 * message goes out ending with '\n', which JSON text never holds raw, so the reader can split the
 * stream into messages.
 */
class WriteRequest {
    private String message;
    private ByteBuffer buffer;

    public WriteRequest(String message) {
        this.message = message;
        this.buffer = ByteBuffer.wrap((message + "\n").getBytes(Charset.forName("UTF-8")));
    }

    public ByteBuffer buffer() {
        return this.buffer;
    }

    public String message() {
        return this.message;
    }

    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }
}
