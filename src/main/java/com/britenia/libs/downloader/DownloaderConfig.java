package com.britenia.libs.downloader;

/**
 * Connection settings shared by every download job and part task.
 */
public class DownloaderConfig {
    /**
     * Values are in milliseconds: 15 s to connect and 30 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    /**
     * This caps how many redirects one request follows.
     */
    private static final int MAX_REDIRECTS = 5;

    public static int getConnectTimeout() {
        return CONNECT_TIMEOUT;
    }

    public static int getReadTimeout() {
        return READ_TIMEOUT;
    }

    public static int getMaxRedirects() {
        return MAX_REDIRECTS;
    }

    /**
     * Info logging follows the library's build type.
     */
    public static boolean isDebugEnabled() {
        // This reads the DEBUG flag of this library module's BuildConfig.
        return BuildConfig.DEBUG;
    }
}
