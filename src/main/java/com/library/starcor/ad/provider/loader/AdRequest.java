/*
 * Builds the parameters of one ad request as a JSONObject. The private constructor fills in the
 * load type, media id, token and session id. Builder collects caller values in a map; build copies
 * them in and derives a nested post_body with aid, device, user and app sections. User and media
 * info objects end up only inside post_body. getString and get return "" or null for a missing key
 * instead of throwing.
 */
package com.library.starcor.ad.provider.loader;

import android.os.Build;

import com.library.starcor.ad.External.STCAd;
import com.library.starcor.ad.External.bean.ClientType;
import com.library.starcor.ad.External.bean.InitData;
import com.library.starcor.ad.External.bean.UserInfo;
import com.library.starcor.ad.External.bean.VideoInfo;
import com.library.starcor.ad.utils.ContextUtil;
import com.library.starcor.ad.utils.Tools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告请求参数模型
 */
public final class AdRequest extends JSONObject {

    /**
     * 开屏
     */
    public static final String SPLASH_GROUP_ID = "splash";

    /**
     * 再露开屏
     */
    public static final String RE_SPLASH = "re-splash";

    /**
     * 暂停
     */
    public static final String PAUSE_GROUP_ID = "pause";

    /**
     * 视频播放画中画
     */
    public static final String VIDEO_FLOATING_GROUP_ID = "video-floating";

    /**
     * 频道切换
     */
    public static final String CHANNEL_CHANGE_GROUP_ID = "channel-change";

    /**
     * 开机
     */
    public static final String BOOT_GROUP_ID = "boot";

    /**
     * 播前广告
     */
    public static final String PRE_ROLL_GROUP_ID = "pre-roll";
    /**
     * 中帖广告
     */
    public static final String MID_ROLL_GROUP_ID = "mid-roll";
    /**
     * 播后广告
     */
    public static final String POST_ROLL_GROUP_ID = "post-roll";

    /**
     * 横幅广告 ~ 滚动banner
     */
    public static final String BANNER_ROLLING = "banner-rolling";
    /**
     * 横幅广告 ~ 详情页
     */
    public static final String BANNER_DETAIL = "banner-detail";
    /**
     * 横幅广告 ~ 首页
     */
    public static final String BANNER_HOME = "banner-home";
    /**
     * 横幅广告 ~ 播放页退出
     */
    public static final String BANNER_PLAY_EXIT = "banner-play-exit";
    /**
     * 横幅广告 ~ 退出
     */
    public static final String BANNER_EXIT = "banner-exit";
    /**
     * 广告组 ~ ID
     */
    public static final String AD_GROUP_ID = "group_id";

    /**
     * 媒资资料
     */
    public static final String MEDIA_INFO = "media_info";

    /**
     * 自定义负载
     */
    public static final String POST_BODY = "post_body";

    /**
     * 业务方标识
     */
    public static final String SC_ADX_MEDIA_ID = "SC-ADX-MEDIA-ID";
    /**
     * 业务方校验标识~秘钥
     */
    public static final String SC_ADX_MEDIA_TOKEN = "SC-ADX-MEDIA-TOKEN";
    /**
     * 每次会话的唯一标识
     */
    public static final String SC_ADX_SESSION_ID = "SC-ADX-SESSION-ID";
    /**
     * 用户信息
     */
    public static final String USER_INFO = "user_info";
    /**
     * 加载数据的方式
     */
    public static final String LOAD_TYPE = "load_type";

    /**
     * Without init data the media id and token become empty strings rather than failing; LOAD_TYPE
     * holds the enum object itself, not its name.
     */
    private AdRequest() {
        try {
            //网络请求参数 init
            InitData initData = STCAd.getInitData();
            put(LOAD_TYPE, RequestType.DEFAULT);//初始化请求方式
            put(SC_ADX_MEDIA_ID, initData != null ? initData.getAdMediaId() : "");//media id
            put(SC_ADX_MEDIA_TOKEN, initData != null ? initData.getAdMediaToken() : "");
            put(SC_ADX_SESSION_ID, Tools.getUUID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chainable; a put failure is only printed, and, as with org.json put, a null value removes
     * the key instead of storing null.
     */
    public AdRequest setParam(String key, String value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Callers cannot tell an absent key from a stored empty string, since both come back as "".
     */
    @Override
    public String getString(String key) {
        try {
            return super.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public Object get(String key) {
        try {
            return super.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only DEFAULT is set by the constructor; a caller can replace it through
     * Builder.setParam(LOAD_TYPE, ...).
     */
    public enum RequestType {
        //加载方式
        DEFAULT(), FROM_CACHE(), FORCE_FROM_NET(), ONLY_FROM_CACHE();
    }

    public static class Builder {

        /**
         * Values keep their Java types here, such as String[] for group ids, UserInfo and
         * VideoInfo, until build converts them; a repeated key replaces the earlier value.
         */
        private final HashMap<String, Object> param = new HashMap<>();
        /**
         * Captured once when the builder is created and used by the device, app and geo sections;
         * the AdRequest constructor makes its own separate getInitData() call.
         */
        private InitData mInitData = null;

        public Builder() {
            mInitData = STCAd.getInitData();
        }

        public Builder setParam(String key, Object value) {
            param.put(key, value);
            return this;
        }

        public AdRequest build() {
            AdRequest params = new AdRequest();

            // post_body is rebuilt from the whole map after every entry, so any caller value under
            // POST_BODY is overwritten. With an empty map the loop never runs and no post_body is
            // added.
            for (Map.Entry<String, Object> paramEntry : param.entrySet()) {
                String key = paramEntry.getKey();
                Object value = paramEntry.getValue();
                try {
                    params.put(key, value);
                    //处理post body json格式转换
                    params.put(POST_BODY, buildPostBody(param));
                    // Removed on every pass because their content already sits in post_body as
                    // user and app.content, so they never remain at the top level.
                    params.remove(USER_INFO);
                    params.remove(MEDIA_INFO);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return params;
        }

        /**
         * AD_GROUP_ID must be absent or a String[]; any other type throws ClassCastException,
         * which build does not catch. Example: {"splash","pause"} gives aid ["splash","pause"],
         * and an absent key gives an empty aid array.
         */
        private JSONObject buildPostBody(HashMap<String, Object> param) throws JSONException {
            JSONObject obj = new JSONObject();
            JSONArray aid_array = new JSONArray();
            String[] group_id = (String[]) (param != null ? param.get(AD_GROUP_ID) : "");
            for (int i = 0; group_id != null && i < group_id.length; i++) {
                aid_array.put(i, group_id[i]);
            }

            // A missing user info becomes new UserInfo(""), so the user section is always present.
            UserInfo userInfo = param != null ? (UserInfo) param.get(USER_INFO) : new UserInfo("");
            if (userInfo == null) {
                userInfo = new UserInfo("");
            }
            obj.put("aid", aid_array);
            obj.put("device", buildDeviceInfo());
            obj.put("user", userInfo.transformUserJson());
            obj.put("app", buildAppInfo(param));
            return obj;
        }

        /**
         * dpid and idfa are always empty, os is the fixed value 5, and devicetype falls back to
         * ClientType.STB without init data.
         */
        private JSONObject buildDeviceInfo() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("ua", Tools.getCurrentUserAgent());
            obj.put("geo", buildDeviceGeoInfo());
            obj.put("did", Tools.getUniqueId(ContextUtil.getContext()));
            obj.put("dpid", "");
            obj.put("idfa", "");
            obj.put("mac", Tools.getMac());
            obj.put("carrier", Tools.getCarrier());
            obj.put("devicetype", mInitData != null ? mInitData.getClientType().getValue() : ClientType.STB.getValue());
            obj.put("make", Build.MANUFACTURER);
            obj.put("model", Build.MODEL);
            obj.put("os", 5);
            obj.put("osv", Build.VERSION.RELEASE);
            obj.put("w", Tools.getDisplayWidth());
            obj.put("h", Tools.getDisplayHeight());
            obj.put("connectiontype", Tools.getNetworkType());
            return obj;
        }

        /**
         * Without init data, id, ver, bundle and sectioncat are empty strings; content is added
         * only when a VideoInfo is present.
         */
        private JSONObject buildAppInfo(HashMap<String, Object> param) throws JSONException {
            JSONObject obj = new JSONObject();
            VideoInfo mediaJson = param != null ? (VideoInfo) param.get(MEDIA_INFO) : null;
            obj.put("id", mInitData != null ? mInitData.getAdMediaId() : "");
            obj.put("ver", mInitData != null ? mInitData.getApkVersion() : "");
            obj.put("bundle", mInitData != null ? mInitData.getApkPackage() : "");
            obj.put("sectioncat", mInitData != null ? mInitData.getSectioncat() : "");
            if (mediaJson != null) {
                obj.put("content", mediaJson.transformMediaJson());
            }
            return obj;
        }

        private JSONObject buildDeviceGeoInfo() throws JSONException {
            JSONObject geo = new JSONObject();
            // 位置类型: 1 为 GPS, 3 为使用配置的区域码, 其余由 Tools 判断
            int type = mInitData != null ? mInitData.getLocationType() : 2;
            // Only a configured 3 survives; any other value, including the fallback 2, is replaced
            // by Tools.getLocationType(). Example: a configured 1 for which Tools returns 1 puts
            // getGPSLocation()[0] and [1], narrowed to float, as lat and lon.
            type = (type != 3) ? Tools.getLocationType() : type;
            geo.put("type", type);
            if (type == 1) {
                double[] locationInfo = Tools.getGPSLocation();
                geo.put("lat", (float) locationInfo[0]);
                geo.put("lon", (float) locationInfo[1]);
            } else if (type == 3) {
                geo.put("region", mInitData != null ? mInitData.getRegionCode() : "");
            }
            // country, prov and city are always sent empty, whatever the location type.
            geo.put("country", "");
            geo.put("prov", "");
            geo.put("city", "");
            return geo;
        }
    }
}
