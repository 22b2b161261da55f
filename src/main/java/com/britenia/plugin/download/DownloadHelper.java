/*
 * A singleton that keeps at most one playlist download active. downloadAll cancels the task held
 * in taskRef before starting a new DownloadTask, and stop cancels the current task.
 * DownloadCallback is the listener contract, and dummyCallback is a no-op implementation of it.
 */
package com.britenia.plugin.download;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 下载工具
 */
public class DownloadHelper {
    static final String TAG = "DownloadHelper";

    public static final DownloadHelper I = new DownloadHelper();

    private DownloadHelper() {
    }

    /**
     * Holds the most recently started task. stop cancels that task but leaves it in the reference,
     * and calling cancel again does nothing.
     */
    public AtomicReference<DownloadTask> taskRef = new AtomicReference<>();

    public void downloadAll(final List<String> playlist, DownloadCallback callback) {
        // With an empty or null playlist, onFinished is called at once and the running task is not
        // cancelled. The callback must not be null here.
        if (null == playlist || playlist.isEmpty()) {
            callback.onFinished();
            return;
        }

        DownloadTask oldTask = taskRef.get();
        if (null != oldTask) {
            // The old task is cancelled before the new one starts, so its callbacks stop before
            // the new task's onStart.
            oldTask.cancel();
        }
        DownloadTask task = new DownloadTask(playlist, callback);
        taskRef.set(task);
        task.start();
    }

    public void stop() {
        DownloadTask task = taskRef.get();
        if (null == task) {
            return;
        }
        task.cancel();
    }

    /**
     * For callers that need no notifications.
     */
    public static DownloadCallback dummyCallback = new DownloadCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(int index, int size, float progress) {
        }

        @Override
        public void onError(String msg, int errorCode) {

        }

        @Override
        public void onFinished() {
        }
    };

    public interface DownloadCallback {
        void onStart();

        void onProgress(int index, int size, float progress);

        void onError(String msg, int errorCode);

        void onFinished();
    }
}
