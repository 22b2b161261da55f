/*
 * Plain holder filled through setters. Of its five fields, only length and acceptRanges can be
 * read back through getters, while toString prints all five.
 */
package com.britenia.libs.downloader;

/**
 * What the server said about a file before its download: length, whether byte ranges are
 * accepted, and the content type.
 */
public class DownloadInfo {
    private String path;
    /**
     * Stays 0 until setLength is called.
     */
    private long length;
    private String acceptRanges;
    private String contentType;
    private int breakPoint;

    public void setPath(String path) {
        this.path = path;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    public void setAcceptRanges(String acceptRanges) {
        this.acceptRanges = acceptRanges;
    }

    public String getAcceptRanges() {
        return acceptRanges;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setBreakPoint(int breakPoint) {
        this.breakPoint = breakPoint;
    }

    @Override
    public String toString() {
        // Strings print in single quotes, and a field never set prints as null, e.g. path='null'
        // when setPath was not called.
        return "DownloadInfo{" +
                "path='" + path + '\'' +
                ", length=" + length +
                ", acceptRanges='" + acceptRanges + '\'' +
                ", contentType='" + contentType + '\'' +
                ", breakPoint=" + breakPoint +
                '}';
    }
}
