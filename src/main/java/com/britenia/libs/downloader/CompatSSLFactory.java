/*
 * ensureHttps swaps an HTTPS connection's socket factory for this wrapper on devices below Android
 * 5.0 and keeps the old factory as the delegate. Every createSocket variant builds its socket
 * through the delegate, then passes it through enableProtocols, which adds TLS 1.1 and 1.2 to the
 * socket's enabled protocols where the socket supports them. Cipher suites come from the delegate
 * unchanged. ensureHttps has to run before the connection connects, because the factory is used
 * when the socket is made.
 */
package com.britenia.libs.downloader;

import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Android 4.1 to 4.4 support TLS 1.1 and 1.2 but leave them switched off, so a server that refuses
 * TLS 1.0 fails the handshake. This factory wraps the connection's own one and switches on every
 * TLS 1.1/1.2 the platform supports on each socket it makes; certificates are checked as before.
 */
public class CompatSSLFactory extends SSLSocketFactory {
    private static final String[] COMPAT_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory delegate;

    private CompatSSLFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Plain http connections are left alone, and so is every connection from Android 5.0 on,
     * where TLS 1.1 and 1.2 are on already.
     */
    public static void ensureHttps(HttpURLConnection conn) {
        if (!(conn instanceof HttpsURLConnection)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return;
        HttpsURLConnection https = (HttpsURLConnection) conn;
        SSLSocketFactory current = https.getSSLSocketFactory();
        // Already wrapped, as when ensureHttps runs twice on one connection; wrapping again would
        // only nest a second copy.
        if (current instanceof CompatSSLFactory) return;
        https.setSSLSocketFactory(new CompatSSLFactory(current));
    }

    /**
     * E.g. enabled {TLSv1} and supported {SSLv3, TLSv1, TLSv1.1, TLSv1.2} give {TLSv1, TLSv1.1,
     * TLSv1.2}; protocols that are already on stay on, in their order.
     */
    private static Socket enableProtocols(Socket socket) {
        if (!(socket instanceof SSLSocket)) return socket;
        SSLSocket sslSocket = (SSLSocket) socket;
        List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and add on
        // it would throw.
        List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
        for (String protocol : COMPAT_PROTOCOLS) {
            // Unsupported names are skipped because setEnabledProtocols rejects them with an
            // exception; the second check keeps a name from being listed twice.
            if (supported.contains(protocol) && !enabled.contains(protocol)) {
                enabled.add(protocol);
            }
        }
        sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        return sslSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The layered form wraps the already open socket s, and its protocols are widened the same
        // way.
        return enableProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }
}
