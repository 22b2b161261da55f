/*
 * Returns a new, mutable ArrayList on every call, so callers may add to it.
 */
package com.britenia.libs.downloader.util;

import java.util.ArrayList;
import java.util.List;

public class Lists {

  public static <T> List<T> emptyList() {
    return new ArrayList<>();
  }

}
