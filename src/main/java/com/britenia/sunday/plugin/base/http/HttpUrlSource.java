/*
 * Wraps one HttpURLConnection request to a fixed URL and method, with a default User-Agent,
 * optional extra headers and an optional body, following 301, 302 and 303 redirects. open()
 * connects through openConnection and buffers either the success stream or the error stream,
 * depending on the status. It then records the content length in the shared SourceInfo, and read
 * or getInputStream consume that stream until close() releases both. length() can instead issue a
 * separate request only to learn the length. Headers, body and timeouts are read at each connect,
 * so they must be set before open() or length().
 */
package com.britenia.sunday.plugin.base.http;

import android.os.Build;
import android.text.TextUtils;

import com.britenia.libs.downloader.CompatSSLFactory;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Numbers;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpUrlSource implements Closeable {


    /**
     * openConnection follows at most this many redirects in a row before throwing.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects: 120 seconds for reads and
     * 10 seconds to connect.
     */
    private static final int READ_TIMEOUT = 120000;
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * 65536 bytes, the buffer size open() gives the BufferedInputStream.
     */
    static final int DEFAULT_BUFFER_SIZE = 1024 * 64;

    /**
     * Table for isValidRequestMethod; a match must have exactly the same case.
     */
    private static final String[] methods = new String[]{"GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE"};

    private HttpURLConnection connection;

    private InputStream inputStream;

    private long readTimeout = READ_TIMEOUT;
    private long connectTimeout = CONNECT_TIMEOUT;
    /**
     * Values are turned into strings with String.valueOf each time a connection is built. Putting
     * a key again, including User-Agent, replaces the earlier value.
     */
    private Map<String, Object> headers = new HashMap<>();
    private final SourceInfo sourceInfo;
    /**
     * When set, the body is written to every connection openConnection builds, including each
     * redirect hop and the length probe in fetchContentInfo.
     */
    private byte[] body;

    public HttpUrlSource(String url, String method) {
        this.sourceInfo = new SourceInfo(url, method);

        // Built from the device's Android release and model; setHeader("User-Agent", ...) replaces
        // it.
        String useragent = String.format("Mozilla/5.0 (Linux; Android %s; %s) QsyHttp/1.0.0",
                Build.VERSION.RELEASE, Build.MODEL);
        headers.put("User-Agent", useragent);
    }

    public HttpUrlSource(String url) {
        this(url, "GET");
    }

    /**
     * The values are cast to int when a connection is made, and only positive ones are applied, so
     * zero keeps the connection's own defaults.
     */
    public void setTimeout(long connectTimeout, long readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }


    public String getUrl() {
        return sourceInfo.url;
    }

    /**
     * Integer.MIN_VALUE means no length is known yet, so a probe request runs. Its result, or -1
     * when it fails, is stored, and later calls return it without probing again.
     */
    public synchronized long length() {
        if (sourceInfo.length == Integer.MIN_VALUE) {
            fetchContentInfo();
        }
        return sourceInfo.length;
    }

    public void setHeader(String key, Object value) {
        headers.put(key, value);
    }

    public void open() throws IOException {
        // The timeouts given to setTimeout (or the defaults) are used for this connection.
        connection = openConnection((int) connectTimeout, (int) readTimeout);
        int responseCode = connection.getResponseCode();
        // Any 2xx status reads the body stream; other statuses read the error stream, so callers
        // get the server's error body (for example for a 404).
        if (responseCode >= 200 && responseCode < 300) {
            inputStream = new BufferedInputStream(connection.getInputStream(), DEFAULT_BUFFER_SIZE);
        } else {
            inputStream = new BufferedInputStream(connection.getErrorStream(), DEFAULT_BUFFER_SIZE);
        }
        // Only a 200 response replaces the stored length; see readSourceAvailableBytes.
        long length = readSourceAvailableBytes(connection, connection.getResponseCode());
        sourceInfo.setLength(length);
    }

    /**
     * Returns -1 both before open() and when the status can't be read.
     */
    public int getResponseCode() {
        if (connection != null) {
            try {
                return connection.getResponseCode();
            } catch (IOException e) {
                return -1;
            }
        }
        return -1;
    }

    public Map<String, List<String>> getResponseHeaders() {
        if (connection != null) {
            return connection.getHeaderFields();
        }
        return null;
    }

    public String getResponseMessage() {
        if (connection != null) {
            try {
                return connection.getResponseMessage();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void close() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {

            }
            connection = null;
        }
        IOUtil.close(inputStream);
        inputStream = null;
    }

    public InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            throw new IOException("Error reading data from " + sourceInfo.url + ": connection is absent!");
        }
        return inputStream;
    }

    /**
     * Fills at most buffer.length bytes and returns the count, or -1 at end of stream as
     * InputStream defines.
     */
    public int read(byte[] buffer) throws IOException {
        if (inputStream == null) {
            throw new IOException("Error reading data from " + sourceInfo.url + ": connection is absent!");
        }
        try {
            return inputStream.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Example: a 200 with Content-Length 1000 gives 1000, while a 206 keeps the previously stored
     * length (Integer.MIN_VALUE if none was fetched).
     */
    private long readSourceAvailableBytes(HttpURLConnection connection, int responseCode) {
        long length = getContentLength(connection);
        return responseCode == HttpURLConnection.HTTP_OK ? length : sourceInfo.length;
    }

    /**
     * Uses its own connection, with the configured method, headers and body, only to read headers.
     * It is always disconnected, and -1 is stored on IOException.
     */
    private void fetchContentInfo() {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openConnection((int) connectTimeout, (int) readTimeout);
            long length = getContentLength(urlConnection);
            sourceInfo.setLength(length);
        } catch (IOException e) {
            sourceInfo.setLength(-1);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Both headers go through Numbers.parseLong with -1 as the fallback value.
     */
    private long getContentLength(HttpURLConnection connection) {

        long result;

        //基于Content-Length获取字节数
        String contentLengthValue = connection.getHeaderField("Content-Length");
        if (contentLengthValue == null || contentLengthValue.length() == 0) {
            //若Content-Length没有，尝试从Content-Range获取文件总字节数
            contentLengthValue = connection.getHeaderField("Content-Range");
            result = Numbers.parseLong(contentLengthValue, -1L);
        } else {
            result = Numbers.parseLong(contentLengthValue, -1L);
        }

        return result;
    }

    /**
     * Each hop builds a fresh connection and reapplies method, timeouts, headers and body.
     * Statuses other than 301, 302 and 303, including 307 and 308, end the loop, and that
     * connection is returned still open.
     */
    private HttpURLConnection openConnection(int connectTimeout, int readTimeout) throws IOException {

        HttpURLConnection connection;
        boolean redirected;
        int redirectCount = 0;
        // Starts from the original URL; on redirects it is replaced by each resolved Location.
        String url = getUrl();
        do {
            connection = (HttpURLConnection) new URL(url).openConnection();

            CompatSSLFactory.ensureHttps(connection);

            String method = sourceInfo.getMethod();
            connection.setRequestMethod(method);

            if (connectTimeout > 0) {
                connection.setConnectTimeout(connectTimeout);
            }
            if (readTimeout > 0) {
                connection.setReadTimeout(readTimeout);
            }

            if (!headers.isEmpty()) {
                Set<String> set = headers.keySet();
                for (String key : set) {
                    String value = String.valueOf(headers.get(key));
                    connection.setRequestProperty(key, value);
                }
            }

            // The body must be written before getResponseCode below, because HttpURLConnection
            // sends the request when the response is first read.
            if (body != null) {

                // 设置输出流开启
                connection.setDoOutput(true);

                OutputStream out = connection.getOutputStream();
                out.write(body);

                out.flush();
                IOUtil.close(out);
            }

            int code = connection.getResponseCode();
            redirected = code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER;
            if (redirected) {
                // The Location value is resolved against the current URL, so a relative location
                // is followed too.
                url = new URL(connection.getURL(), connection.getHeaderField("Location")).toString();
                redirectCount++;
                // A redirected hop is disconnected before the next one opens, so only the final
                // connection stays alive.
                connection.disconnect();
            }
            // Trace: after five redirects the count is 5 and the sixth connection is tried; if
            // that also redirects, the count becomes 6 and this throws.
            if (redirectCount > MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + redirectCount);
            }
        } while (redirected);
        return connection;
    }

    /**
     * False for null or empty input; comparison is case-sensitive, so "get" is rejected.
     */
    private static boolean isValidRequestMethod(String method) {
        if (TextUtils.isEmpty(method)) {
            return false;
        }
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].equals(method)) {
                return true;
            }
        }
        return false;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Unlike length(), never makes a request; it reports -1 while the length is still
     * undetermined.
     */
    public long getContentLength() {
        long length = sourceInfo.length;
        return length == Integer.MIN_VALUE ? -1 : length;
    }

    /**
     * Holds the URL and method fixed at construction and the mutable length that open(),
     * fetchContentInfo and length() share.
     */
    public class SourceInfo {
        public final String url;
        // Integer.MIN_VALUE marks a length that has not been determined yet
        public long length = Integer.MIN_VALUE;

        public final String method;

        public SourceInfo(String url, String method) {
            this.url = url;
            this.method = method;
        }

        public void setLength(long length) {
            this.length = length;
        }

        public long getLength() {
            return length;
        }

        public String getMethod() {
            return method;
        }


    }

}
