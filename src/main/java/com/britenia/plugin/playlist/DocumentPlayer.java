/*
 * Plays documents as slideshows: each item's URL points to a JSON description whose pages are
 * shown one after another in a ViewSwitcher. play resets the item cursor and calls playNext.
 * innerShowItem sets the animations, and asyncLoadInfo fetches the JSON on a single background
 * executor, from the media cache or over HTTP, then posts showInternal through Worker.M.
 * showInternal splits the item's duration across the pages, and loadItem walks them, each page
 * loaded by Glide and advanced by a TimedTask, until the last page ends the item and playNext
 * moves on. The stopped flag, set by stop, makes pending loads and page steps return.
 */
package com.britenia.plugin.playlist;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.britenia.plugin.cache.CacheFile;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.image.player.transformations.Animators;
import com.britenia.plugin.image.player.view.ViewSwitcher;
import com.britenia.plugin.playlist.model.GroupPlaylist;
import com.britenia.plugin.playlist.model.SourceItem;
import com.britenia.plugin.playlist.model.TypeSourceItems;
import com.britenia.plugin.playlist.util.ImageConverter;
import com.britenia.plugin.utils.DeviceUtil;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentPlayer extends BasePlayer {
    private static final String TAG = "DocumentPlayer";
    private ViewSwitcher mPlayer;
    private TypeSourceItems sources;
    private DocumentInfo info;
    private TimedTask timedTask;
    /**
     * Holds the URI of the drawable last handed to the switcher; a later load of the same URI is
     * not set again, only reported through onShow.
     */
    private Object currentTag = null;
    /**
     * Single thread, so document descriptions load one at a time in submission order;
     * asyncLoadInfo recreates it on demand after stop nulls it.
     */
    private ExecutorService service;
    /**
     * Set by stop and never cleared in the shown code; the background load, showInternal and
     * loadItem all check it.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * The current page's Glide target, replaced for each page and cleared on stop so that a late
     * image is not delivered to a removed view.
     */
    private CustomTarget<Drawable> target;

    public DocumentPlayer(FrameLayout container) {
        super(container);
        service = Executors.newSingleThreadExecutor();
    }


    @Override
    public void play(TypeSourceItems sources) {
        this.sources = sources;
        initPlayer();
        // The source cursor is reset before the first next() call made by playNext.
        this.sources.resetCursor();
        playNext();
    }

    @Override
    public void stop() {
        // getAndSet lets the teardown run only once; a second stop returns at once.
        if (stopped.getAndSet(true)) {
            return;
        }
        if (timedTask != null) {
            timedTask.cancel();
            timedTask = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            removePlayView(mPlayer);
            mPlayer.setVisibility(View.GONE);
            mPlayer = null;
        }
        if (target != null) {
            Glide.with(getContext().getApplicationContext()).clear(target);
            target = null;
        }
        if (service != null) {
            try {
                // shutdown does not interrupt a running load; that load's result is dropped by its
                // stopped check before anything is posted.
                service.shutdown();
            } catch (Exception e) {

            }
            service = null;
        }
    }

    private void innerShowItem(final SourceItem item) {
        // When sources.next() returns null, playback ends with onFinished.
        if (item == null) {
            onFinished();
            return;
        }
        String animation = item.getAnimation();
        // Animations are chosen by name and set on the switcher before the description is fetched.
        Pair<Animator, Animator> animator = Animators.parseAnimatorByName(animation);
        mPlayer.setInAnimation(animator.first);
        mPlayer.setOutAnimation(animator.second);
        asyncLoadInfo(item);
    }

    private void showInternal(SourceItem item, DocumentInfo info) {
        // showInternal arrives later through Worker.M, and the player may have been stopped in the
        // meantime.
        if (stopped.get()) {
            return;
        }
        // A null info means the read or the parse failed; the item is reported and skipped, not
        // retried.
        if (info == null) {
            onItemError(item.getId(), "读取文档信息失败");
            playNext();
            return;
        }
        List<PageItem> pages = info.getPages();
        if (pages == null || pages.isEmpty()) {
            onItemError(item.getId(), "文档内容列表为空");
            playNext();
            return;
        }

        int cnt = pages.size();
        // Duration is in seconds and is split evenly with integer division: 10.0 s over 3 pages
        // gives 10000 / 3 = 3333 ms per page, and the 1 ms remainder is dropped.
        long duration = (long) (item.getDuration() * 1000.0);
        long itemDuration = (duration / cnt);
        loadItem(item, pages, 0, itemDuration);
        Log.i(TAG, "image duration " + duration);
        // Start is reported once per item, after the first page's load has been issued, while
        // onShow fires for each page shown.
        onItemStart(item.getId());
    }

    private void asyncLoadInfo(final SourceItem item) {
        if (service == null) {
            service = Executors.newSingleThreadExecutor();
        }
        Runnable r = () -> {
            String url = item.getUrl();
            // The cache is keyed by the document URL; when a cached copy exists it is read from
            // disk and no network request is made.
            CacheFile cacheFile = MediaCacheHelper.cachePath(url);
            DocumentInfo info = null;
            if (cacheFile.exists()) {
                File file = cacheFile.toFile();
                try {
                    String content = IOUtil.toString(new FileInputStream(file));
                    info = parse(content);
                } catch (Exception e) {
                    Log.e(TAG, "读取文档信息失败", e);
                }
            } else {
                HttpUrlSource source = null;
                try {
                    source = new HttpUrlSource(url);
                    source.setTimeout(5000L, 5000L);
                    source.open();
                    InputStream is = source.getInputStream();
                    String resp = IOUtil.toString(is);
                    // Any failure leaves info null, which showInternal turns into an item error.
                    info = parse(resp);
                } catch (Exception e) {
                    Log.e(TAG, "load document info error", e);
                } finally {
                    IOUtil.close(source);
                }
            }
            final DocumentInfo finalInfo = info;
            // Checked after the slow read, so a stopped player gets no callback posted.
            if (stopped.get()) {
                return;
            }
            Worker.M.post(() -> showInternal(item, finalInfo));
        };
        service.submit(r);
    }

    /**
     * Shows the page at index, then schedules itself for index + 1 after itemDuration, so pages
     * advance through timers rather than a loop.
     */
    private void loadItem(SourceItem item, List<PageItem> pages, int index, long itemDuration) {
        // stop() cancels the page timer and the 2 s retry; this check keeps a stopped player idle.
        if (stopped.get()) {
            return;
        }
        int size = pages.size();
        // Past the last page the item is complete: its end is reported and the next item starts,
        // which fetches that item's description.
        if (index >= size) {
            String eid = item.getId();
            onItemEnd(eid);
            playNext();
            return;
        }
        String itemUrl = item.getUrl();
        PageItem info = pages.get(index);
        Uri uri;
        CacheFile cacheFile = MediaCacheHelper.cachePath(itemUrl);
        // Cached documents keep their pages as files beside the description, named by appending
        // "_" and the page name: cache file /c/x with page p1.png gives /c/x_p1.png.
        if (cacheFile.exists()) {
            String filePath = cacheFile.toFile().getAbsolutePath();
            filePath = filePath + "_" + info.name;
            uri = Uri.fromFile(new File(filePath));
        } else {
            String baseUrl = getBaseUrl(itemUrl);
            String path = baseUrl + info.name;
            //图片处理
            try {
                Uri parse = Uri.parse(itemUrl);
                String imageProcess = parse.getQueryParameter("imageProcess");
                // An imageProcess query parameter on the document URL is appended to the page
                // path, followed by ",file_" and the page name; a parse failure leaves the plain
                // path.
                if (!TextUtils.isEmpty(imageProcess)) {
                    path = path + imageProcess + ",file_" + info.name;
                }
            } catch (Exception e) {

            }
            String pageUrl = ImageConverter.convert(path);
            // On devices that DeviceUtil flags, b_5 is inserted after every "@" unless the URL
            // already contains "b_": x@w_100 becomes x@b_5,w_100.
            if (DeviceUtil.isErshizhiLowDevice()) {
                try {
                    if (pageUrl.contains("@") && !pageUrl.contains("b_")) {//不是模糊的情况下,设置模糊参数，默认的
                        pageUrl = pageUrl.replace("@", "@b_5,");//增加模糊处理
                    }
                } catch (Exception e) {

                }
            }
            uri = Uri.parse(pageUrl);
        }
        final Uri finalUri = uri;
        Context context = getContext().getApplicationContext();
        // Only one page request is kept: clearing the previous target cancels it, so a slow
        // earlier page cannot replace the current one.
        if (target != null) {
            Glide.with(context).clear(target);
            target = null;
        }
        target = new CustomTarget<Drawable>() {

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // The switcher is never given the same image twice in a row, but onShow still
                // fires.
                if (!finalUri.equals(currentTag)) {
                    innerSetImage(resource, item.getFillMode());
                }
                currentTag = finalUri;
                onShow(item.getId());
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                //这里加载失败的情况下, 当前定时器会被替换为两秒钟的定时器,之后尝试加载下一个页面
                if (timedTask != null) {
                    timedTask.cancel();
                }
                timedTask = new TimedTask() {
                    @Override
                    public void run() {
                        loadItem(item, pages, index + 1, itemDuration);
                    }
                };
                timedTask.delay(2000);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }
        };
        // The memory cache is skipped, so each page is decoded again from disk or the network; the
        // request times out after 5000 ms.
        Glide.with(context).load(uri).skipMemoryCache(true).timeout(5000).into(target);

        // The page timer starts when the request is issued, not when the image appears, so a slow
        // load uses up part of the page's time.
        if (timedTask != null) {
            timedTask.cancel();
        }
        timedTask = new TimedTask() {
            @Override
            public void run() {
                //这里加载下一页
                loadItem(item, pages, index + 1, itemDuration);
            }
        };
        timedTask.delay(itemDuration);
    }

    private void playNext() {
        SourceItem next = sources.next();
        innerShowItem(next);
    }


    private void innerSetImage(Drawable resource, String fillMode) {
        if (mPlayer != null) {
            if (resource != null) {
                // The intrinsic size is only logged; it is -1 when the drawable has none.
                int w = resource.getIntrinsicWidth();
                int h = resource.getIntrinsicHeight();
                Log.i(TAG, String.format("innerSetImage %s x %s", w, h));
            }
            mPlayer.setImageDrawable(resource, fillMode);
        }
    }

    private void initPlayer() {
        // Repeated play calls reuse the existing switcher; stop nulls it, so the next play builds
        // a new one.
        if (mPlayer != null) return;
        mPlayer = new ViewSwitcher(getContext());
        mPlayer.setFactory(() -> {
            ImageView image = new ImageView(getContext());
            return image;
        });
        addPlayView(mPlayer);
    }

    @Override
    public boolean canplay(String type) {
        return GroupPlaylist.DOCUMENTS_TYPES.contains(type);
    }

    /**
     * Builds a DocumentInfo from the description JSON. Missing string fields become empty strings,
     * and any JSON error returns null, which showInternal treats as a failed read.
     */
    public static DocumentInfo parse(String json) {
        try {
            JSONObject data = new JSONObject(json);
            String author = data.optString("author");
            String creationDate = data.optString("creationDate");
            String modificationDate = data.optString("modificationDate");
            String desc = data.optString("desc");
            String revision = data.optString("revision");
            String title = data.optString("title");
            String type = data.optString("type");

            DocumentInfo info = new DocumentInfo();
            info.setAuthor(author);
            info.setCreationDate(creationDate);
            info.setModificationDate(modificationDate);
            info.setDesc(desc);
            info.setRevision(revision);
            info.setTitle(title);
            info.setType(type);


            List<PageItem> items = null;
            JSONArray pages = data.optJSONArray("pages");
            // Missing or empty pages, and entries that are not objects, add no page; an entry
            // without an index gets 0.
            if (pages != null && pages.length() > 0) {
                items = new ArrayList<>();
                int size = pages.length();
                for (int i = 0; i < size; i++) {
                    JSONObject item = pages.optJSONObject(i);
                    if (item != null) {
                        String name = item.optString("name");
                        int index = item.optInt("index");
                        PageItem pageItem = new PageItem();
                        pageItem.setIndex(index);
                        pageItem.setName(name);
                        items.add(pageItem);
                    }
                }
            }
            if (items == null) items = new ArrayList<>();
            // Pages are sorted by ascending index, and Collections.sort is stable, so equal
            // indexes keep their JSON order. Indexes 2, 0, 1 play as 0, 1, 2.
            Collections.sort(items, (o1, o2) -> {
                int index1 = o1.index;
                int index2 = o2.index;
                if (index1 > index2) {
                    return 1;
                } else if (index1 < index2) {
                    return -1;
                } else {
                    return 0;
                }
            });
            info.setPages(items);
            return info;
        } catch (Exception e) {
            Log.e(TAG, "解析文档信息失败", e);
        }
        return null;
    }

    /**
     * Keeps everything up to and including the last "/", so pages resolve beside the document; a
     * URL without "/" is returned whole, and null or empty yields null.
     */
    private String getBaseUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        int index = url.lastIndexOf("/");
        if (index < 0) {
            return url;
        }
        String baseUrl = url.substring(0, index + 1);
        return baseUrl;
    }

    /**
     * Holds the parsed description; only pages is read back in the shown code.
     */
    public static class DocumentInfo {
        private String author;
        private String creationDate;
        private String modificationDate;
        private String desc;
        private String revision;
        private String title;
        private String type;
        private List<PageItem> pages;

        public void setAuthor(String author) {
            this.author = author;
        }


        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }


        public void setModificationDate(String modificationDate) {
            this.modificationDate = modificationDate;
        }


        public void setDesc(String desc) {
            this.desc = desc;
        }


        public void setRevision(String revision) {
            this.revision = revision;
        }


        public void setTitle(String title) {
            this.title = title;
        }


        public void setType(String type) {
            this.type = type;
        }

        public void setPages(List<PageItem> pages) {
            this.pages = pages;
        }

        public List<PageItem> getPages() {
            return pages;
        }
    }

    /**
     * A page's file name and its sort key; the outer class reads both fields directly.
     */
    public static class PageItem {
        private int index;
        private String name;

        public void setIndex(int index) {
            this.index = index;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
