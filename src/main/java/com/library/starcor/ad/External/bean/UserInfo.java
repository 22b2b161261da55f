/*
 * Builds the user part of an ad request. Chained setters fill profile fields and a string map of
 * extra entries, and transformUserJson turns them into a JSONObject with id, yob, gender and
 * keywords plus an ext object from buildExtInfo. The vip value reaches the JSON only through the
 * ext map, because setVip also stores it there and transformUserJson never writes the vip field
 * itself.
 */
package com.library.starcor.ad.External.bean;

import android.text.TextUtils;

import com.library.starcor.ad.utils.Tools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfo {
    private int vip = 0; //是否为VIP：0：非VIP；1：VIP
    private String yob = "";
    private String userId = "";
    private String gender = "";
    private String keywords = "";
    private Map<String, String> extMap = new HashMap<>();

    public UserInfo(String userId) {
        this.userId = userId;
    }

    /**
     * @param vip 是否为VIP：0：非VIP；1：VIP
     */
    public UserInfo setVip(int vip) {
        this.vip = vip;
        // Stored as a string under "vip" so it appears in ext, e.g. setVip(1) yields "vip":"1"; a
        // later addExtInfo("vip", ...) overwrites it.
        extMap.put("vip", String.valueOf(vip));
        return this;
    }

    public UserInfo setYob(String yob) {
        this.yob = yob;
        return this;
    }

    public UserInfo setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public UserInfo setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public UserInfo setKeywords(String keywords) {
        this.keywords = keywords;
        return this;
    }

    public UserInfo addExtInfo(String key, String value) {
        // Null or empty keys are dropped, and a repeated key replaces the earlier value.
        if (!TextUtils.isEmpty(key)) {
            extMap.put(key, value);
        }
        return this;
    }

    public int getVip() {
        return vip;
    }

    public String getUserId() {
        return userId;
    }

    public String getYob() {
        return yob;
    }

    public String getGender() {
        return gender;
    }

    public String getKeywords() {
        return keywords;
    }

    public JSONObject transformUserJson() {
        JSONObject object = new JSONObject();
        try {
            // A null or empty userId throws IllegalArgumentException; the catch below handles only
            // JSONException, so this reaches the caller and no object is returned.
            if (!TextUtils.isEmpty(userId)) {
                object.put("id", Tools.transformNull(userId));
            } else {
                throw new IllegalArgumentException("userId is null!");
            }
            object.put("yob", Tools.transformNull(yob));
            object.put("gender", Tools.transformNull(gender));
            object.put("keywords", Tools.transformNull(keywords));
            object.put("ext", buildExtInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public JSONObject buildExtInfo() {
        JSONObject object = new JSONObject();
        if (!extMap.isEmpty()) {
            for (Map.Entry<String, String> entry : extMap.entrySet()) {
                try {
                    // putOpt skips an entry whose value is null, so null values added through
                    // addExtInfo are left out of ext.
                    object.putOpt(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return object;
    }
}
