/*
 * Requests a single URL as a Runnable and discards the body, so the request is made ahead of use
 * and nothing is kept. run sets HTTPS trust from HttpUtils, applies timeouts, logs the URL and
 * status code, then closes the stream unread.
 */
package com.britenia.plugin.utils;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

class PreloadTask implements Runnable {
    final String preloadUrl;

    PreloadTask(String preloadUrl) {
        this.preloadUrl = preloadUrl;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(preloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(
                        HttpUtils.getSSLSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier(
                        HttpUtils.hostnameVerifier);
            }
            // Connecting waits up to 5000 ms and each read up to 10000 ms before throwing a
            // timeout.
            conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(5L));
            conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(10L));
            int code = conn.getResponseCode();
            Log.i("VideoPreLoader", "GET -> " + preloadUrl);
            Log.i("VideoPreLoader", "RESP code <- " + code);
            // The stream is opened only to be closed. Any failure here or above, such as a
            // timeout, ends run silently in the catch.
            InputStream in = conn.getInputStream();
            in.close();
            conn.disconnect();
        } catch (Exception ignored) {
        }
    }
}
