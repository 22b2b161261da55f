/*
 * Holds one media entry of a playlist and converts it to and from JSON. Every setter stores its
 * value as given except setUrl, which makes a relative URL absolute with the host prefix from
 * AppInfo unless told to keep it raw.
 */
package com.britenia.plugin.playlist.model;

import com.britenia.sunday.plugin.base.AppInfo;

import org.json.JSONObject;

/**
 * 源信息数据定义
 */
public class SourceItem {
    private String id;
    /**
     * 类型
     * image-图片
     * video-视频
     */
    private String type;
    /**
     * 源地址(图、视频)
     */
    private String url;
    /**
     * 动画方式
     */
    private String animation;
    /**
     * 持续时长(秒)
     */
    private double duration;
    /**
     * 拉伸方式
     */
    private String fillMode;
    /**
     * 其他
     */
    private JSONObject extra;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        setUrl(url, false);
    }

    /**
     * Any URL starting with "http", https included, is stored unchanged. Otherwise "img/a.png" and
     * "/img/a.png" both become the host prefix followed by "/img/a.png", and null stays null. Pass
     * raw as true to store a relative URL unmodified.
     */
    public void setUrl(String url, boolean raw) {

        // 相对地址补全主机前缀
        if (url != null
                && !url.startsWith("http")
                && !raw) {

            boolean sep = false;
            if (url.startsWith("/")) {
                sep = true;
            }

            url = AppInfo.getHostPrefix() + (sep ? url : ("/" + url));

        }


        this.url = url;
    }

    public String getAnimation() {
        return animation;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getFillMode() {
        return fillMode;
    }

    public void setFillMode(String fillMode) {
        this.fillMode = fillMode;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        return this.toJSON().toString();
    }

    /**
     * A null field is left out of the object, because org.json's put removes the key when given a
     * null value.
     */
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("type", type);
            o.put("url", url);
            o.put("animation", animation);
            o.put("duration", duration);
            o.put("fillMode", fillMode);
            o.put("extra", extra);
        } catch (Exception e) {

        }
        return o;
    }

    /**
     * Uses the same optX defaults as GroupPlaylist's content parser and goes through setUrl, so a
     * relative URL in the JSON gets the host prefix.
     */
    public static SourceItem parseFromJson(JSONObject jsonObject) {
        String id = jsonObject.optString("id");
        String type = jsonObject.optString("type");
        String url = jsonObject.optString("url");
        String animation = jsonObject.optString("animation");
        double duration = jsonObject.optDouble("duration");
        String fillMode = jsonObject.optString("fillMode");
        JSONObject extra = jsonObject.optJSONObject("extra");

        SourceItem item = new SourceItem();
        item.setId(id);
        item.setType(type);
        item.setUrl(url);
        item.setAnimation(animation);
        item.setDuration(duration);
        item.setFillMode(fillMode);
        item.setExtra(extra);

        return item;
    }
}
