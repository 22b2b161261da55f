/*
 * Holds one run of source items that share a type, as built by GroupPlaylist, with a cursor for
 * stepping through them once. addItem keeps the run to one type, next() and get() read it, and
 * getAllUrls turns the items' URLs into download URLs, rewriting image parameters depending on the
 * device.
 */
package com.britenia.plugin.playlist.model;

import android.text.TextUtils;

import com.britenia.plugin.utils.DeviceUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 相同type的资源item
 * eg:
 * 均为image
 */
public class TypeSourceItems {
    private String type;
    private boolean loop;
    private List<SourceItem> sourceItemList = new ArrayList<>();
    private int cursor = 0;

    /**
     * A null item leaves type null and the list empty.
     */
    public TypeSourceItems(SourceItem item) {
        if (item == null) {
            return;
        }
        this.type = item.getType();
        sourceItemList.add(item);
    }

    public TypeSourceItems(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public Iterator<SourceItem> iterator() {
        return sourceItemList.iterator();
    }

    /**
     * 添加同类型的item
     *
     * @return 是否添加成功
     */
    public boolean addItem(SourceItem item) {
        String curType = item.getType();
        if (!this.type.equals(curType)) {
            return false;
        }

        sourceItemList.add(item);
        return true;
    }

    public int itemSize() {
        return sourceItemList.size();
    }

    public List<String> getAllUrls() {
        List<String> urls = new ArrayList<>();

        for (SourceItem item : sourceItemList) {
            String url = item.getUrl();

            // 老设备资源降级
            if (DeviceUtil.isErshizhiLowDevice()) {
                if (TextUtils.equals("image", item.getType())) {

                    // 判断参数
                    boolean needsB5Param = false;
                    // On low devices, an image gets "@b_5," inserted when its URI path has "@"
                    // after the first character and no "b_" after it: ".../a.jpg@w_100" becomes
                    // ".../a.jpg@b_5,w_100". A URL that fails to parse leaves needsB5Param false,
                    // so the URL is kept as is.
                    try {
                        URI uri = URI.create(url);
                        String path = uri.getPath();
                        int idx = path.indexOf("@");

                        if (idx > 0) {
                            String params = path.substring(idx);
                            needsB5Param = !params.contains("b_");
                        }
                    } catch (Exception e) {
                    }

                    if (needsB5Param) {
                        // replace rewrites every "@" in the whole URL, not only the one found in
                        // the path.
                        url = url.replace("@", "@b_5,");
                    }


                }
            } else if (TextUtils.equals("image", item.getType()) && !"fill".equalsIgnoreCase(item.getFillMode())
                    && url.contains("@") && !url.contains("b_")) {
                // The same b_80 rewrite ImagePlayer makes before its cache lookup, so the preloaded
                // file is the one it looks for.
                url = url.replace("@", "@b_80,");
            }
            urls.add(url);
        }
        return urls;
    }

    public void resetCursor() {
        cursor = 0;
    }

    /**
     * Steps through the items once; after the last item it keeps returning null until
     * resetCursor() is called.
     */
    public SourceItem next() {

        if (sourceItemList == null || sourceItemList.isEmpty()) {
            return null;
        }

        if (cursor < itemSize()) {
            return sourceItemList.get(cursor++);
        }

        return null;
    }

    public SourceItem get(int idx) {
        // Only the upper bound is checked; a negative index throws IndexOutOfBoundsException from
        // List.get.
        if (idx >= itemSize()) {
            return null;
        }
        return sourceItemList.get(idx);
    }

    public boolean remove(SourceItem item) {
        // SourceItem does not override equals, so only the same instance is removed.
        return sourceItemList.remove(item);
    }
}
