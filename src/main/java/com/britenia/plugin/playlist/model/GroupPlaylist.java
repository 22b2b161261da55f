/*
 * Models a playlist as an ordered list of groups, each a run of consecutive source items of one
 * type, and hands those groups out one at a time. The static builders turn JSON or a SourceItem
 * list into groups through parseFrom, then set the playback settings on a new instance. next()
 * walks the groups with a cursor and a pass counter kept on the instance, so one playlist object
 * tracks one playback position. getDownloadUrls collects the media URLs of the image, video and
 * document groups for preloading.
 */
package com.britenia.plugin.playlist.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupPlaylist {
    /**
     * Returned by next() once the allowed passes are used up; a single shared instance with a null
     * type and no items.
     */
    public static final TypeSourceItems END_ITEM = new TypeSourceItems((String) null);
    /**
     * 播放方式
     */
    private String type;
    /**
     * 版本
     */
    private int version;
    /**
     * 重复次数
     * -1: 表示无限
     * 其他>0 表示次数
     */
    private int repeat;
    /**
     * 是否预加载资源
     */
    private boolean preload = false;
    private Long timeStart;
    private Long timeEnd;
    /**
     * 播放单组信息
     */
    private List<TypeSourceItems> groups = new ArrayList<>();

    /**
     * Index of the group that next() returns next; it reaches groupSize() at the end of each pass.
     */
    private int cursor = 0;
    /**
     * Passes finished so far, counted by next() and compared with repeat.
     */
    private int repeatCount = 0;

    public int groupSize() {
        return groups.size();
    }

    public boolean singleType() {
        return groups.size() == 1;
    }

    public TypeSourceItems get(int idx) {
        return groups.get(idx);
    }

    public Iterator<TypeSourceItems> iterator() {
        return groups.iterator();
    }

    public void add(TypeSourceItems g) {
        groups.add(g);
    }

    /**
     * Splits the items into groups in list order. An item joins the current group when its type
     * matches; otherwise it starts a new group. An "adpos" item always starts its own group.
     * Example: image, image, video, adpos, adpos, image gives [image, image], [video], [adpos],
     * [adpos], [image]. A null or empty list gives null.
     */
    private static List<TypeSourceItems> parseFrom(List<SourceItem> sourceItemList) {
        if (sourceItemList == null || sourceItemList.size() == 0) {
            return null;
        }

        List<TypeSourceItems> groupList = new ArrayList<>();

        {
            TypeSourceItems curGroup = null;
            for (SourceItem item : sourceItemList) {
                String curType = item.getType();
                if (curGroup == null || "adpos".equals(curType)) {
                    // 首个 or 是广告位 ==> 构建新组
                    curGroup = new TypeSourceItems(item);
                    groupList.add(curGroup);

                    continue;
                }

                // 不同组类型, 构建新组合
                boolean added = curGroup.addItem(item);
                if (!added) {
                    curGroup = new TypeSourceItems(item);
                    groupList.add(curGroup);
                }
            }
        }
        return groupList;
    }

    /**
     * Returns null only for a null object; a missing "contentList" yields a playlist with no
     * groups.
     */
    public static GroupPlaylist parse(JSONObject object) {
        if (object == null) {
            return null;
        }

        // Missing keys take the org.json defaults: empty type, version 0, preload false, and
        // repeat 0, which next() plays as a single pass.
        String type = object.optString("type");
        int version = object.optInt("version");
        int repeat = object.optInt("repeat");
        boolean preload = object.optBoolean("preload");

        GroupPlaylist playlist = new GroupPlaylist();
        playlist.repeat = repeat;
        playlist.type = type;
        playlist.version = version;
        playlist.preload = preload;

        JSONArray contentList = object.optJSONArray("contentList");
        List<TypeSourceItems> newGroup = convertToTypeSourceItems(contentList);
        if (newGroup != null && newGroup.size() > 0) {
            playlist.groups.addAll(newGroup);
        }

        return playlist;
    }

    /**
     * Maps each object element to a SourceItem the same way as SourceItem.parseFromJson. An array
     * with no object elements gives null through parseFrom.
     */
    private static List<TypeSourceItems> convertToTypeSourceItems(JSONArray contentList) {
        if (contentList == null) {
            return null;
        }

        List<SourceItem> sourceItemList = new ArrayList<>();
        // Elements that are not JSON objects make optJSONObject return null and are skipped.
        for (int i = 0; i < contentList.length(); i++) {

            JSONObject item = contentList.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String id = item.optString("id");
            String type = item.optString("type");
            String url = item.optString("url");
            String animation = item.optString("animation");
            double duration = item.optDouble("duration");
            String fillMode = item.optString("fillMode");
            JSONObject extra = item.optJSONObject("extra");

            SourceItem sourceItem = new SourceItem();
            sourceItem.setId(id);
            sourceItem.setType(type);
            sourceItem.setUrl(url);
            sourceItem.setAnimation(animation);
            sourceItem.setDuration(duration);
            sourceItem.setFillMode(fillMode);
            sourceItem.setExtra(extra);

            sourceItemList.add(sourceItem);
        }

        List<TypeSourceItems> newGroup = parseFrom(sourceItemList);
        return newGroup;


    }

    /**
     * Null for a null or empty list; otherwise a "fallback" playlist whose repeat of -1 makes
     * next() loop forever.
     */
    public static GroupPlaylist buildFromFallback(List<SourceItem> fallbackList) {
        List<TypeSourceItems> newGroup = parseFrom(fallbackList);
        if (newGroup != null && newGroup.size() > 0) {
            GroupPlaylist playlist = new GroupPlaylist();
            playlist.repeat = -1;
            playlist.type = "fallback";
            playlist.preload = false;
            playlist.version = 1;
            playlist.groups.addAll(newGroup);

            return playlist;
        }

        return null;
    }

    /**
     * Same as buildFromFallback apart from the "offline" type label.
     */
    public static GroupPlaylist buildFromOfflineList(List<SourceItem> fallbackList) {
        List<TypeSourceItems> newGroup = parseFrom(fallbackList);
        if (newGroup != null && newGroup.size() > 0) {
            GroupPlaylist playlist = new GroupPlaylist();
            playlist.repeat = -1;
            playlist.type = "offline";
            playlist.preload = false;
            playlist.version = 1;
            playlist.groups.addAll(newGroup);

            return playlist;
        }

        return null;
    }

    @Override
    public String toString() {
        return "GroupPlaylist{" +
                "type='" + type + '\'' +
                ", version=" + version +
                ", repeat=" + repeat +
                ", preload=" + preload +
                ", groups.size =" + groups.size() +
                '}';
    }

    /**
     * Hands out groups in order and, at the end of a pass, either starts over or returns END_ITEM.
     * With repeat 1 and two groups the calls give g0, g1, g0, g1, then END_ITEM: the first wrap
     * raises repeatCount to 1, which is not above 1, and the second raises it to 2. A negative
     * repeat skips the counting and loops forever; a playlist with no groups gives null.
     */
    public TypeSourceItems next() {
        if (groupSize() <= 0) {
            return null;
        }

        if (cursor < groupSize()) {
            return groups.get(cursor++);
        }

        // repeat < 0 时无限循环
        if (repeat >= 0) {
            repeatCount++;
            if (repeatCount > repeat) {
                // The cursor stays at the end, so each later call raises repeatCount again and
                // returns END_ITEM again.
                return END_ITEM;
            }
        }

        cursor = 0;
        return groups.get(cursor++);
    }

    /**
     * 是否需要预加载
     */
    public boolean isPreload() {
        return preload;
    }

    public static final Set<String> DOCUMENTS_TYPES = new HashSet<>();

    static {
        DOCUMENTS_TYPES.add("pdf");
        DOCUMENTS_TYPES.add("word");
        DOCUMENTS_TYPES.add("excel");
        DOCUMENTS_TYPES.add("powerpoint");
    }

    public boolean isLoop() {
        return repeat == -1;
    }

    /**
     * 获取所有需要下载的文件资源url
     */
    public List<String> getDownloadUrls() {
        // A HashSet drops URLs shared by several items, so the list has no duplicates and no set
        // order. Only image, video and DOCUMENTS_TYPES groups contribute, with URLs taken from
        // getAllUrls.
        Set<String> urls = new HashSet<>();

        int size = groupSize();
        if (size <= 0) {
            return new ArrayList<>(urls);
        }

        for (TypeSourceItems items : groups) {
            String type = items.getType();
            if ("image".equals(type)) {
                List<String> typeUrls = items.getAllUrls();
                urls.addAll(typeUrls);

            } else if ("video".equals(type)) {
                List<String> typeUrls = items.getAllUrls();
                urls.addAll(typeUrls);

            } else if (DOCUMENTS_TYPES.contains(type)) {
                List<String> typeUrls = items.getAllUrls();
                urls.addAll(typeUrls);
            }
        }

        return new ArrayList<>(urls);
    }
}
