/*
 * Downloads one item as several part files fetched in parallel and then joins them into the
 * destination file. startDownload runs the stages in order: return early if the destination
 * exists, ask the subclass for part tasks, run them on up to four threads, then append the parts
 * in list order to a temporary merge file that is renamed into place. The item's cancel flag is
 * checked after each stage and inside the loops, and it turns any outcome into ERROR_CANCEL.
 * Subclasses supply buildTasks, returning null when the remote file can't be used, and
 * getDownloadInfo.
 */
package com.britenia.libs.downloader;

import com.britenia.libs.downloader.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public abstract class DownloadJob {

    protected static final int MAX_NUMBER_OF_DOWNLOAD_THREAD_PER_FILE = 4;

    public abstract List<ItemTask> buildTasks(DownloadItem downloadItem);
    public abstract DownloadInfo getDownloadInfo();

    public DownloadError startDownload(DownloadItem downloadItem) {
        // 目标文件存在，直接返回
        String dest = downloadItem.getDest();
        File file = new File(dest);
        // An existing destination counts as finished; its content is not checked.
        if(file.exists()) return DownloadError.ERROR_NONE;

        // 创建子任务
        List<ItemTask> taskList = buildTasks(downloadItem);
        // Cancel is tested before the null check, so a cancel during task building takes
        // precedence over a remote-file error.
        if(downloadItem.isCancelled()) return DownloadError.ERROR_CANCEL;
        if(taskList == null) {
            Logger.warning("远程文件访问异常");
            return DownloadError.ERROR_SERVER_REMOTE_FILE;
        }

        // 多线程下载
        DownloadError error = downloadParts(downloadItem, taskList);
        if(downloadItem.isCancelled()) return DownloadError.ERROR_CANCEL;
        if(error != DownloadError.ERROR_NONE) return error;

        // 合并文件
        boolean success = mergeFile(downloadItem, taskList);
        if(downloadItem.isCancelled()) return DownloadError.ERROR_CANCEL;
        if(success) return DownloadError.ERROR_NONE;
        return DownloadError.ERROR_LOCAL_MERGE_FILE;
    }

    /**
     * Parts are appended in taskList order, so buildTasks must return them in byte order. Each
     * part file is deleted once it is copied. If a part fails, that part and the later ones stay
     * on disk, while the earlier ones are already gone.
     */
    public boolean mergeFile(DownloadItem downloadItem, List<ItemTask> taskList) {
        Logger.info(String.format("[%s]开始合并文件", downloadItem.getTag()));
        File mergeFile = buildMergeFile(downloadItem);
        if(mergeFile.exists()) {
            mergeFile.delete();
        }
        RandomAccessFile destFile;
        try {
            destFile = new RandomAccessFile(mergeFile, "rw");
            // Truncation also covers an old merge file that the ignored delete above could not
            // remove.
            if(destFile.length() > 0) destFile.setLength(0);
        } catch (Exception e) {
            Logger.error("prepare file error", e);
            return false;
        }
        try {
            for(ItemTask task : taskList) {
                File partFile = task.getFile();
                boolean success = mergePart(downloadItem, destFile, partFile);
                if(!success) {
                    Logger.info(String.format("[%s]文件合并失败", downloadItem.getTag()));
                    return false;
                }
            }
        } finally {
            IOUtil.close(destFile);
        }
        String dest = downloadItem.getDest();
        File file = new File(dest);
        // The rename result is ignored; success is judged by whether the destination exists
        // afterwards.
        mergeFile.renameTo(file);
        if(file.exists()) {
            Logger.info(String.format("[%s]文件合并完成", downloadItem.getTag()));
            return true;
        }
        Logger.info(String.format("[%s]文件合并失败", downloadItem.getTag()));
        return false;
    }

    /**
     * Each pass submits at most one new task, so at most four are in flight. It then reaps
     * finished futures, reports progress and sleeps 500 ms, which means starting four parts spans
     * about four passes. The method returns ERROR_NONE once the queue is drained and every future
     * has ended with ERROR_NONE; the first other result is returned at once.
     */
    private DownloadError downloadParts(final DownloadItem downloadItem, List<ItemTask> taskList) {
        Queue<ItemTask> taskQueue = new LinkedList<>(taskList);
        final String threadName = Thread.currentThread().getName();
        ExecutorService executorService = Executors.newFixedThreadPool(MAX_NUMBER_OF_DOWNLOAD_THREAD_PER_FILE, new ThreadFactory() {

            private int index = 0;

            @Override
            public Thread newThread(Runnable r) {
                // Threads are named after the calling thread, as caller-Part-0, caller-Part-1;
                // index counts threads created, not tasks.
                return new Thread(r, String.format("%s-Part-%s", threadName, index++));
            }
        });
        List<Future> futureList = new ArrayList<>();
        try{
            boolean finishFlag = false;
            while(true) {
                if (!finishFlag && futureList.size() < MAX_NUMBER_OF_DOWNLOAD_THREAD_PER_FILE) {
                    ItemTask itemTask = taskQueue.poll();
                    if (itemTask == null) {
                        // Once the queue is empty, finishFlag stops further polling and the loop
                        // only waits on the futures still listed.
                        finishFlag = true;
                    } else {
                        Future<DownloadError> futureTask = executorService.submit(itemTask);
                        futureList.add(futureTask);
                    }
                }
                if(downloadItem.isCancelled()) return DownloadError.ERROR_CANCEL;
                if(futureList.isEmpty()) break;
                Iterator<Future> iterator = futureList.iterator();
                while (iterator.hasNext()) {
                    Future<DownloadError> future = iterator.next();
                    if(!future.isDone()) continue;
                    DownloadError error;
                    try {
                        // An exception thrown by the task, or an interruption, maps to
                        // ERROR_UNKNOWN, or to ERROR_CANCEL if the item was cancelled in the
                        // meantime.
                        error = future.get();
                    } catch (Exception e) {
                        error = DownloadError.ERROR_UNKNOWN;
                        if(downloadItem.isCancelled()) error = DownloadError.ERROR_CANCEL;
                    }
                    if(error == DownloadError.ERROR_NONE) {
                        iterator.remove();
                    } else {
                        return error;
                    }
                }
                DownloadCallback.doCallbackProgress(downloadItem, taskList);
                try {TimeUnit.MILLISECONDS.sleep(500);} catch (InterruptedException e) {}
            }
        } finally {
            // shutdown blocks new submissions but does not interrupt running parts; after an early
            // return they run on until they end by themselves, which for a cancelled item is at
            // their next cancel check.
            executorService.shutdown();
        }
        return DownloadError.ERROR_NONE;
    }

    private File buildMergeFile(DownloadItem downloadItem) {
        String dest = downloadItem.getDest();
        // The temporary merge file sits beside the destination, named with a .merge suffix.
        return new File(dest + ".merge");
    }

    private static boolean mergePart(final DownloadItem downloadItem, RandomAccessFile destFile, File file) {
        Logger.info(String.format("[%s]合并文件：%s", downloadItem.getTag(), file.getAbsolutePath()));
        // Copies in 1 MB chunks; cancel is checked after each read and before its write.
        byte[] buf = new byte[1024 * 1024];
        int len;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            while((len = fis.read(buf)) != -1) {
                if(downloadItem.isCancelled()) return false;
                destFile.write(buf, 0, len);
            }
            // The part file is removed only after all of its bytes have been written.
            file.delete();
            return true;
        } catch (IOException e) {
            Logger.error("mergePart error", e);
            return false;
        } finally {
            IOUtil.close(fis);
        }
    }
}
