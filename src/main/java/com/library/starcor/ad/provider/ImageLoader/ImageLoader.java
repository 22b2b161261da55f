/*
 * Shows images in ImageViews wrapped by ImageViewDrawableItem. Both display paths first wait for
 * the view's size through item.getSize and store it on the item before fetching anything.
 * displayImage registers a one-shot XulWorker downloader source that hands the item to the worker
 * and receives the decoded drawable. displayGifImage fetches the bytes itself with HttpClientTask
 * and decodes them through the static imageLoadFilter. Every result is posted to the main looper,
 * where the listener's cancel flag is checked before the view is changed and the listener is told
 * of success or failure.
 */
package com.library.starcor.ad.provider.ImageLoader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.provider.FailReason;
import com.library.starcor.xul.graphics.XulBitmapDrawable;
import com.library.starcor.xul.graphics.XulDrawable;
import com.library.starcor.xul.XulWorker;
import com.library.starcor.xul.http.HttpRequestInfo;
import com.library.starcor.xul.http.HttpResponseInfo;
import com.library.starcor.xul.http.HttpStack;
import com.library.starcor.xul.http.HttpClientTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoader {
    public static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see a
     * reference to a half-constructed loader.
     */
    private static volatile ImageLoader instance;
    /**
     * Public and static, so callers can replace it for every loader at once. Only displayGifImage
     * uses it; any exception it throws is caught there and reported as DECODING_ERROR.
     */
    public static ImageLoadFilter imageLoadFilter = new ImageLoadFilter() {
        @Override
        public Drawable filter(byte[] photo) {

            return new BitmapDrawable(new ByteArrayInputStream(photo));
        }
    };

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whatever thread delivered
     * the network or worker result.
     */
    private Handler mainHandler;

    protected ImageLoader() {
        res = new ResolvePathHelper();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private ResolvePathHelper res;

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each building a loader.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized(ImageLoader.class) {
                if(instance == null){
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public synchronized void init() {

    }

    /**
     * Loads an image and sets it to the wrapped ImageView.
     *
     * @param imageUri
     *            Image URI
     * @param imageView
     *            item wrapping the ImageView which should display the image
     */
    public void displayImage(String imageUri, final ImageViewDrawableItem imageView) {
        // Passing null makes the three-argument overload fall back to a DefaultLoadingListener.
        displayImage(imageUri, imageView, null);
    }

    /**
     * Loads an image through the registered downloader once the view size is known
     * and sets it to the wrapped ImageView.
     *
     * @param uri Image URI
     * @param loadingListener {@link ImageLoadingListener Listener} for image loading process; a default
     *                        no-op listener is used when null.
     */
    public void displayImage(final String uri, final ImageViewDrawableItem item, ImageLoadingListener listener) {
        // A null item is only logged; no listener callback is made because there is no view to
        // report against.
        if (item == null) {
            STCAdLog.e("ImageLoader：Wrong arguments were passed to displayImage() method (ImageView reference must not be null)");
            return;
        }

        if (listener == null) {
            listener = new DefaultLoadingListener();
        }

        // A null or empty URI is not a failure: the view is cleared and completion is reported at
        // once with a null Bitmap, without waiting for a size.
        if (TextUtils.isEmpty(uri)) {
            item.getWrappedView().setImageDrawable(null);
            listener.onLoadingComplete(uri, item.getWrappedView(), (Bitmap) null);
            return;
        }

        STCAdLog.d(TAG, "displayImage registerDownloader.");
        // The URL is stored on the item itself, and that item is the object the worker later
        // receives from getDrawableItem.
        item.url = uri;
        // The started event gets an empty string rather than the URI.
        listener.onLoadingStarted("", item.getWrappedView());
        final ImageLoadingListener loadingListener = listener;

        // Runs the callback at once when a size is already known, otherwise later from a pre-draw
        // pass of the view.
        item.getSize(new ImageViewDrawableItem.SizeReadyCallback() {
            @Override
            public void onSizeReady(int width, int height) {
                // Target size is written onto the item before the downloader is registered, so the
                // worker sees it when it pulls the item.
                item.target_width = width;
                item.target_height = height;
                STCAdLog.i(TAG, "onSizeReady() called with: width = [" + width + "], height = [" + height + "]");
                XulWorker.registerDownloader(new XulWorker.WorkItemSource() {
                    @Override
                    public XulWorker.WorkItem getWorkItem() {
                        return null;
                    }

                    @Override
                    public void onWorkItemFinished(XulWorker.WorkItem workItem, InputStream inputStream) {

                    }

                    @Override
                    public XulWorker.DrawableItem getDrawableItem() {
                        // The source unregisters itself the first time the worker asks for a
                        // drawable item, so this item is handed out only once per displayImage
                        // call.
                        XulWorker.unregisterDownloader(this);

                        return item;
                    }

                    @Override
                    public void onDrawableItemFinished(final XulWorker.DrawableItem resource, final XulDrawable result) {
                        postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                // Cancellation is checked only when the result arrives; calling
                                // cancel() suppresses the display and callbacks but does not stop
                                // a fetch in progress.
                                if (loadingListener.isCancelled()) {
                                    loadingListener.onLoadingCancelled(uri, item.getWrappedView());
                                    return;
                                }
                                // Null results, drawables that are not XulBitmapDrawable, and zero
                                // or negative sizes all fail as IO_ERROR carrying the item's
                                // responseCode.
                                if (result == null || !(result instanceof XulBitmapDrawable) ||
                                        result.getWidth() <= 0 || result.getHeight() <= 0) {
                                    loadingListener.onLoadingFailed(uri, item.getWrappedView(), new FailReason(resource.responseCode, FailReason.FailType.IO_ERROR, new Throwable("下载图片失败")));
                                    return;
                                }
                                XulBitmapDrawable bitmapResult = (XulBitmapDrawable)result;
                                // The Bitmap is taken from the drawable's source, and a null
                                // Bitmap there is a failure as well.
                                Bitmap bmp = XulBitmapDrawable.getBitmap((XulBitmapDrawable) bitmapResult.getSource());
                                if (bmp == null) {
                                    loadingListener.onLoadingFailed(uri, item.getWrappedView(), new FailReason(resource.responseCode, FailReason.FailType.IO_ERROR, new Throwable("下载图片失败")));
                                    return;
                                }
                                // The bitmap is set before onLoadingComplete, so the listener
                                // already sees the view showing the image.
                                item.getWrappedView().setImageBitmap(bmp);
                                loadingListener.onLoadingComplete(uri, item.getWrappedView(), bmp);
                            }
                        });

                    }

                    // Path resolution and the assets, app and sdcard stream lookups are all
                    // delegated to the shared ResolvePathHelper.
                    @Override
                    public String resolvePath(XulWorker.WorkItem workItem, String s) {
                        return res.resolvePath(workItem, s);
                    }

                    @Override
                    public InputStream getAssetsStream(XulWorker.WorkItem workItem, String s) {
                        return res.openAssets(s);
                    }

                    @Override
                    public InputStream getAppStream(XulWorker.WorkItem workItem, String s) {
                        return res.getAppInputStream(s);
                    }

                    @Override
                    public InputStream getSdcardStream(XulWorker.WorkItem workItem, String s) {
                        return res.getSdcardData(workItem, s);
                    }
                });
            }
        });

    }

    /**
     * Unlike displayImage, this path reports started only after the size is known, fetches over
     * HTTP directly, decodes with imageLoadFilter, and reports success through the Drawable
     * overload of onLoadingComplete.
     */
    public void displayGifImage(final String imageUri, final ImageViewDrawableItem item, ImageLoadingListener listener) {
        if (item == null) {
            STCAdLog.e("ImageLoader：Wrong arguments were passed to displayImage() method (ImageView reference must not be null)");
            return;
        }

        if (listener == null) {
            listener = new DefaultLoadingListener();
        }

        if (TextUtils.isEmpty(imageUri)) {
            item.getWrappedView().setImageDrawable(null);
            listener.onLoadingComplete(imageUri, item.getWrappedView(), (Bitmap) null);
            return;
        }

        item.url = imageUri;
        final ImageLoadingListener loadingListener = listener;
        item.getSize(new ImageViewDrawableItem.SizeReadyCallback() {
            @Override
            public void onSizeReady(int width, int height) {
                item.target_width = width;
                item.target_height = height;
                STCAdLog.i(TAG, "onSizeReady() called with: width = [" + width + "], height = [" + height + "]");
                loadingListener.onLoadingStarted("", item.getWrappedView());
                // item.url was just set to imageUri, so this is the same address the listener is
                // given.
                HttpClientTask request = new HttpClientTask(item.url);
                request.execute(new HttpStack.ResponseHandler() {

                    @Override
                    public int onResult(HttpStack.HttpTask request, HttpRequestInfo pbi, final HttpResponseInfo rspInfo) {
                        // The body is read and decoded inside the posted runnable, so it runs on
                        // the main thread.
                        postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingListener.isCancelled()) {
                                    loadingListener.onLoadingCancelled(imageUri, item.getWrappedView());
                                    return;
                                }

                                // With no response at all there is no status code, so a fixed code
                                // of 1900 is reported as NETWORK_DENIED.
                                if (rspInfo == null) {
                                    loadingListener.onLoadingFailed(imageUri, item.getWrappedView(), new FailReason(1900, FailReason.FailType.NETWORK_DENIED, new Throwable("下载图片失败")));
                                    return;
                                }

                                // A response with no body is reported as NETWORK_DENIED with the
                                // response's own code.
                                if (rspInfo.body == null) {
                                    loadingListener.onLoadingFailed(imageUri, item.getWrappedView(), new FailReason(rspInfo.code, FailReason.FailType.NETWORK_DENIED, new Throwable("下载图片失败")));
                                    return;
                                }

                                // Only status 200 or 0 counts as success; any other code becomes
                                // IO_ERROR.
                                if (rspInfo.code == 200 || rspInfo.code == 0) {
                                    try {
                                        // Reads the body to its end before decoding, so the
                                        // whole image is passed to the filter.
                                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                        // The body is copied in chunks of up to 4096 bytes; for
                                        // example a 10000-byte body is read as 4096, 4096 and 1808
                                        // bytes before read returns -1.
                                        byte[] chunk = new byte[4096];
                                        int n;
                                        while ((n = rspInfo.body.read(chunk)) != -1) {
                                            buffer.write(chunk, 0, n);
                                        }
                                        byte[] photo = buffer.toByteArray();
                                        // An IOException from reading and any exception from the
                                        // filter both land in the catch below as DECODING_ERROR.
                                        Drawable gif = imageLoadFilter.filter(photo);
                                        item.getWrappedView().setImageDrawable(gif);
                                        loadingListener.onLoadingComplete(imageUri, item.getWrappedView(), gif);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        loadingListener.onLoadingFailed(imageUri, item.getWrappedView(), new FailReason(rspInfo.code, FailReason.FailType.DECODING_ERROR, new Throwable("解码图片失败")));
                                    } finally {
                                        try {
                                            // Closed in finally, so the body is released whether
                                            // decoding succeeded or threw.
                                            rspInfo.body.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    loadingListener.onLoadingFailed(imageUri, item.getWrappedView(), new FailReason(rspInfo.code, FailReason.FailType.IO_ERROR, new Throwable("下载图片失败")));
                                }
                            }
                        });
                        return 0;
                    }
                });
            }
        });

    }

    /**
     * Posts a runnable to the main Looper's queue.
     *
     * @param runnable
     */
    public void postToMainLooper(Runnable runnable) {
        // Only queues the runnable; it runs later on the main thread, never inline in the caller.
        mainHandler.post(runnable);
    }


    /**
     * Callbacks for the image loading process.
     * <p/>
     * Passed to {@link ImageLoader#displayImage(String, ImageViewDrawableItem, ImageLoadingListener)} calls for getting
     * notifications of current events.
     */
    public interface ImageLoadingEvent {
        /**
         * Is called when image loading task was started.
         */
        void onLoadingStarted(final String imageUri, final View view);

        /**
         * Is called when an error was occurred during image loading.
         *
         * @param failReason {@link FailReason The reason} why image loading was failed
         */
        void onLoadingFailed(final String imageUri, final View view, final FailReason failReason);

        /**
         * Is called when image is loaded successfully
         * (and displayed in View if one is specified).
         */
        void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedBitmap);

        /**
         * Is called when image is loaded successfully
         * (and displayed in View if one is specified).
         */
        void onLoadingComplete(final String imageUri, final View view, final Drawable loadedDraw);
        /**
         * Is called when image loading task was cancelled.
         */
        void onLoadingCancelled(final String imageUri, final View view);

        /**
         * Polled on the main thread just before a result is delivered, to decide between the
         * cancelled callback and the normal ones.
         */
        boolean isCancelled();
    }

    /**
     * Adds a cancel flag to the event interface; subclasses only supply the callbacks.
     */
    public abstract static class ImageLoadingListener
            implements com.library.starcor.ad.provider.ImageLoader.ImageLoader.ImageLoadingEvent {

        /**
         * Volatile so that a cancel() made from any thread is seen by the main-thread check in the
         * posted runnables.
         */
        volatile boolean isCancelled = false;

        public void cancel(){
            isCancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return isCancelled;
        }
    }


    /**
     * An inner class, so it needs an ImageLoader instance; it ignores every event but still
     * honours cancel().
     */
    public class DefaultLoadingListener extends ImageLoadingListener {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Drawable bitmap) {

        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    }

    /**
     * Turns the raw downloaded bytes into the Drawable that displayGifImage puts into the view.
     */
    public interface ImageLoadFilter {

        Drawable filter(byte[] photo);
    }
}
