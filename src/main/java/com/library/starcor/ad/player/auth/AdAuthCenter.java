/*
 * Resolves play urls for ad videos and media files through an AdAuthProvider that IfaceManager
 * supplies for the providerName and extData given to setAuthData. Each public fetch method may
 * clear the caches and answers media files that are already playable at once. It passes the
 * remaining ids to submitFetchPlayUrlTask, which answers from mAuthResultPool, joins a fetch
 * already listed in mTaskPool, or runs a new auth task on mPool. When a provider reports back,
 * handleAuthResult drops the id from mTaskPool and posts the result to the requesting callback and
 * any waiters on the main looper. For an id prefetched on behalf of another callback, it stores
 * the url in mAuthResultPool instead. The three shared collections are read and changed only under
 * this instance's monitor.
 */
package com.library.starcor.ad.player.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.IfaceManager;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.provider.FailReason;
import com.library.starcor.ad.utils.Action2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Lazily created singleton. Callbacks run on the caller's thread for cache hits, ready files and a
 * missing provider, and on the main thread for fetched results.
 */
public class AdAuthCenter {
    private static final String TAG = "test_isPlay";
    private static AdAuthCenter mAdAuthCenter;
    /**
     * Moves provider results onto the main looper, so callbacks never run on the thread the
     * provider answered on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids whose auth task was submitted and has not answered yet. This lets at most one task run
     * per id between resets.
     */
    private List<String> mTaskPool = new ArrayList<>();
    /**
     * Urls fetched for ids other than the requester's own, keyed by id. A failed prefetch stores
     * null, which the emptiness check in submitFetchPlayUrlTask treats as a miss, so that id is
     * fetched again.
     */
    private WeakHashMap<String, String> mAuthResultPool = new WeakHashMap<>();
    /**
     * Callbacks whose own id was already being fetched when they asked; that fetch answers them.
     */
    private List<Callback> mWaitingCallbacks = new ArrayList<>();

    /**
     * Each auth task calls provider.startAuth on a worker thread from this pool.
     */
    private ExecutorService mPool = Executors.newCachedThreadPool();

    private JSONObject extData;
    private String providerName;

    private AdAuthCenter() {
    }

    public static AdAuthCenter get() {
        if (mAdAuthCenter == null) {
            synchronized (AdAuthCenter.class) {
                if (mAdAuthCenter == null) {
                    mAdAuthCenter = new AdAuthCenter();
                }
            }
        }
        return mAdAuthCenter;
    }

    /**
     * Must run before any fetch: each task reads these two fields when it is built, and later
     * changes do not reach tasks already built.
     */
    public void setAuthData(String providerName, JSONObject extData) {
        STCAdLog.i(TAG, "setAuthTask() called with: providerName=" + providerName + ";extData=" + extData);
        this.extData = extData;
        this.providerName = providerName;
    }

    /**
     * Always clears both caches first, so this id starts a new task even if a prefetch for it had
     * finished.
     */
    public void getVideoPlayUrl(Callback callback) {
        if (callback == null) {
            return;
        }
        reset();
        Log.d(TAG, "getVideoPlayUrl() called with: callback.videoId = [" + callback.videoId + "]");
        submitFetchPlayUrlTask(callback, callback.videoId);
    }

    /**
     * The callback's videoId is mediaFile.mediaUrl (see MediaFileCallback), so the media url
     * serves as the auth id.
     */
    public void getMediaFilePlayUrl(MediaFileCallback callback) {
        if (callback == null) {
            return;
        }
        reset();
        String videoId = callback.videoId;
        Log.d(TAG, "getMediaFilePlayUrl() called with: mediaFile = [" + callback.mediaFile + "]");
        STCAdInfoBean.MediaFile mediaFile = callback.mediaFile;
        if (mediaFile.isPlay) {
            //如果播放url准备成功，直接调用回调
            String playUrl = TextUtils.isEmpty(mediaFile.mediaNativeUrl) ? mediaFile.mediaUrl : "file://" + mediaFile.mediaNativeUrl;
            callback.call(new Pair<String, String>(videoId, playUrl), null);
            Log.d(TAG, "getMediaFilePlayUrl() called with: callback = [" + callback.mediaFile.mediaUrl + "]");
        } else {
            //获取播放url
            submitFetchPlayUrlTask(callback, videoId);
        }
    }

    /**
     * Fetches the callback's own id, then prefetches the listed ids so later requests for them hit
     * mAuthResultPool. With isClean false, ids already cached or in flight start no new task.
     */
    public void getVideoPlayUrl(List<String> ids, boolean isClean, Callback callback) {
        if (callback == null) {
            return;
        }
        if (isClean) {
            reset();
        }
        submitFetchPlayUrlTask(callback, callback.videoId);
        if (ids != null && !ids.isEmpty()) {
            submitFetchPlayUrlTask(callback, ids.toArray(new String[0]));
        }
    }

    /**
     * Only files not yet isPlay are prefetched, keyed by mediaUrl, which is the same id a
     * MediaFileCallback uses.
     */
    public void getMediaFilePlayUrl(List<STCAdInfoBean.MediaFile> mediaFileList, boolean isClean, MediaFileCallback callback) {
        if (callback == null) {
            return;
        }
        if (isClean) {
            reset();
        }
        List<String> adUrls = new ArrayList<>();
        String videoId = callback.videoId;
        Log.d(TAG, "getMediaFilePlayUrl() called with: callback.mediaFile = [" + callback.mediaFile + "]");
        STCAdInfoBean.MediaFile mediaFile = callback.mediaFile;
        // Like the single-file overload, the callback's own file is handled whatever
        // mediaFileList holds.
        if (mediaFile.isPlay) {
            //如果播放url准备成功，直接调用回调
            String playUrl = TextUtils.isEmpty(mediaFile.mediaNativeUrl) ? mediaFile.mediaUrl : "file://" + mediaFile.mediaNativeUrl;
            callback.call(new Pair<String, String>(videoId, playUrl), null);
        } else {
            //获取播放url
            submitFetchPlayUrlTask(callback, videoId);
        }
        if (mediaFileList != null && !mediaFileList.isEmpty()) {
            for (STCAdInfoBean.MediaFile file : mediaFileList) {
                if (!file.isPlay) {
                    adUrls.add(file.mediaUrl);
                }
            }
        }
        if (!adUrls.isEmpty()) {
            //获取广告url
            submitFetchPlayUrlTask(callback, adUrls.toArray(new String[0]));
        }
    }

    /**
     * Per id: a stored url is delivered only when the id equals callback.videoId; otherwise an id
     * already in mTaskPool starts no second task, and the callback's own id waits for that one.
     */
    public synchronized void submitFetchPlayUrlTask(Callback callback, String... videoIds) {
        if (callback == null) {
            return;
        }
        // Example: a callback for "A" given "A","B" on empty pools submits two tasks, leaving
        // mTaskPool = [A, B]. A's result goes to the callback, while B's url lands in
        // mAuthResultPool, so a later callback for "B" is answered at once.
        if (videoIds != null && videoIds.length > 0) {
            for (int i = 0; i < videoIds.length; i++) {
                String videoId = videoIds[i];

                String cachePlayUrl = mAuthResultPool.get(videoId);
                Log.d(TAG, "submitFetchPlayUrlTask() called with: videoIds = [" + Arrays.asList(videoIds) + "], cachePlayUrl = [" + cachePlayUrl + "]");

                if (!TextUtils.isEmpty(cachePlayUrl)) {
                    if (TextUtils.equals(callback.videoId, videoId)) {
                        Log.d(TAG, "submitFetchPlayUrlTask() called with: cachePlayUrl = [" + cachePlayUrl + "]");
                        callback.call(new Pair<String, String>(videoId, cachePlayUrl), null);
                    }
                } else {
                    if (!mTaskPool.contains(videoId)) {
                        String taskName = videoId;
                        Runnable task = getVideoAuthTask(videoId, callback);
                        if (task != null) {
                            mTaskPool.add(taskName);
                            // The id is listed before submit while the lock is held, so the task's
                            // handleAuthResult, which needs the same lock, cannot remove it before
                            // it is added.
                            mPool.submit(task);
                        } else {
                            // With no task, a 400 failure with an empty url is reported at once.
                            // The id is not listed, so a later call tries again.
                            callback.call(new Pair<String, String>(videoId, ""), new FailReason(400, FailReason.FailType.NO_AD_AUTH_PROVIDER, null));
                        }
                    } else if (TextUtils.equals(callback.videoId, videoId) && !mWaitingCallbacks.contains(callback)) {
                        mWaitingCallbacks.add(callback);
                    }
                }
            }
        }
    }

    /**
     * Leaves mWaitingCallbacks alone and does not stop tasks in flight. Their later results still
     * post to their callbacks, and prefetches still write to mAuthResultPool.
     */
    private synchronized void reset() {
        mTaskPool.clear();
        mAuthResultPool.clear();
    }

    /**
     * After shutdownNow the pool rejects new work, so any later fetch reaching mPool.submit throws
     * RejectedExecutionException.
     */
    public void cancelAllTask() {
        if (mPool != null)
            mPool.shutdownNow();
    }

    /**
     * Returns null for an empty videoId, a null callback, or no provider from IfaceManager. The
     * provider is obtained when the task is built, using the setAuthData values current then.
     */
    private Runnable getVideoAuthTask(String videoId, Callback callback) {
        if (!TextUtils.isEmpty(videoId) && callback != null) {
            AdAuthProvider provider = IfaceManager.obtainAdAuthProvider(providerName, extData);
            if (provider == null) {
                return null;
            }
            return new Runnable() {
                @Override
                public void run() {
                    provider.startAuth(videoId, new AdAuthProvider.Callback(videoId) {
                        @Override
                        public void call(Pair<String, String> pair, FailReason failReason) {
                            handleAuthResult(pair, failReason);
                        }

                        public void handleAuthResult(Pair<String, String> pair, FailReason failReason) {
                            // mTaskPool and mAuthResultPool are plain collections, so they are
                            // touched only while holding this center's lock.
                            List<Callback> waiting = new ArrayList<>();
                            synchronized (AdAuthCenter.this) {
                                mTaskPool.remove(pair.first);
                                for (Iterator<Callback> it = mWaitingCallbacks.iterator(); it.hasNext(); ) {
                                    Callback waiter = it.next();
                                    if (TextUtils.equals(waiter.videoId, pair.first)) {
                                        it.remove();
                                        // The task's own callback is answered below.
                                        if (waiter != callback) {
                                            waiting.add(waiter);
                                        }
                                    }
                                }
                            }
                            for (Callback waiter : waiting) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        waiter.call(pair, failReason);
                                    }
                                });
                            }
                            // A result for the requester's own id is posted but never cached.
                            // Results for ids it prefetched are cached and reach only waiters for
                            // those ids.
                            if (TextUtils.equals(callback.videoId, pair.first)) {
                                Log.d(TAG, "submitFetchPlayUrlTask() called with: pair = [" + pair.toString() + "]");
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.call(pair, failReason);
                                    }
                                });
                            } else {
                                synchronized (AdAuthCenter.this) {
                                    mAuthResultPool.put(pair.first, pair.second);
                                }
                            }
                        }
                    });
                }
            };
        } else {
            return null;
        }
    }

    /**
     * The callback's id is the file's mediaUrl. mediaFile must be non-null because the constructor
     * reads it.
     */
    public static abstract class MediaFileCallback extends Callback {

        STCAdInfoBean.MediaFile mediaFile;
        public MediaFileCallback(STCAdInfoBean.MediaFile mediaFile) {
            super(mediaFile.mediaUrl);
            this.mediaFile = mediaFile;
        }
    }

    /**
     * videoId is the one id this callback is answered for. Results for other ids it triggers are
     * cached and not passed to it.
     */
    public static abstract class Callback implements Action2<Pair<String, String>, FailReason> {
        String videoId;

        public Callback(String videoId) {
            this.videoId = videoId;
        }
    }
}
