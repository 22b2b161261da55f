/*
 * Collects the options a host app supplies when starting the ad library, through chained setters
 * that each return the same instance. Per-instance values such as package, version, location,
 * region, media id and token, client type, player choice and display configs stay in fields read
 * back through getters. The host URL, debug flag, cache switches and surface flag instead go
 * straight into STCAdConfig's static fields, so they take effect globally as soon as the setter
 * runs, whatever happens to this object afterwards.
 */
package com.library.starcor.ad.External.bean;

import android.text.TextUtils;

import com.library.starcor.ad.External.STCAdConfig;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.utils.Tools;
import com.library.starcor.ad.view.mediafile.DisplayConfig;

import java.util.HashMap;
import java.util.Map;

public class InitData {

    /**
     * Starts as STB (code 7), so getClientType returns STB unless setClientType has picked another
     * constant.
     */
    private ClientType clientType = ClientType.STB;
    //应用版本号，如：1.0.0
    private String apkVersion = "";
    //应用包名，如：com.android.test
    private String apkPackage = "";
    //地区类型，0：无；1：境内；2：港澳台；3：海外
    private int locationType = 2;

    //地区代码：GuangZhou, Beijing, Shanghai，如果locationType != 1，赋值国家代码 如：hk
    private String regionCode = "";

    //媒资id
    private String adMediaId = "";

    //媒资token
    private String adMediaToken = "";

    //mid-roll广告插入时，快进回调mid-roll,如果为0，不回调
    private int midRollForwardCallbackTime = 5000;

    //splice id
    private String sectioncat = "";

    /**
     * Starts empty; setDisplayConfigMap swaps in the caller's map reference without a null check,
     * so the getter can return null after setDisplayConfigMap(null).
     */
    private Map<STCAdType, DisplayConfig> displayConfigMap = new HashMap<>();

    /**
     * Player library selector values; setMediaPlayerLib stores any int without checking it is one
     * of these three, and the default is the system player (0).
     */
    public static final int PLAYER_LIB_SYSTEM = 0;
    public static final int PLAYER_LIB_EXO = 1;
    public static final int PLAYER_LIB_IJK = 2;
    private int mediaPlayerLib = PLAYER_LIB_SYSTEM;

    /**
     * A null or empty URL is ignored and the current STCAdConfig.AD_HOST is kept; a non-empty
     * value is logged and replaces the global host.
     */
    public InitData setHostUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            STCAdLog.d("setAdHost() called with: url = [" + url + "]");
            STCAdConfig.AD_HOST = url;
        }
        return this;
    }

    public InitData setDebugMode(boolean isDeBug) {
        STCAdConfig.setDebugMode(isDeBug);
        return this;
    }

    /**
     * Stored as given with no range check, so negative values are kept unchanged.
     */
    public InitData setMidRollForwardCallbackTime(int callProgress) {
        midRollForwardCallbackTime = callProgress;
        return this;
    }

    public int getMidRollForwardCallbackTime() {
        return midRollForwardCallbackTime;
    }

    public String getApkVersion() {
        return apkVersion;
    }

    public String getApkPackage() {
        return apkPackage;
    }

    public String getSectioncat() {
        return sectioncat;
    }

    public int getLocationType() {
        return locationType;
    }

    public String getRegionCode() {
        return regionCode;
    }

    /**
     * Enum.valueOf(name()) maps the constant from Tools onto this enum by its name, so it throws
     * IllegalArgumentException if that name has no match in ClientType.
     */
    public ClientType getClientType() {
        if (null == clientType) {
            clientType = ClientType.valueOf(Tools.getClientType().name());
        }
        return clientType;
    }

    public String getAdMediaId() {
        return adMediaId;
    }

    public String getAdMediaToken() {
        return adMediaToken;
    }

    public int getMediaPlayerLib() {
        return mediaPlayerLib;
    }

    public InitData setApkVersion(String apkVersion) {
        this.apkVersion = apkVersion;
        return this;
    }

    public InitData setApkPackage(String apkPackage) {
        this.apkPackage = apkPackage;
        return this;
    }

    public InitData setSectioncat(String sectioncat) {
        this.sectioncat = sectioncat;
        return this;
    }

    /**
     * The four cache setters write STCAdConfig statics rather than instance fields, so the last
     * call made through any InitData decides the value for the whole process.
     */
    public InitData setSplashAdCache(boolean isCache) {
        STCAdConfig.SPLASH_AD_CACHE_EXT_STORAGE = isCache;
        return this;
    }

    public InitData setBootAdCache(boolean isCache) {
        STCAdConfig.BOOT_AD_CACHE_EXT_STORAGE = isCache;
        return this;
    }

    public InitData setChannelAdCache(boolean isCache) {
        STCAdConfig.CHANNEL_AD_USE_CACHE = isCache;
        return this;
    }

    public InitData setVolumeAdCache(boolean isCache) {
        STCAdConfig.VOLUME_AD_USE_CACHE = isCache;
        return this;
    }

    public InitData setLocationType(int locationType) {
        this.locationType = locationType;
        return this;
    }

    public InitData setRegionCode(String regionCode) {
        this.regionCode = regionCode;
        return this;
    }

    /**
     * valueOf(name()) resolves to the same constant that was passed in; a null argument throws
     * NullPointerException from name() before anything is stored.
     */
    public InitData setClientType(ClientType clientType) {
        this.clientType = ClientType.valueOf(clientType.name());
        return this;
    }

    public InitData setAdMediaId(String adMediaId) {
        this.adMediaId = adMediaId;
        return this;
    }

    public InitData setAdMediaToken(String adMediaToken) {
        this.adMediaToken = adMediaToken;
        return this;
    }

    /**
     * Writes the global STCAdConfig.IS_SURFACE_DESTORY flag, not a field of this instance.
     */
    public InitData setSurfaceDismiss(boolean surfaceDestory) {
        STCAdConfig.IS_SURFACE_DESTORY = surfaceDestory;
        return this;
    }

    public InitData setMediaPlayerLib(int mediaPlayerLib) {
        this.mediaPlayerLib = mediaPlayerLib;
        return this;
    }

    public Map<STCAdType, DisplayConfig> getDisplayConfigMap() {
        return displayConfigMap;
    }

    public InitData setDisplayConfigMap(Map<STCAdType, DisplayConfig> displayConfigMap) {
        this.displayConfigMap = displayConfigMap;
        return this;
    }
}
