/*
 * Holds static settings for the ad SDK and starts it at most once per process. setUrl, setMediaId
 * and setMediaToken must be called before doInit, which reads them. A call made while url is empty
 * returns before the one-time flag is set, so a later call can still initialise. Once the flag is
 * set, later calls are refused even if the SDK reported failure.
 */
package com.britenia.plugin.ad;

import android.content.Context;
import android.text.TextUtils;

import com.library.starcor.ad.External.STCAd;
import com.library.starcor.ad.External.bean.ClientType;
import com.library.starcor.ad.External.bean.InitData;
import com.library.starcor.ad.External.bean.STCAdType;
import com.library.starcor.ad.listener.InitCallback;
import com.library.starcor.ad.view.mediafile.DisplayConfig;
import com.britenia.sunday.plugin.base.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdSdkInit {

    public static final String TAG = "AdSdkInit";

    /**
     * Set to true by the first doInit call that passes the url check; it is never reset.
     */
    private static AtomicBoolean initiated = new AtomicBoolean(false);

    // 主机地址
    private static String url = null;

    // 媒体id
    private static String mediaId = null;

    // 媒体token
    private static String mediaToken = null;

    public static void doInit(Context context) {
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "url cannot be empty");
            return;
        }

        // getAndSet makes the check and the claim a single step, so two threads calling doInit
        // together cannot both proceed.
        boolean old = initiated.getAndSet(true);
        if (old) {
            Log.w(TAG, "sdk is already initiated");
            return;
        }

        //暂停广告显示配置
        Map<STCAdType,DisplayConfig> displayConfigMap = new HashMap<>();
        // Applies a 50 corner fillet to video pause ads only; other ad types get no display
        // config.
        DisplayConfig displayConfig = new DisplayConfig();
        displayConfig.setDisplayFillet(50f);
        displayConfigMap.put(STCAdType.VIDEO_PAUSE_AD, displayConfig);
        // An empty or null mediaId or mediaToken is replaced by a placeholder string instead of
        // being sent empty.
        InitData initData =  new InitData()
                .setApkVersion("1.3")
                .setApkPackage("com.britenia.sunday")
                .setLocationType(3)
                .setClientType(ClientType.STB)
                .setHostUrl(url)
                .setAdMediaId(TextUtils.isEmpty(mediaId) ? "YOUR_AD_MEDIA_ID" : mediaId)
                .setAdMediaToken(TextUtils.isEmpty(mediaToken) ? "YOUR_AD_MEDIA_TOKEN" : mediaToken)
                .setDisplayConfigMap(displayConfigMap)
                .setMediaPlayerLib(0); //媒体播放器库

        // The callback only logs the outcome; a failed init is not retried.
        STCAd.init(context, initData, new InitCallback() {
            @Override
            public void onResult(boolean success, String message) {
                Log.i(TAG, "onResult: " + success + " message: " + message);
            }
        });
    }

    public static void setUrl(String url) {
        AdSdkInit.url = url;
    }


    public static void setMediaId(String mediaId) {
        AdSdkInit.mediaId = mediaId;
    }

    public static void setMediaToken(String mediaToken) {
        AdSdkInit.mediaToken = mediaToken;
    }
}
