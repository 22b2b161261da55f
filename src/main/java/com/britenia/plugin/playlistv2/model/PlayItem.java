package com.britenia.plugin.playlistv2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of "contentList": its layers (layout) are shown together for duration seconds.
 * Gson fills it from the JSON keys id, name, duration and layout.
 */
public class PlayItem {
    private String id;
    private String name;
    /**
     * 播放时长(秒)
     */
    private double duration;
    /**
     * 图层列表; an entry without "layout" has no layers.
     */
    private List<Item> layout = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getDuration() {
        return duration;
    }

    /**
     * May be fractional: 2.5 means 2500 ms.
     */
    public void setDuration(double duration) {
        this.duration = duration;
    }

    public List<Item> getLayout() {
        return layout;
    }

    /**
     * null is accepted; containsVideo then reports no video.
     */
    public void setLayout(List<Item> layout) {
        this.layout = layout;
    }

    /**
     * Whether any layer is a video.
     */
    public boolean containsVideo() {
        // A null list comes only from setLayout or an explicit JSON null; a missing key keeps the
        // empty list.
        if (layout == null) {
            return false;
        }
        // A null entry in the list throws NullPointerException at getType.
        for (Item item : layout) {
            // Case-sensitive, so "Video" is not counted.
            if ("video".equals(item.getType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "PlayItem{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", duration=" + duration +
                ", layout=" + layout +
                '}';
    }
}
