/*
 * An unchecked exception holding only a message, so callers need not declare it.
 */
package com.britenia.libs.downloader.exception;

public class PlaylistParseException extends RuntimeException {
    public PlaylistParseException(String detailMessage) {
        super(detailMessage);
    }
}
