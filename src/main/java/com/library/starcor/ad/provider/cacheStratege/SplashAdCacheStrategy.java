/*
 * Downloads and persists splash ad media for one array of ad group ids, keeping one live instance
 * per distinct array in a static registry. A caller hands the ad list to cacheAdData, then a
 * message with tag 4097 carrying the same ids runs startCacheData on an async thread. If the
 * persisted list still has all its files and the new list has the same creatives, the instance is
 * released. Otherwise image and video files are downloaded on a thread pool, with every unit of
 * work counted in mPendingTaskCount. When the count reaches zero a latch opens, and a waiting
 * thread persists the list under the ids' string key, releases the instance and runs the old-file
 * cleanup.
 */
package com.library.starcor.ad.provider.cacheStratege;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.library.starcor.ad.CacheManager;
import com.library.starcor.ad.External.STCAdConfig;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdMediaType;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.player.auth.AdAuthCenter;
import com.library.starcor.ad.provider.FailReason;
import com.library.starcor.ad.report.tracking.TrackingEventData;
import com.library.starcor.ad.utils.ContextUtil;
import com.library.starcor.ad.utils.Tools;
import com.library.starcor.xul.message.XulMessageCenter;
import com.library.starcor.xul.message.XulSubscriber;
import com.library.starcor.xul.message.XulThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashAdCacheStrategy implements CacheStrategy<List<STCAdInfoBean>, List<STCAdInfoBean>> {

    private final String TAG = getClass().getSimpleName();
    /**
     * Latest list given to cacheAdData. It is what gets downloaded and persisted, with
     * mediaNativeUrl and isPlay filled in by the callbacks.
     */
    private List<STCAdInfoBean> mCurCacheAdNode;
    /**
     * Outstanding work units. init sets it to 1 for startCacheData itself, and each caching pass,
     * play-url lookup and download adds one. Each unit is removed through checkCacheTask when it
     * is done.
     */
    private int mPendingTaskCount = 0;
    /**
     * Opened by checkCacheTask when the count reaches zero, and waitCacheCompleted blocks on it.
     * It is null outside a run.
     */
    private CountDownLatch mLatch;
    private ExecutorService mPool;
    /**
     * Instances are matched by array contents. release removes an instance, so the next
     * getInstance with the same ids builds a new one.
     */
    private static ArrayList<SplashAdCacheStrategy> mSplashAdCaches = new ArrayList<>();
    private String[] mAdGroupIds;
    /**
     * Set true by startCacheData and false by the waiting thread after saving. While it is true,
     * cacheAdData and new start messages are ignored. It is volatile because different threads
     * write and read it.
     */
    private volatile boolean mIsCaching = false;
    /**
     * Names of the files downloaded in the current run, cleared by init and used for unique naming
     * and by isCacheComplete and clearOldData.
     */
    private ArrayList<String> mDownLoadFileList = new ArrayList<>();
    /**
     * List persisted before this run, read in startCacheData for the completeness and change
     * checks.
     */
    private List<STCAdInfoBean> mLastCacheAdNode;
    /**
     * Private app directory for images, computed at class load, so ContextUtil.getContext() must
     * already return a Context at that point.
     */
    private static String mImgAdCacheDir = ContextUtil.getContext().getDir("bootImgAd", Context.MODE_PRIVATE).toString() + File.separator;
    private static String mVideoAdCacheDir;

    static {
        // Videos go to a bootvideo folder on external storage when it exists or can be created,
        // and otherwise to a private app directory.
        File dir = new File(Environment.getExternalStorageDirectory(), "bootvideo");
        if (dir.exists() || dir.mkdir()) {
            mVideoAdCacheDir = dir.getAbsolutePath() + File.separator;
        } else {
            File file = ContextUtil.getContext().getDir("bootVideoAd", Context.MODE_PRIVATE);
            mVideoAdCacheDir = file.getAbsolutePath() + File.separator;
        }
    }

    /**
     * Private because instances come from getInstance. Registering here lets startCacheData
     * receive tag 4097 messages until release unregisters it.
     */
    private SplashAdCacheStrategy(String[] stcAdType) {
        mAdGroupIds = stcAdType;
        XulMessageCenter.getDefault().register(this);
    }

    public static SplashAdCacheStrategy getInstance(String[] stcAdType) {
        // A null or empty id array throws in debug builds and returns null otherwise, so callers
        // must handle null.
        if (stcAdType == null || stcAdType.length == 0) {
            if (STCAdConfig.isDeBug()) {
                throw new IllegalArgumentException("stcAdType is null!");
            } else {
                STCAdLog.e("SplashAdCacheStrategy\uff1astcAdType is null!");
                return null;
            }
        }
        // Reusing the instance lets cacheAdData and the later start message reach the same object
        // for the same ids.
        SplashAdCacheStrategy s = getSplashAdCacheStrategy(stcAdType);
        if (s == null) {
            s = new SplashAdCacheStrategy(stcAdType);
            mSplashAdCaches.add(s);
        }
        return s;
    }

    @Override
    public void cacheAdData(List<STCAdInfoBean> data) {
        // The list being downloaded must not be swapped during a run, so new data is dropped.
        if (mIsCaching) {
            STCAdLog.i(TAG, "cacheAdData ad data is caching :" + mIsCaching);
            return;
        }
        // A null list keeps the previous one.
        if (data != null) {
            mCurCacheAdNode = data;
        }
    }

    /**
     * Every registered instance receives each tag 4097 message, and only the one whose ids equal
     * the payload goes on.
     */
    @XulSubscriber(mode = XulThreadMode.ASYNC, tag = 4097)
    private void startCacheData(Object stcAdType) {
        // The payload must be a String[]; any other type fails this cast.
        String[] typeArr = (String[]) stcAdType;
        STCAdLog.i(TAG, "startCacheData adGroupIds:" + Arrays.toString(typeArr)
                + " mAdGroupIds:" + Arrays.toString(mAdGroupIds));
        if (!Arrays.equals(typeArr, mAdGroupIds)) {
            STCAdLog.i(TAG, "startCacheData is not cur adGroupIds!");
            return;
        }
        if (mIsCaching) {
            STCAdLog.i(TAG, "startCacheData ad data is caching :" + mIsCaching);
            return;
        }
        // This is loaded before init because init deletes the persisted entry.
        mLastCacheAdNode = getCacheAdData();
        // Nothing is downloaded when the old files still exist and the new list matches the old. A
        // null new list also counts as unchanged.
        if (isCacheComplete() && !isAdDataChange(mCurCacheAdNode)) {
            // Releases without saving, which leaves the persisted entry and the files as they are.
            release();
        } else {
            STCAdLog.i(TAG, "start ad  caching...");
            // Order matters here. init creates the latch before the waiter reads it, and the final
            // checkCacheTask removes init's unit. The count can therefore reach zero only after
            // both passes have queued their work.
            mIsCaching = true;
            init();
            waitCacheCompleted();
            cacheImageAd(mCurCacheAdNode);
            cacheVideoAd(mCurCacheAdNode);
            checkCacheTask();
        }
    }

    @Override
    public List<STCAdInfoBean> getCacheAdData() {
        STCAdLog.i(TAG, "get cache ad , cache key: " + getCacheKey());
        // The key is the ids' string form, e.g. {"boot"} gives "[boot]".
        Object cacheData = CacheManager.getPersistent(getCacheKey());
        if (cacheData != null) {
            // Whatever is stored under the key is taken to be the list saved by saveNativeAdInfo.
            return (List<STCAdInfoBean>) cacheData;
        }
        return null;
    }

    private String getCacheKey() {
        return Arrays.toString(mAdGroupIds);
    }

    private void init() {
        // Drops the persisted list, so the key stays empty until this run saves the new one.
        CacheManager.delPersistent(getCacheKey());
        mDownLoadFileList.clear();
        // One unit for startCacheData itself, removed by its final checkCacheTask.
        mPendingTaskCount = 1;
        mLatch = new CountDownLatch(1);
        // A fresh pool is created for each run, and release shuts it down.
        mPool = Executors.newCachedThreadPool();
    }


    private void cacheImageAd(List<STCAdInfoBean> adInfoNode) {
        STCAdLog.d(TAG, "cacheImageAd start.");
        // Returning here also skips the increment, so the count stays balanced.
        if (adInfoNode == null || TextUtils.isEmpty(mImgAdCacheDir)) {
            return;
        }
        // This pass's own unit, removed by the checkCacheTask at its end, after every download has
        // been counted.
        mPendingTaskCount++;
        for (STCAdInfoBean adInfoBean : adInfoNode) {
            for (STCAdInfoBean.Creative creative : adInfoBean.creatives) {
                for (STCAdInfoBean.MediaFile mediaFile : creative.mediaFiles) {
                    // Covers images and GIFs only. Unsupported URLs are reported with code 503 and
                    // are not downloaded.
                    if (mediaFile.mediaType == STCAdMediaType.Image || mediaFile.mediaType == STCAdMediaType.Gif) {
                        String downloadUrl = mediaFile.mediaUrl;
                        boolean adFormatSupported = isAdFormatSupported(downloadUrl, false);
                        if (adFormatSupported) {
                            // The name is the key plus the suffix Tools extracts from the URL, and
                            // downloadAdAssets adds a running index in front.
                            String fileName = getCacheKey() + "_"
                                    + Tools.getUrlSuffixName(downloadUrl, "jpeg|jpg|png|gif");
                            downloadAdAssets(downloadUrl, fileName, mImgAdCacheDir, mediaFile);
                        } else {
                            reportAdErrorTracking(adInfoBean, "503", downloadUrl);
                        }
                    }
                }
            }
        }
        checkCacheTask();
    }


    private void cacheVideoAd(List<STCAdInfoBean> adInfoNode) {
        STCAdLog.d(TAG, "cacheVideoAd start.");
        if (adInfoNode == null || TextUtils.isEmpty(mVideoAdCacheDir)) {
            return;
        }
        synchronized (this) {
            mPendingTaskCount++;
        }
        for (STCAdInfoBean adInfoBean : adInfoNode) {
            for (STCAdInfoBean.Creative creative : adInfoBean.creatives) {
                for (STCAdInfoBean.MediaFile mediaFile : creative.mediaFiles) {
                    if (mediaFile.mediaType == STCAdMediaType.Video) {
                        // Media already marked playable is downloaded from its URL. Otherwise a
                        // play URL is fetched first, and the download starts in that callback.
                        if (mediaFile.isPlay) {
                            String downloadUrl = mediaFile.mediaUrl;
                            boolean adFormatSupported = isAdFormatSupported(downloadUrl, true);
                            if (adFormatSupported) {
                                String fileName = getCacheKey() + "_"
                                        + Tools.getUrlSuffixName(downloadUrl, "mp4|ts");
                                downloadAdAssets(downloadUrl, fileName, mVideoAdCacheDir, mediaFile);
                            } else {
                                reportAdErrorTracking(adInfoBean, "405", downloadUrl);
                            }
                        } else {
                            getVideoPlayUrl(mediaFile);
                        }
                    }
                }
            }
        }
        checkCacheTask();
    }

    private void getVideoPlayUrl(final STCAdInfoBean.MediaFile mediaFile) {
        STCAdLog.d(TAG, "getVideoPlayUrl start.");
        synchronized (this) {
            mPendingTaskCount++;
        }
        // The lookup's unit stays open until the callback calls checkCacheTask.
        AdAuthCenter.get().getVideoPlayUrl(new VideoPlayUrlCallback(mediaFile) {
            @Override
            public void onPlayUrlResult(Pair<String, String> pair, FailReason failReason) {
                STCAdLog.d(TAG, "getVideoPlayUrl finished. " + pair.toString());
                String url = pair.second;
                // Rewrites a playlist URL to the ts form so it passes the mp4|ts check; for
                // example .../a.m3u8?k=1 becomes .../a.ts?k=1.
                if (!TextUtils.isEmpty(url) && url.contains(".m3u8?")) {
                    url = url.replace(".m3u8?", ".ts?");
                }
                // When this check fails, nothing is downloaded or reported.
                if (isAdFormatSupported(url, true)) {
                    String fileName = getCacheKey() + "_"
                            + Tools.getUrlSuffixName(url, "mp4|ts");
                    downloadAdAssets(url, fileName, mVideoAdCacheDir, mediaFile);
                    // Marks the media as playable so the persisted list records it.
                    mediaFile.isPlay = true;
                }
                // Removes the unit added in getVideoPlayUrl, whether or not a download started.
                checkCacheTask();
            }
        });
    }

    /**
     * download ad file
     */
    private void downloadAdAssets(String downloadUrl, String saveFileName, String saveDir, STCAdInfoBean.MediaFile mediaFile) {
        STCAdLog.i("downloadAdAssets start. downloadUrl:" + downloadUrl);
        synchronized (this) {
            // One unit per download, removed in onDownloadFinished.
            mPendingTaskCount++;
            // Records the name so isCacheComplete and clearOldData know which files belong to this
            // run. The running index keeps names unique within a run.
            saveFileName = mDownLoadFileList.size() + "_" + saveFileName;
            mDownLoadFileList.add(saveFileName);
        }
        // A same-named file from an earlier run is removed first, so any file found after the run
        // comes from this download.
        File file = new File(saveDir, saveFileName);
        if(file.exists()){
            file.delete();
        }
        download(mPool, downloadUrl, saveFileName, saveDir, new MediaFileDownloadListener(mediaFile) {
            @Override
            public void onDownloadFinished(boolean isSuccess, String downloadUrl, String saveFilePath, String saveDir, int fileStatus) {
                STCAdLog.i(TAG, "downloadAdAssets onFinish success" + "\uff1a" + isSuccess
                        + ", downloadUrl" + "\uff1a" + downloadUrl + ", saveFilePath:" + saveFilePath + ", fileStatus:" + fileStatus);
                // On failure the local path becomes "", and isCacheComplete skips empty paths.
                if (mediaFile != null) {
                    mediaFile.mediaNativeUrl = isSuccess ? saveFilePath : "";
                }
                checkCacheTask();
            }
        });
    }

    private void saveNativeAdInfo() {
        STCAdLog.i(TAG, "save boot ad info to native. cacheKey: " + getCacheKey());
        // At this point the list carries the local paths set by the download callbacks.
        if (mCurCacheAdNode != null) {
            CacheManager.addPersistent(getCacheKey(), mCurCacheAdNode);
        }
        // release does not clear mDownLoadFileList, which the cleanup still reads.
        release();
        clearAllOldData();
    }

    /**
     * clear all old ad cache data
     */
    public void clearAllOldData() {
        STCAdLog.i(TAG, "clear all old cache");
        clearOldData(mImgAdCacheDir);
        clearOldData(mVideoAdCacheDir);
    }

    private void clearOldData(String adCacheDir) {
        STCAdLog.i(TAG, "clearOldData mDownLoadFileList:" + Arrays.asList(mDownLoadFileList));
        File cacheFiles = new File(adCacheDir);
        // listFiles returns null when the directory is missing or cannot be read.
        File[] cacheFile = cacheFiles.listFiles();
        if (cacheFile == null) {
            return;
        }
        for (File file : cacheFile) {
            String fileName = file.getName();
            if (TextUtils.isEmpty(fileName)) {
                continue;
            }
            if (fileName.contains(getCacheKey()) && mDownLoadFileList != null
                    && mDownLoadFileList.isEmpty() && !mDownLoadFileList.contains(fileName)) {
                if (file.isFile()) {
                    STCAdLog.i(TAG, "clearOldData delete file :" + file.getName());
                    file.delete();
                }
            }
        }
    }

    /**
     * Ends this instance. It stops the pool, drops the lists and the latch, stops receiving
     * messages and leaves the registry.
     */
    private void release() {
        if (mPool != null) {
            // shutdown lets queued downloads finish but accepts no new tasks.
            mPool.shutdown();
        }
        mPool = null;
        mLatch = null;
        mCurCacheAdNode = null;
        mLastCacheAdNode = null;
        XulMessageCenter.getDefault().unregister(this);
        removeSplashAdCacheStrategy(mAdGroupIds);
    }

    /**
     * Linear search by array contents, returning the first match.
     */
    private static SplashAdCacheStrategy getSplashAdCacheStrategy(String[] adGroupIds) {
        if (mSplashAdCaches == null || mSplashAdCaches.isEmpty()) {
            return null;
        }
        for (SplashAdCacheStrategy strategy : mSplashAdCaches) {
            if (Arrays.equals(adGroupIds, strategy.mAdGroupIds)) {
                return strategy;
            }
        }
        return null;
    }

    private static void removeSplashAdCacheStrategy(String[] adGroupIds) {
        if (mSplashAdCaches == null || mSplashAdCaches.isEmpty()) {
            return;
        }
        for (SplashAdCacheStrategy strategy : mSplashAdCaches) {
            if (Arrays.equals(adGroupIds, strategy.mAdGroupIds)) {
                mSplashAdCaches.remove(strategy);
                // group ids are unique in the list; stop before the iterator sees the modification
                break;
            }
        }
    }

    /**
     * determine if the ad format is supported
     */
    private boolean isAdFormatSupported(String downloadUrl, boolean isVideo) {
        // With filtering off, "*" is passed in place of a suffix list.
        String filterFormat = STCAdConfig.IS_FILTER_RETURN_DATA
                ? (isVideo ? "mp4|ts" : "jpeg|jpg|png|gif") : "*";
        String suffixName = Tools.getUrlSuffixName(downloadUrl, filterFormat);
        STCAdLog.i(TAG, "isAdFormatSupported suffixName:" + suffixName + ",downloadUrl:" + downloadUrl);
        // A URL counts as supported when Tools returns a non-empty suffix.
        return !TextUtils.isEmpty(suffixName);
    }

    private void reportAdErrorTracking(STCAdInfoBean adInfoBean, String errorCode, String downloadUrl) {
        // Nothing is reported when there is no ad or no code.
        if (adInfoBean == null || TextUtils.isEmpty(errorCode)) {
            return;
        }
        TrackingEventData.reportAdMaterialError(adInfoBean.errorUrls, errorCode, downloadUrl);
    }

    /**
     * Example run: init gives 1, the image pass 2, one image download 3, the image pass end 2.
     * Then the video pass gives 3 and its end 2, startCacheData's end 1, and the download
     * finishing gives 0, which opens the latch.
     */
    private synchronized void checkCacheTask() {
        STCAdLog.i(TAG, "checkCacheTask mPendingTaskCount :" + mPendingTaskCount);
        --mPendingTaskCount;
        // mLatch is null after release, so a late call cannot count down a finished run.
        if (mPendingTaskCount == 0 && mLatch != null) {
            mLatch.countDown();
        }
    }

    /**
     * waiting all image and video download complete
     */
    private void waitCacheCompleted() {
        // The wait runs on its own thread so startCacheData can go on to queue downloads.
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The field is read when the thread runs, and init has already set it by then.
                    if (mLatch != null) {
                        mLatch.await();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the list is still saved.
                    STCAdLog.e(TAG, "ad caching...");
                }
                STCAdLog.i(TAG, "cache boot ad completed.");
                saveNativeAdInfo();
                // Cleared only after saving, so a start message that arrives during the save is
                // ignored.
                mIsCaching = false;
            }
        });
    }

    /**
     * Returns false when nothing is persisted. Otherwise it checks that every local file of the
     * persisted list and every recorded file exists. With no recorded names, e.g. "[]", only the
     * persisted list's files are checked.
     */
    private boolean isCacheComplete() {
        if (mLastCacheAdNode == null) {
            return false;
        }
        // A missing local file from the old list makes the cache incomplete. Empty paths, such as
        // those of failed downloads, are skipped.
        for (STCAdInfoBean adInfoBean : mLastCacheAdNode) {
            for (STCAdInfoBean.Creative creative : adInfoBean.creatives) {
                for (STCAdInfoBean.MediaFile mediaFile : creative.mediaFiles) {
                    if (!TextUtils.isEmpty(mediaFile.mediaNativeUrl)
                            && !new File(mediaFile.mediaNativeUrl).exists()) {
                        return false;
                    }
                }
            }
        }
        // Rebuilds the names from the list's string form. For example, [0_a, 1_b] is stripped to
        // 0_a, 1_b and split into two names.
        String fileName = mDownLoadFileList.toString();

        String newFileName = "";
        if (!TextUtils.isEmpty(fileName)) {
            newFileName = fileName.substring(1, fileName.length() - 1);
        }
        String[] files = null;
        if (!TextUtils.isEmpty(newFileName)) {
            files = newFileName.split(", ");
        }

        if (files != null && files.length > 0) {
            for (String filePath : files) {
                File file;
                // Names ending in jpeg, jpg or png are looked up in the image directory, and all
                // others in the video directory.
                boolean isImg = !TextUtils.isEmpty(Tools.getUrlSuffixName(filePath, "jpeg|jpg|png"));
                if (isImg) {
                    file = new File(mImgAdCacheDir, filePath);
                } else {
                    file = new File(mVideoAdCacheDir, filePath);
                }
                boolean isExit = file.exists();
                if (!isExit) {
                    STCAdLog.i(TAG, "isCacheComplete isExit:" + isExit + ", filePath:" + filePath);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null new list counts as unchanged. A missing persisted list or a different ad count counts
     * as changed, as does a different creative count within an ad. Otherwise creatives are
     * compared pairwise by index.
     */
    private boolean isAdDataChange(List<STCAdInfoBean> adNode) {
        if (adNode == null) {
            STCAdLog.d(TAG, "isAdDataChange adNode == null");
            return false;
        }
        if (mLastCacheAdNode == null) {
            STCAdLog.d(TAG, "isAdDataChange cacheAdData == null");
            return true;
        }
        int curAdNum = adNode.size();
        int cacheAdNum = mLastCacheAdNode.size();
        if (curAdNum != cacheAdNum) {
            STCAdLog.d(TAG, "isAdDataChange curAdNum != cacheAdNum");
            return true;
        }
        // The sizes are equal here, so both bounds agree.
        for (int i = 0; i < curAdNum && i < cacheAdNum; i++) {
            STCAdInfoBean curAdInfoBean = adNode.get(i);
            STCAdInfoBean cacheAdInfoBean = mLastCacheAdNode.get(i);
            if (curAdInfoBean.creatives.size() != cacheAdInfoBean.creatives.size()) {
                return true;
            }
            for (int j = 0; j < curAdInfoBean.creatives.size()
                    && j < cacheAdInfoBean.creatives.size(); j++) {
                STCAdInfoBean.Creative curCreative = curAdInfoBean.creatives.get(j);
                STCAdInfoBean.Creative cacheCreative = cacheAdInfoBean.creatives.get(j);
                // Uses Creative's equals, and the first differing pair counts as a change.
                if (!curCreative.equals(cacheCreative)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * download listener that carries the media file being downloaded
     */
    private static class MediaFileDownloadListener implements DownloadTask.DownloadListener {
        /**
         * Read by the anonymous subclass in downloadAdAssets to store the local path.
         */
        public STCAdInfoBean.MediaFile mediaFile;

        public MediaFileDownloadListener(STCAdInfoBean.MediaFile mediaFile) {
            this.mediaFile = mediaFile;
        }

        /**
         * @see DownloadTask.DownloadListener#onDownloadFinished(boolean, String, String, String, int)
         */
        @Override
        public void onDownloadFinished(boolean status, String downloadUrl, String saveFilePath, String saveDir, int code) {

        }
    }

    /**
     * video play url callback model
     */
    private static class VideoPlayUrlCallback extends AdAuthCenter.Callback {

        public STCAdInfoBean.MediaFile mediaFile;

        /**
         * Adapts the untyped callback. result must be a Pair of strings and failReason a
         * FailReason, or the casts fail.
         */
        @Override
        public void call(Object result, Object failReason) {
            onPlayUrlResult((Pair<String, String>) result, (FailReason) failReason);
        }

        public VideoPlayUrlCallback(STCAdInfoBean.MediaFile mediaFile) {
            super(mediaFile.mediaUrl);
            this.mediaFile = mediaFile;
        }

        /**
         * Empty here. getVideoPlayUrl overrides it and reads the play URL from the pair's second
         * element.
         */
        public void onPlayUrlResult(Pair<String, String> playUrlPair, FailReason fail) {

        }
    }

    /**
     * Queues a DownloadTask for saveDir and fileName on the run's pool, which init must have
     * created. The listener reports the outcome.
     */
    private static void download(ExecutorService pool, String url, String fileName, String saveDir, DownloadTask.DownloadListener callback) {
        DownloadTask downloadTask = new DownloadTask(url, saveDir, fileName);
        downloadTask.setDownloadListener(callback);
        pool.execute(downloadTask);
    }

}
