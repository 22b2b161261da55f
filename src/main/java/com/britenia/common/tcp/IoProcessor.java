/*
 * Runs one selector on its own single thread and does all reads and writes for the sessions handed
 * to it. Other threads call add or flush, which only put the session on a concurrent queue and
 * wake the selector. Each round, the loop thread registers new sessions, handles ready keys, then
 * drains the flush queue, in that order. Received bytes are split on '\n' into messages for the
 * session's handler. Outgoing WriteRequests are taken from the session's queue, and a partial
 * write resumes once the channel is writable again. The read-write lock keeps wakeup and close
 * from overlapping.
 */
package com.britenia.common.tcp;

import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 读写线程
 */
class IoProcessor implements Closeable {
    private static final String TAG = "IoProcessor";

    /**
     * Sessions waiting to be registered with the selector; registration happens only on the loop
     * thread, in handleNewSession.
     */
    private ConcurrentLinkedQueue<IoSession> newSessions = new ConcurrentLinkedQueue<>();
    /**
     * Sessions with data to write, filled by flush, by writable keys and by flushNow re-queuing,
     * and drained at the end of each loop round.
     */
    private ConcurrentLinkedQueue<IoSession> flushingSessions = new ConcurrentLinkedQueue<>();

    private ExecutorService executor;
    private Selector selector;
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private AtomicBoolean closed = new AtomicBoolean(false);
    private final int ID;
    /**
     * Select timeout in milliseconds, so the loop checks the closed flag and both queues about
     * once a second even when nothing wakes it.
     */
    private static final long TIME_OUT = 1000L;

    public IoProcessor(int id) {
        this.ID = id;
        // A single named thread, e.g. IoProcessor[2], owns the selector, so each session's channel
        // is read and written from one thread only.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, String.format("IoProcessor[%s]", id));
            }
        });
        try {
            selector = Selector.open();
        } catch (IOException e) {
            throw new RuntimeException("Selector open error", e);
        }
        executor.submit(() -> {
            while (true) {
                // Any IOException from registration or select is dropped, and the loop goes on
                // with the next round.
                try {
                    // New sessions are registered before selecting, so a session added during the
                    // last round is watched in this one.
                    handleNewSession();
                    int select = selector.select(TIME_OUT);
                    // Checked after every select, which returns at least every TIME_OUT ms, so a
                    // close is noticed within about a second.
                    if (closed.get()) {
                        break;
                    }
                    if (select > 0) {
                        // 从选择器中获取所有选中的 SelectionKey
                        Set<SelectionKey> selectionKeys = selector.selectedKeys();
                        Iterator<SelectionKey> iterator = selectionKeys.iterator();
                        // 处理每个就绪的 SelectionKey
                        while (iterator.hasNext()) {
                            SelectionKey selectionKey = iterator.next();
                            // Removing the key is required because the selector never clears its
                            // selected set, and a key left there would look ready again next
                            // round.
                            iterator.remove();
                            // A runtime failure in one session is logged so that it cannot end the
                            // loop for the other sessions.
                            try {
                                process(selectionKey);
                            } catch (RuntimeException e) {
                                Log.w(TAG, "process error", e);
                            }
                        }
                    }
                    // Writes run after reads, so sessions queued by writable keys in this round
                    // are served before the next select.
                    flushSessions();
                } catch (IOException ignore) {
                }
            }
            Log.i(TAG, String.format("IoProcesser[%s] exit.", ID));
        });
    }

    /**
     * Polls until the queue is empty. A session that flushNow re-offers goes to the tail, so other
     * queued sessions get a turn before it continues within the same drain.
     */
    private void flushSessions() {
        if (flushingSessions.isEmpty()) {
            return;
        }
        IoSession session = flushingSessions.poll();
        while (session != null) {
            flushNow(session);
            session = flushingSessions.poll();
        }
    }

    /**
     * Writes up to three whole messages for one session, finishing the partial currentWrite before
     * taking new ones from the queue. Example: with five queued messages and a socket that accepts
     * everything, it writes three, re-offers the session, and the next call writes the other two.
     * If the socket takes only part of a buffer, it sets OP_WRITE interest and returns; when the
     * key later reports writable, process queues the session again and the same buffer continues
     * from its position.
     */
    private void flushNow(IoSession session) {
        // A disconnected channel is closed and dropped from both queues instead of being written.
        if (!session.getChannel().isConnected()) {
            Log.i(TAG, "flushNow channel is not connected.");
            removeNow(session);
            return;
        }

        // Reset the interestOps before writed data
        setInterestedInWrite(session, false);
        ConcurrentLinkedQueue<WriteRequest> writeQueue = session
                .getWriteQueue();
        // Limit the number of writes per flush for read-write fairness.

        int writeCount = 0;

        while (true) {
            WriteRequest currentWrite = session.getCurrentWrite();
            if (currentWrite == null) {
                currentWrite = writeQueue.poll();
                if (currentWrite == null) {
                    break;
                }
                session.setCurrentWrite(currentWrite);
            }
            writeBuffer(session, currentWrite);
            if (currentWrite.hasRemaining()) {
                // The socket buffer is full, wait until the channel is writable again.
                setInterestedInWrite(session, true);
                return;
            }

            writeCount++;
            // Only fully written messages count toward the cap of three.
            if (writeCount >= 3) {
                break;
            }
        }

        // Leftover messages re-queue the session, because no writable event will arrive for them
        // while OP_WRITE is clear.
        if (!writeQueue.isEmpty()) {
            flushingSessions.offer(session);
        }
    }

    /**
     * Writes as much of the request's buffer as the non-blocking channel accepts and returns that
     * count. Only when the buffer is fully drained does it clear currentWrite and fire messageSent
     * with the original text, so each message is reported once, after its last byte. A write
     * IOException closes the session and returns 0.
     */
    private int writeBuffer(IoSession session, WriteRequest writeRequest) {
        ByteBuffer buf = writeRequest.buffer();
        int localWrittenBytes = 0;
        if (buf.hasRemaining()) {
            try {
                localWrittenBytes = session.getChannel().write(buf);
            } catch (IOException ioe) {
                Log.w(TAG, "write error", ioe);
                buf.clear();
                removeNow(session);
                return 0;
            }

            if (!buf.hasRemaining()) {
                session.setCurrentWrite(null);
                session.fireMessageSent(writeRequest);
            }
        } else {
            // An already empty buffer counts as sent at once.
            session.setCurrentWrite(null);
            session.fireMessageSent(writeRequest);
        }
        return localWrittenBytes;
    }

    /**
     * Closes the session and takes it off both queues, so no later registration or flush touches
     * its closed channel.
     */
    private void removeNow(IoSession session) {
        IOUtil.close(session);
        newSessions.remove(session);
        flushingSessions.remove(session);
    }

    /**
     * Registers each queued session for reads on this thread's selector and returns how many were
     * added. The channel must be non-blocking before register, which otherwise throws. The session
     * is attached to the key so process can recover it, and sessionCreated fires only after
     * registration.
     */
    private int handleNewSession() throws IOException {
        IoSession session = newSessions.poll();
        int addSessionCount = 0;
        while (session != null) {
            SocketChannel channel = session.getChannel();
            channel.configureBlocking(false);
            SelectionKey selectionKey = channel.register(selector, SelectionKey.OP_READ, session);
            session.setSelectionKey(selectionKey);
            session.fireSessionCreated();
            addSessionCount++;
            session = newSessions.poll();
        }
        return addSessionCount;
    }

    /**
     * Routes one ready key. An invalid key closes its session, a readable key is read now, and a
     * writable key is queued for the flush pass at the end of the round rather than written here.
     */
    private void process(SelectionKey selectionKey) {
        // 判断返回的事件类型, 可读事件
        IoSession session = (IoSession) selectionKey.attachment();
        if (!selectionKey.isValid()) {
            // selectionKey 不合法了，不能从channel里面读了，故直接关闭连接
            Log.i(TAG, "selectionKey is invalid");
            removeNow(session);
            return;
        }
        if (isReadable(selectionKey)) {
            read(session);
        }

        if (isWritable(selectionKey)) {
            flushingSessions.add(session);
        }
    }

    /**
     * Reads at most 1024 bytes per readable event; any remaining data is read in later rounds,
     * since the selector keeps reporting the key as readable. Bytes collect in the session's
     * pending buffer and are decoded as UTF-8 only when '\n' completes a message, so a multi-byte
     * character cut across two reads still decodes whole.
     */
    private void read(IoSession session) {
        try {
            SocketChannel channel = session.getChannel();
            // 创建字节缓冲区
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            int readBytes = channel.read(buffer);
            buffer.flip();
            // 解码数据
            if (readBytes > 0) {
                // A read may hold several messages or part of one: each '\n' (see WriteRequest)
                // ends a message, and the bytes after the last one wait for the next read.
                ByteArrayOutputStream pending = session.getReadPending();
                // Example: reading "ab\ncd" fires "ab" and leaves "cd" pending; a later read of
                // "e\n" fires "cde".
                while (buffer.hasRemaining()) {
                    byte b = buffer.get();
                    if (b != '\n') {
                        pending.write(b);
                        continue;
                    }
                    String message = new String(pending.toByteArray(), Charset.forName("UTF-8"));
                    pending.reset();
                    // The text is trimmed, so leading and trailing whitespace never reaches the
                    // handler.
                    session.fireMessageReceived(message.trim());
                }
            }
            // A count of zero leaves the session as it is; a negative count is end of stream.
            if (readBytes < 0) {
                // 说明客户端已断开
                Log.i(TAG, "read error: " + readBytes);
                removeNow(session);
            }
        } catch (IOException e) {
            // 说明客户端已断开
            Log.w(TAG, "read io error: " + e.getMessage());
            removeNow(session);
        }
    }

    /**
     * Takes the read lock, so any number of threads can wake the selector at once, but none can
     * overlap close, which holds the write lock while it closes the selector and sets it to null.
     */
    private void wakeup() {
        lock.readLock().lock();
        try {
            selector.wakeup();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Validity is checked first because querying a cancelled key throws CancelledKeyException, and
     * a read earlier in the same round may have closed the session.
     */
    private boolean isReadable(SelectionKey selectionKey) {
        return selectionKey.isValid() && selectionKey.isReadable();
    }

    private boolean isWritable(SelectionKey selectionKey) {
        return selectionKey.isValid() && selectionKey.isWritable();
    }

    /**
     * Adds or clears only the OP_WRITE bit and keeps OP_READ. Example: an interest of OP_READ (1)
     * becomes 5 with OP_WRITE (4), and clearing the bit gives 1 again. A key not yet set or
     * already cancelled is left alone.
     */
    private void setInterestedInWrite(IoSession session, boolean isInterested) {
        SelectionKey key = session.getSelectionKey();
        if (key == null || !key.isValid()) {
            return;
        }
        int newInterestOps = key.interestOps();
        if (isInterested) {
            newInterestOps |= SelectionKey.OP_WRITE;
        } else {
            newInterestOps &= ~SelectionKey.OP_WRITE;
        }
        key.interestOps(newInterestOps);
    }

    /**
     * Start polling the flushing sessions because they have message to send
     */
    public void flush(IoSession session) {
        // Without the wakeup, the queued session would wait until select times out, up to TIME_OUT
        // (1000 ms).
        flushingSessions.offer(session);
        // Just in case ,wake up the selector to make sure the flush doesn't miss
        wakeup();
    }

    /**
     * Adding the session to the new session queue and wake up the selector to start read.
     */
    public void add(IoSession session) {
        // The session is only queued here; its registration runs on the loop thread after the
        // wakeup.
        newSessions.add(session);
        wakeup();
    }

    @Override
    public void close() {
        // getAndSet lets only the first call do the shutdown; later calls return at once.
        if (closed.getAndSet(true)) {
            return;
        }
        // Holding the write lock keeps wakeup off the selector while it is being closed and set to
        // null.
        lock.writeLock().lock();
        if (this.selector != null && this.selector.isOpen()) {
            Set<SelectionKey> keys = this.selector.keys();
            Iterator<SelectionKey> iterator = keys.iterator();
            while (iterator.hasNext()) {
                SelectionKey key = iterator.next();
                // Closes the session attached to each registered key, then the selector itself.
                IoSession session = (IoSession) key.attachment();
                IOUtil.close(session);
            }
            IOUtil.close(selector);
            this.selector = null;
        }
        lock.writeLock().unlock();
        newSessions.clear();
        flushingSessions.clear();
        // shutdown does not interrupt the running loop; the loop ends through the closed check.
        executor.shutdown();
    }

    public int getId() {
        return ID;
    }
}
