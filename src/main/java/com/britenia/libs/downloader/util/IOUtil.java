/*
 * Stream helpers. close shuts any number of resources, skipping nulls and swallowing their errors.
 * toString reads a whole stream into text and closes it afterwards.
 */
package com.britenia.libs.downloader.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.nio.charset.Charset;

public class IOUtil {

  public static void close(Closeable... closeables) {
    if (closeables == null || closeables.length == 0) return;

    // Each close is wrapped on its own, so one failure does not stop the rest from closing.
    for (Closeable closeable : closeables) {
      try {
        if (closeable == null) continue;
        closeable.close();
      } catch (Exception ignored){}
    }

  }

  public static String toString(InputStream input) {
    if (input == null) return null;
    ByteArrayOutputStream out = null;
    try {
      int len;
      byte[] buffer = new byte[1024 * 64];
      out = new ByteArrayOutputStream();
      while (-1 != (len = input.read(buffer))) {
        out.write(buffer, 0, len);
      }
      out.flush();
      return out.toString(Charset.defaultCharset().name());
    } catch (Exception e){
      // Any read or decode failure yields null rather than partial text.
      return null;
    } finally {
      // The caller's input stream is closed here as well, so it cannot be reused after this call.
      close(out, input);
    }
  }

}
