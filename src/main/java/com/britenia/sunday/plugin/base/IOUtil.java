package com.britenia.sunday.plugin.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * close and toString come from the downloader's IOUtil.
 */
public class IOUtil extends com.britenia.libs.downloader.util.IOUtil {
    /**
     * Copies to end of stream and flushes; closes neither stream.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        // 64 << 10 is 65536 bytes per read.
        byte[] buffer = new byte[64 << 10];
        int n;
        // read blocks until it has at least one byte or reaches end of stream, so the loop stops
        // only at -1.
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        output.flush();
    }
}
