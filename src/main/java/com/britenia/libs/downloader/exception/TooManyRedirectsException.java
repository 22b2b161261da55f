/*
 * As an IOException subtype, any catch block for IOException also catches it.
 */
package com.britenia.libs.downloader.exception;

import java.io.IOException;

/**
 * 发生重定向次数过多时，当前方法返回该异常。
 */
public class TooManyRedirectsException extends IOException {
  public TooManyRedirectsException(String message) {
    super(message);
  }
}
