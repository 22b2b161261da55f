/*
 * Accepts TCP connections on one address and spreads them over a pool of IoProcessors. The
 * constructor opens the accept selector and the pool. bind starts an Acceptor task once, which
 * opens a non-blocking server channel, registers it for accepts and loops on select. Each accepted
 * channel becomes an IoSession, with this acceptor as its service, and goes to the processor that
 * ProcessorPool picks next; that processor registers it and does all its I/O.
 */
package com.britenia.common.tcp;

import android.os.Build;

import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class NioSocketAcceptor extends IoService implements Closeable {
    private static final String TAG = "NioSocketAcceptor";
    private Selector mSelector;
    private ProcessorPool mProcessor;
    private Acceptor mAcceptor;
    /**
     * True only when the selector opened; bind does nothing while it is false, including after
     * close.
     */
    private AtomicBoolean mSelectable = new AtomicBoolean(false);
    private AtomicBoolean closed = new AtomicBoolean(false);
    private ExecutorService executor;
    /**
     * Assigned by the acceptor thread when it starts, and closed by close.
     */
    private ServerSocketChannel socketChannel;

    public NioSocketAcceptor() {
        executor = Executors.newCachedThreadPool();
        try {
            mProcessor = new ProcessorPool();
            mSelector = Selector.open();
            mSelectable.set(true);
        } catch (IOException ex) {
            mSelectable.set(false);
        }
    }

    /**
     * Only the first call creates and starts an Acceptor. Later binds, with any address, are
     * ignored, because mAcceptor is never cleared.
     */
    private void buildInternal(SocketAddress address) {
        if (mAcceptor == null) {
            mAcceptor = new Acceptor(address);
            executor.submit(mAcceptor);
        }
    }

    /**
     * Hook run on the acceptor thread once the server channel is bound and registered; empty here.
     */
    public void onServerStarted() {

    }

    private void processHandler(SelectionKey selectionKey) throws IOException {
        if (!selectionKey.isValid()) {
            return;
        }
        if (selectionKey.isAcceptable()) {
            final ServerSocketChannel serverSocketChannel = (ServerSocketChannel) selectionKey.channel();
            // In non-blocking mode accept returns null when no connection is pending, so that case
            // is skipped.
            SocketChannel socketChannel = serverSocketChannel.accept();
            if (socketChannel == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.i(TAG, "客户端已连接：" + socketChannel.getRemoteAddress());
            } else {
                Log.i(TAG, "客户端已连接：" + socketChannel);
            }
            IoProcessor processor = mProcessor.get();
            IoSession session = new IoSession(this, processor, socketChannel);
            // The channel is not registered here; the processor's own thread makes it non-blocking
            // and registers it.
            processor.add(session);
        }
    }

    @Override
    public void close() {
        if (closed.getAndSet(true)) {
            return;
        }
        mSelectable.set(false);
        if (mSelector != null && mSelector.isOpen()) {
            IOUtil.close(mSelector);
            mSelector = null;
        }
        if (socketChannel != null) {
            IOUtil.close(socketChannel);
            socketChannel = null;
        }

        if (mProcessor != null) {
            IOUtil.close(mProcessor);
        }
        // shutdownNow interrupts the acceptor thread.
        executor.shutdownNow();
    }

    public void bind(SocketAddress address) {
        if (!mSelectable.get()) {
            return;
        }
        buildInternal(address);
    }

    public class Acceptor implements Runnable {
        private final SocketAddress address;

        public Acceptor(SocketAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            try {
                socketChannel = ServerSocketChannel.open(); // 创建服务端通道
                socketChannel.configureBlocking(false); // 非阻塞
                // The second argument caps the queue of pending, not yet accepted connections at
                // 50.
                socketChannel.socket().bind(address, 50); // 绑定
                socketChannel.register(mSelector, SelectionKey.OP_ACCEPT); // 注册accept到selector
            } catch (IOException ignore) {
                System.err.println(ignore);
                // A setup failure closes the whole acceptor, so bind cannot be retried on it.
                close();
                return;
            }
            Log.i(TAG, "服务已经启动, 等待连接");
            onServerStarted();
            while (true) {
                try {
                    // select blocks with no timeout; closing the selector wakes it, and the closed
                    // check then ends the loop.
                    int select = mSelector.select();
                    if (closed.get()) {
                        break;
                    }
                    if (select > 0) {
                        // 从选择器中获取所有选中的 SelectionKey
                        Set<SelectionKey> selectionKeys = mSelector.selectedKeys();
                        Iterator<SelectionKey> iterator = selectionKeys.iterator();
                        // 处理每个就绪的 SelectionKey
                        while (iterator.hasNext()) {
                            SelectionKey selectionKey = iterator.next();
                            // 处理 accept 事件，获取客户端连接
                            processHandler(selectionKey);
                            iterator.remove();
                        }
                    }
                } catch (IOException ignore) {

                }
            }
            Log.i(TAG, "服务已关闭");
        }
    }
}
