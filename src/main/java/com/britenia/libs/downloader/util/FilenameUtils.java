/*
 * Pulls the last path element out of a URL or file path. It ignores any query string and accepts
 * either slash or backslash as the separator.
 */
package com.britenia.libs.downloader.util;

import android.text.TextUtils;

public class FilenameUtils {

  private static final char UNIX_SEPARATOR = '/';
  private static final char WINDOWS_SEPARATOR = '\\';

  public static final char QUERY_SEPARATOR = '?';

  public static final char EXTENSION_SEPARATOR = '.';

  public static final String getFilename(String url) {
    if (TextUtils.isEmpty(url)) return null;

    int start = indexOfLastSeparator(url);
    int end = indexOfQuery(url);
    if (end == -1) end = url.length();
    // a separator inside the query string must not be taken as the path's last one
    if (start > end) start = indexOfLastSeparator(url.substring(0, end));

    // With no separator, start is -1, so the name begins at index 0. For example, "a/b.ts?u=c/d"
    // goes through the re-search and yields "b.ts".
    return url.substring(start+1, end);
  }

  public static int indexOfQuery(String filename) {
    if (filename == null) {
      return -1;
    } else {
      return filename.indexOf(QUERY_SEPARATOR);
    }
  }

  public static int indexOfLastSeparator(String filename) {
    if (filename == null) {
      return -1;
    } else {
      int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
      int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
      // Takes the later of the two separator kinds. The result is -1 only when neither appears.
      return Math.max(lastUnixPos, lastWindowsPos);
    }
  }


}
