/*
 * Opens one client TCP connection and serves it with a single IoProcessor of id 0. connect starts
 * a Connector on a single-thread executor, which retries a blocking connect once a second. On
 * success it hands the new session to the processor and stops. After more than 120 failures it
 * closes the connector and calls onConnectError.
 */
package com.britenia.common.tcp;

import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class NioSocketConnector extends IoService implements Closeable {
    private AtomicReference<Connector> connectorRef = new AtomicReference<>();
    private ExecutorService executor;
    private IoProcessor processor;
    private AtomicBoolean closed;

    /**
     * Counts failed attempts over the connector's lifetime; nothing resets it.
     */
    private AtomicInteger retryCount;

    public NioSocketConnector() {
        this.executor = Executors.newSingleThreadExecutor();
        this.closed = new AtomicBoolean(false);
        this.retryCount = new AtomicInteger(0);
        this.processor = new IoProcessor(0);
    }

    public void connect(SocketAddress socketAddress) {
        connectImpl(socketAddress);
    }

    private void connectImpl(SocketAddress socketAddress) {
        // While a Connector is set, further connect calls are ignored; close clears it.
        if (connectorRef.get() != null) {
            return;
        }
        Connector connector = new Connector(socketAddress);
        connectorRef.set(connector);
        this.executor.submit(connector);
    }

    /**
     * Hook called on the connector thread after the retries run out, once close has already run.
     */
    public void onConnectError() {

    }

    @Override
    public void close() {
        if (closed.getAndSet(true)) {
            return;
        }

        IOUtil.close(this.processor);

        executor.shutdownNow();
        connectorRef.set(null);
    }

    public class Connector implements Runnable {

        private final SocketAddress socketAddress;

        public Connector(SocketAddress socketAddress) {
            this.socketAddress = socketAddress;
        }

        public void run() {
            while (true) {
                try {
                    SocketChannel socketChannel = SocketChannel.open();
                    // A freshly opened channel is blocking, so connect either completes and
                    // returns true or throws. The processor makes it non-blocking when it
                    // registers it.
                    if (socketChannel.connect(this.socketAddress)) {
                        IoSession session = new IoSession(NioSocketConnector.this, NioSocketConnector.this.processor, socketChannel);
                        // Stored so that getRemoteInfo has an address on API levels below N.
                        session.setSocketAddress(socketAddress);
                        NioSocketConnector.this.processor.add(session);
                        break;
                    }
                } catch (IOException e) {
                    Log.e("NioSocketConnector", String.format("connect tcp server [%s] error", this.socketAddress.toString()), e);
                    retryCount.incrementAndGet();
                    // Example: the 121st failure makes the count exceed 120, so with one-second
                    // waits the retrying lasts about two minutes plus connect time.
                    if (retryCount.get() > 120) {
                        // 120 次重试后退出重连
                        close();
                        onConnectError();
                        break;
                    }
                }
                try {
                    Log.w("NioSocketConnector", "waiting for reconnected");
                    // An interrupt cuts the sleep short and ends the retry loop.
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException ignore) {
                    // The interrupt flag is restored for the executor; close's shutdownNow
                    // interrupts the thread this way.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

}
