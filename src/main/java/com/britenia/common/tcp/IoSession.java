/*
 * Wraps one connected SocketChannel together with the IoProcessor that serves it and the IoService
 * whose handler receives its events. Callers use write, which queues a WriteRequest and asks the
 * processor to flush. The processor thread then uses the write queue, currentWrite and readPending
 * as the session's transfer state. close runs once: it fires sessionClosed, cancels the selection
 * key, closes the channel and drops its queue and references, after which write and reset do
 * nothing.
 */
package com.britenia.common.tcp;

import android.os.Build;

import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class IoSession implements Closeable {
    /**
     * Shared by every session, so ids start at 1 and no two sessions in the process get the same
     * one.
     */
    private static AtomicLong globalSessionIdGenerator = new AtomicLong(1L);

    private AtomicBoolean closed = new AtomicBoolean(false);
    private IoService service;
    private IoProcessor processor;
    private SocketChannel channel;
    private SocketAddress socketAddress;
    private SelectionKey selectionKey;
    private ConcurrentLinkedQueue<WriteRequest> writeQueue = new ConcurrentLinkedQueue<>();
    /**
     * The request that a partial write left unfinished; the processor resumes it before taking the
     * next one from writeQueue.
     */
    private WriteRequest currentWrite = null;
    /**
     * Bytes read after the last '\n', kept until the rest of that message arrives.
     */
    private final ByteArrayOutputStream readPending = new ByteArrayOutputStream();
    private long id = globalSessionIdGenerator.getAndIncrement();
    private final long creationTime;

    public IoSession(IoService service, IoProcessor processor, SocketChannel channel) {
        this.service = service;
        this.processor = processor;
        this.channel = channel;
        this.creationTime = System.currentTimeMillis();
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public void fireSessionCreated() {
        service.fireSessionCreated(this);
    }

    public void fireSessionClosed() {
        service.fireSessionClosed(this);
    }

    public void fireMessageReceived(String message) {
        service.fireMessageReceived(this, message);
    }

    public void fireMessageSent(WriteRequest writeRequest) {
        service.fireMessageSent(this, writeRequest.message());
    }

    public void setSelectionKey(SelectionKey selectionKey) {
        this.selectionKey = selectionKey;
    }

    public SelectionKey getSelectionKey() {
        return selectionKey;
    }

    @Override
    public String toString() {
        // The field is read once into a local because close may set it to null from another
        // thread.
        IoProcessor currentProcessor = processor;
        return "IoSession{" +
                "id=" + this.id +
                ",processior=" + (currentProcessor == null ? "-" : String.valueOf(currentProcessor.getId())) +
                ",remoteAddress=" + getRemoteInfo() +
                '}';
    }

    public ConcurrentLinkedQueue<WriteRequest> getWriteQueue() {
        return writeQueue;
    }

    public ByteArrayOutputStream getReadPending() {
        return readPending;
    }

    public WriteRequest getCurrentWrite() {
        return currentWrite;
    }

    public void setCurrentWrite(WriteRequest writeRequest) {
        currentWrite = writeRequest;
    }

    @Override
    public void close() {
        if (closed.getAndSet(true)) {
            return;
        }
        Log.i("IoSession", "close " + this);

        // Fires before service is set to null below, because fireSessionClosed goes through
        // service.
        fireSessionClosed();
        if (this.selectionKey != null) {
            this.selectionKey.cancel();
        }
        IOUtil.close(channel);
        currentWrite = null;
        processor = null;
        service = null;
        writeQueue.clear();
    }

    public void write(Object message) {
        // String.valueOf turns a null message into the text "null".
        write(String.valueOf(message));
    }

    public void write(String message) {
        if (closed.get()) {
            return;
        }
        WriteRequest request = new WriteRequest(message);
        writeQueue.offer(request);
        processor.flush(this);
    }

    public long getId() {
        return id;
    }

    /**
     * Discards unsent data, including the rest of a partly written message, then fires
     * sessionCreated again. Bytes already read but not yet ended by '\n' stay in readPending.
     */
    public void reset() {
        if (closed.get()) {
            return;
        }
        currentWrite = null;
        writeQueue.clear();
        fireSessionCreated();
    }

    /**
     * From API level N the channel reports the peer itself. Below that, only an address given
     * through setSocketAddress is shown, as the connector sets it, so accepted sessions show "-".
     * A failed lookup also gives "-".
     */
    public String getRemoteInfo() {
        if (channel == null) {
            return "-";
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SocketAddress remoteAddress = channel.getRemoteAddress();
                return remoteAddress.toString();
            }
            if (socketAddress != null) {
                return socketAddress.toString();
            }
        } catch (IOException ignore) {

        }
        return "-";
    }

    /**
     * Below API level N there is no fallback, so the result is always "-".
     */
    public String getLocalInfo() {
        if (channel == null) {
            return "-";
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SocketAddress localAddress = channel.getLocalAddress();
                return localAddress.toString();
            }
        } catch (IOException ignore) {

        }
        return "-";
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setSocketAddress(SocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }
}
