/*
 * Holds an ad slot's type and optional container view, and through the nested DataManager loads ad
 * lists and reports ad events. A load runs loadAd, then dispatchLoad, then parseRequestParams,
 * which picks the request type and, for splash, re-splash or boot groups, a cache strategy; after
 * that cached data is delivered, a POST is sent, or both. The POST response's Content-Type selects
 * a JSON or XML loader that receives the stored loadCallback and the response. HTTP and
 * content-type failures go through deliverError, which reports them on the main thread. cancel
 * stops the current loader and HTTP request, and the report methods pass URL lists from ad beans
 * to TrackingEventData.
 */
package com.library.starcor.ad;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.library.starcor.ad.External.STCAdConfig;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdType;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.provider.FailReason;
import com.library.starcor.ad.provider.cacheStratege.CacheStrategy;
import com.library.starcor.ad.provider.cacheStratege.SplashAdCacheStrategy;
import com.library.starcor.ad.provider.loader.AdLoader;
import com.library.starcor.ad.provider.loader.AdRequest;
import com.library.starcor.ad.provider.loader.BaseAdLoader;
import com.library.starcor.ad.provider.loader.JsonAdLoader;
import com.library.starcor.ad.provider.loader.XmlAdLoader;
import com.library.starcor.ad.report.tracking.TrackingEventData;
import com.library.starcor.ad.utils.Action2;
import com.library.starcor.ad.utils.Tools;
import com.library.starcor.ad.view.mediafile.IController;
import com.library.starcor.xul.network.XulHttpRequest;
import com.library.starcor.xul.network.XulHttpRequestData;
import com.library.starcor.xul.network.XulHttpResponse;
import com.library.starcor.xul.network.XulHttpStack;
import com.library.starcor.xul.utils.XulSystemUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdContext {
    public static final String TAG = "stc_ad: Context";

    private STCAdType adType;
    private ViewGroup container;
    private DataManager dataManager;

    public AdContext() {
        // Chains to the container constructor, so a DataManager is still created; the container is
        // null, so both size getters return -1 and adType stays null.
        this(null);
    }

    public AdContext(ViewGroup container){
        this.container = container;
        dataManager = new DataManager();
    }

    public AdContext(STCAdType adType, ViewGroup container){
        this(container);
        this.adType = adType;
    }

    public STCAdType getAdType(){
        return adType;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public void cancelLoadAd() {
        dataManager.cancel();
    }

    /**
     * Returns -1 without a container. Before layout getWidth() is 0, so the requested width is
     * used, and that can itself be negative: for example -1 for MATCH_PARENT or -2 for
     * WRAP_CONTENT. Callers should treat any value of 0 or less as unknown.
     */
    public int getContainerWidth(){
        if (container == null){
            return -1;
        }
        //获取container的宽，宽度不大于0时取LayoutParams中的宽
        int containerWidth = container.getWidth();
        if (containerWidth <= 0) {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            containerWidth = params != null ? params.width : -1;
        }
        return containerWidth;
    }

    /**
     * Same rules as getContainerWidth: a laid-out container 1080 high returns 1080, and one not
     * yet laid out with height WRAP_CONTENT returns -2.
     */
    public int getContainerHeight(){
        if (container == null){
            return -1;
        }
        //获取container的高，高度不大于0时取LayoutParams中的高
        int container_height = container.getHeight();
        if (container_height <= 0) {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            container_height = params != null ? params.height : -1;
        }
        return container_height;
    }

    //数据管理器
    public static class DataManager {
        /**
         * Built on the main Looper, so deliverError can post failures to the UI thread whichever
         * thread created this DataManager or runs the HTTP callback.
         */
        private Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Set from the request's "group_id" entry on each dispatch and used only to decide whether
         * a splash cache strategy applies.
         */
        private String[] groupIds;
        // 传递过来的初始化回调，用于处理最终发送数据
        private AdLoader.Callback loadCallback;
        /**
         * Null on a fresh DataManager and assigned only in parseRequestParams, when the group ids
         * include a splash, re-splash or boot type.
         */
        private CacheStrategy cacheStrategy;
        // 数据加载器
        private AdLoader adLoader;
        /**
         * Read from "load_type", with DEFAULT when it is absent; it selects the cache or network
         * path in dispatchLoad and whether deliverError writes to the cache.
         */
        private AdRequest.RequestType requestType;
        // 数据加载：网络加载器
        XulHttpRequest httpRequest;
        /**
         * Set by destroy(); once true, every later error on this DataManager is dropped, and
         * nothing in this class clears it. Volatile because the posted runnable reads it on the
         * main thread.
         */
        private volatile boolean destroyed;

        /**
         * Adapts the two-argument callback to a LoadCallback: success gives (list, null) and
         * failure gives (null, reason). A null or empty adGroupId throws only when STCAdConfig
         * debug is on; otherwise it is logged and the load goes on, because the ids used for
         * loading are read from the request's "group_id" entry.
         */
        public void loadAd(AdRequest request, final Action2<List<STCAdInfoBean>, FailReason> callback, String... adGroupId) {
            if (adGroupId == null || adGroupId.length < 1) {
                if (STCAdConfig.isDeBug() ){
                    throw new IllegalArgumentException("adGroupIds argument error!");
                }
                STCAdLog.e("AdLoaderFactory：create adGroupIds argument error!");
            }

            dispatchLoad(request, new BaseAdLoader.LoadCallback() {
                @Override
                public void onSuccess(List<STCAdInfoBean> stcAdInfoBeanList) {
                    STCAdLog.d("onResult: " + stcAdInfoBeanList);
                    callback.call(stcAdInfoBeanList,null);
                }

                @Override
                public void onFail(FailReason failReason) {
                    STCAdLog.d("onResult: error "+ failReason);
                    callback.call(null,failReason);
                }
            });
        }

        /**
         * 取消正在进行的数据加载和网络请求
         */
        public void cancel() {
            // Only stops work in progress; destroyed and loadCallback are left as they are.
            if (adLoader != null) {
                adLoader.cancel();
            }
            if (httpRequest != null) {
                httpRequest.cancel();
            }
        }

        /**
         * A null request only logs, so the caller's callback is never invoked. The callback is
         * stored in the field before anything else because createLoader and deliverError read it
         * from there later.
         */
        private void dispatchLoad(AdRequest request, AdLoader.Callback callback) {
            if (request == null){
                STCAdLog.e(TAG,"AdRequest is null!");
                return;
            }
            this.loadCallback = callback;

            //整理参数
            parseRequestParams(request);

            STCAdLog.d(TAG, "load data requestType = " + requestType.name());
            // FROM_CACHE: if a strategy exists, the cached list goes to onSuccess at once, and a
            // network request follows anyway; that request's failures are then written to the
            // cache instead of reported.
            if (requestType == AdRequest.RequestType.FROM_CACHE) {
                if (cacheStrategy != null) {
                    List<STCAdInfoBean> adInfoBeans = (List<STCAdInfoBean>) cacheStrategy.getCacheAdData();
                    this.loadCallback.onSuccess(adInfoBeans);
                }

                requestFromNet(request);
            } else if (requestType == AdRequest.RequestType.DEFAULT
                    || requestType == AdRequest.RequestType.FORCE_FROM_NET) {
                // DEFAULT and FORCE_FROM_NET take the same network-only path here.
                requestFromNet(request);
            } else if (requestType == AdRequest.RequestType.ONLY_FROM_CACHE) {
                // ONLY_FROM_CACHE never uses the network; without a cache strategy, and for any
                // other request type, the callback is not called at all.
                if (cacheStrategy != null) {
                    List<STCAdInfoBean> adInfoBeans = (List<STCAdInfoBean>)cacheStrategy.getCacheAdData();
                    this.loadCallback.onSuccess(adInfoBeans);
                }
            }
        }

        // 根据网络请求得到的加载器对象拿到广告数据
        private void requestFromNet(final AdRequest request) {
            // "post_body" must be present, since getBytes() is called on it directly; with no
            // charset argument it encodes with the platform default, UTF-8 on Android.
            STCAdLog.d(TAG,"MEDIA_ID:" + request.getString("SC-ADX-MEDIA-ID"));
            STCAdLog.d(TAG,"MEDIA_TOKEN:" + request.getString("SC-ADX-MEDIA-TOKEN"));
            STCAdLog.d(TAG,"POST_BODY:" + request.getString("post_body"));
            // The new request replaces httpRequest, so cancel() stops only the most recent network
            // call.
            httpRequest = new XulHttpRequest(STCAdConfig.AD_HOST)
                    .addHeader("SC-ADX-MEDIA-ID", request.getString("SC-ADX-MEDIA-ID"))
                    .addHeader("SC-ADX-MEDIA-TOKEN", request.getString("SC-ADX-MEDIA-TOKEN"))
                    .addHeader("SC-ADX-SESSION-ID", request.getString("SC-ADX-SESSION-ID"))
                    .addHeader("Content-Type", "application/json")
                    .setBody(request.getString("post_body").getBytes())
                    .post(new XulHttpStack.ResponseHandler() {
                        @Override
                        public int onResult(XulHttpStack.HttpTask rawReq, XulHttpRequestData req, XulHttpResponse resp) {
                            STCAdLog.i(TAG, "onResult" + " code:" + resp.code);
                            // Any status other than 200, including 204 or a redirect, is reported
                            // as NETWORK_DENIED carrying the HTTP code.
                            if (resp.code != 200) { // code:200
                                deliverError(new FailReason(resp.code, FailReason.FailType.NETWORK_DENIED, new Throwable("网路异常")));
                                return 0;
                            }

                            STCAdLog.i(TAG, "headers:" + resp.headers.toString());
                            // The loader is chosen from the first Content-Type value. If the
                            // header is missing or unrecognised, the load fails.
                            adLoader = null;
                            String contentType = null;
                            if (resp.headers != null) {
                                for (String key : resp.headers.keySet()) {
                                    // Header names are compared ignoring case, so {"content-type":
                                    // ["application/json"]} still yields "application/json"; a
                                    // present key with an empty value list is skipped.
                                    if ("Content-Type".equalsIgnoreCase(key) && resp.headers.get(key) != null
                                            && !resp.headers.get(key).isEmpty()) {
                                        contentType = resp.headers.get(key).get(0);
                                        break;
                                    }
                                }
                            }
                            createLoader(contentType, request);
                            // adLoader was cleared just before createLoader, so null here means
                            // this response matched no type, not that no loader existed before.
                            if (adLoader == null) {
                                deliverError(new FailReason(resp.code, FailReason.FailType.UNKNOWN, new Throwable("数据异常")));
                                return 0;
                            }

                            // The loader was built with loadCallback and the request, so any
                            // result it delivers goes to the same callback the caller passed in.
                            adLoader.onResponse(resp);
                            return 0;
                        }
                    });
        }

        // 创建加载器对象
        private void createLoader(String contentType, AdRequest request) {
            // Any JSON or XML media type matches, ignoring case and parameters such as charset.
            if (!TextUtils.isEmpty(contentType)) {
                // Example: "Application/JSON; charset=UTF-8" becomes "application/json" and gets
                // JsonAdLoader, "application/vnd.x+xml" gets XmlAdLoader, and "text/html" leaves
                // adLoader null. Locale.ROOT keeps lower-casing stable in locales such as Turkish.
                String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (type.endsWith("/json") || type.endsWith("+json")) {
                    adLoader = new JsonAdLoader(loadCallback,request);
                } else if (type.endsWith("/xml") || type.endsWith("+xml")) {
                    adLoader = new XmlAdLoader(loadCallback,request);
                }
            }
        }

        // 失败的回掉,根据广告请求的类型，决定是直接回调给callback，还是将加载到的数据缓存到缓存管理类中
        private synchronized void deliverError(final FailReason reason) {
            // Synchronized so concurrent failures see a consistent destroyed and loadCallback
            // pair.
            STCAdLog.i(TAG, "deliverError");
            // A null loadCallback means there is no one to notify, for example after destroy() has
            // run.
            if (destroyed || loadCallback == null) {
                STCAdLog.i(TAG, "deliverError" + " mIsDestroyed:" + this.destroyed);
                return;
            }

            // For FROM_CACHE with a strategy, cached data was already delivered, so the failure is
            // recorded by caching null and the caller gets no onFail. Without a strategy it falls
            // through and is reported normally.
            if (requestType == AdRequest.RequestType.FROM_CACHE) {
                if (cacheStrategy != null) {
                    cacheStrategy.cacheAdData(null);
                    return;
                }
            }

            // onFail always runs on the main thread, and destroy() follows so that later errors
            // are ignored.
            if (XulSystemUtil.isMainThread()) {
                loadCallback.onFail(reason);
                destroy();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because destroy() may run between posting and execution,
                        // for example when another failure is delivered first.
                        if (destroyed) {
                            STCAdLog.i("deliverError", destroyed);
                            return;
                        }

                        loadCallback.onFail(reason);
                        destroy();
                    }
                });
            }

        }

        /**
         * In this class only deliverError calls it, and nothing on the success path does.
         */
        protected void destroy() {
            loadCallback = null;
            destroyed = true;
        }

        // 通过广告请求拿到组id字段，以及请求类型等参数
        private void parseRequestParams(AdRequest request) {
            // "load_type" must hold an AdRequest.RequestType and "group_id" a String[]; any other
            // type makes the cast throw ClassCastException.
            Object typeObj = request.get("load_type");
            requestType = typeObj != null ? (AdRequest.RequestType)typeObj : AdRequest.RequestType.DEFAULT;
            groupIds = (String[])request.get("group_id");
            // With no group ids, requestType is still set but the cache strategy is left as it
            // was.
            if (groupIds == null || groupIds.length == 0) {
                return;
            }

            // 组广告请求时，只在开屏和启动广告时缓存，其他广告位不做缓存处理
            List<String> groupIdList = Arrays.asList(groupIds);
            // Example: ids {splash value, any other id} select the strategy that
            // SplashAdCacheStrategy.getInstance returns for the whole array, while a list holding
            // none of the three values gets none.
            if (groupIdList.contains(STCAdType.SPLASH_AD.getValue()) || groupIdList.contains(STCAdType.RE_SPLASH_AD.getValue()) ||
                    groupIdList.contains(STCAdType.BOOT_AD.getValue())){
                cacheStrategy = SplashAdCacheStrategy.getInstance(groupIds);
            }
        }

        /**
         * Looks up the URL list under eventName in the creative's tracking events; nothing is sent
         * when the creative, its actions or the map is null. adInfoBean must be non-null because
         * posId is logged first.
         */
        public void reportTrackingEvent(final STCAdInfoBean adInfoBean, final String eventName, final STCAdInfoBean.Creative creative, final long playOffsetTime, final long adPlayOffsetTime){
            STCAdLog.v("reportTrackingEvent: " + adInfoBean.posId + " playOffsetTime: " + playOffsetTime + " adPlayOffsetTime: " + adPlayOffsetTime);
            if (creative != null && creative.adActions != null && creative.adActions.trackingEvents != null) {
                List<String> urls = creative.adActions.trackingEvents.get(eventName);
                TrackingEventData.reportTracking(urls, playOffsetTime, adPlayOffsetTime);
            }
        }

        /**
         * Sends the progress URLs the caller picked; a null or empty list sends nothing, and
         * adInfoBean only feeds the log.
         */
        public void reportProgressTrackingEvent(final STCAdInfoBean adInfoBean, List<String> progressList, final long playOffsetTime, final long adPlayOffsetTime){
            STCAdLog.v("reportProgressTrackingEvent: " + adInfoBean.posId);
            if (progressList != null && progressList.size() > 0) {
                TrackingEventData.reportTracking(progressList, playOffsetTime, adPlayOffsetTime);
            }
        }

        /**
         * Sends the ad's impression URLs, passing 0 as the ad play offset.
         */
        public void reportImpress(final STCAdInfoBean adInfoBean, final long playOffsetTime) {
            STCAdLog.v("reportImpress: " + adInfoBean.posId + " playOffsetTime: " + playOffsetTime);
            List<String> urls = adInfoBean.impressionUrls;
            TrackingEventData.reportTracking(urls, playOffsetTime, 0);
        }

        /**
         * Sends the creative's click-tracking URLs, so creative and its adActions must be
         * non-null.
         */
        public void reportClick(final STCAdInfoBean adInfoBean, final STCAdInfoBean.Creative creative, final int index, final long playOffsetTime, final long adPlayOffsetTime) {
            STCAdLog.v("reportClick: " + adInfoBean.posId + " playOffsetTime: " + playOffsetTime + " adPlayOffsetTime: " + adPlayOffsetTime);
            List<String> urls = creative.adActions.clickTracking;
            TrackingEventData.reportTracking(urls, playOffsetTime, adPlayOffsetTime);
        }

        /**
         * The code starts as "500": an image 404 gives "502", a video 400 exception gives "400",
         * and any other failure on a media file whose creativeAdType is "Linear" also gives "400".
         * For example, an IOException gives 400 on a Linear file and 500 otherwise. index must be
         * valid in creative.mediaFiles, since the URL is read from it on every path.
         */
        public void reportError(final STCAdInfoBean adInfoBean, final STCAdInfoBean.Creative creative, final int index, final long playOffsetTime, final long adPlayOffsetTime, final Exception e) {
            STCAdLog.d("reportError: " + adInfoBean.posId + " e: " + e + " playOffsetTime: " + playOffsetTime + " adPlayOffsetTime: " + adPlayOffsetTime);
            String reportErrorCode = "500";
            if (e instanceof IController.Img404Exception) {
                reportErrorCode = "502";
            } else if (e instanceof IController.VideoReport400Exception) {
                reportErrorCode = "400";
            } else if ("Linear".equals(creative.mediaFiles.get(index).creativeAdType)){
                //对于视频文件下载失败场景添加400广告错误上报
                reportErrorCode = "400";
            }

            final List<String> urls = adInfoBean.errorUrls;
            TrackingEventData.reportPlayAdError(urls, reportErrorCode, creative.mediaFiles.get(index).mediaUrl, playOffsetTime, adPlayOffsetTime);
        }

        /**
         * GETs url and parses the whole body as one JSON object. The callback gets (json, null) on
         * success, or (null, UNKNOWN reason) when the code is not 200, the body is missing, or
         * reading or parsing fails. The request replaces httpRequest, so cancel() stops it too.
         */
        public void loadUrl(String url, Action2<Object, FailReason> callback) {
            httpRequest = new XulHttpRequest(url).get(new XulHttpStack.ResponseHandler() {
                @Override
                public int onResult(XulHttpStack.HttpTask rawReq, XulHttpRequestData req, XulHttpResponse resp) {
                    STCAdLog.i(TAG, "onResult" + " code:" + resp.code);
                    // With a null callback the request is still sent and its response is ignored.
                    if (callback == null) {
                        STCAdLog.d("callback is null");
                        return 0;
                    }

                    if (resp.code != 200 || resp.data == null) {
                        callback.call(null, new FailReason(resp.code, FailReason.FailType.UNKNOWN, new Throwable("数据异常")));
                        return 0;
                    }

                    try {
                        String responseStr = Tools.inputStream2String(resp.data);
                        JSONObject jsonObject = new JSONObject(responseStr);
                        callback.call(jsonObject, null);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        callback.call(null, new FailReason(resp.code, FailReason.FailType.UNKNOWN, new Throwable("数据异常")));
                    }

                    return 0;
                }
            });
        }
    }

}
