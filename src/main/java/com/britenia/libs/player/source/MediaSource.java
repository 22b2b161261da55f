/*
 * Playlist of MediaItems with a cursor for stepping through the items in order, optionally
 * wrapping back to the start when loop is set. Changes to the list, reads of it and cursor moves
 * all synchronize on one private lock, and getAll returns a copy. The cursor starts at -1.
 * getCurrentItem moves it to 0 on first use, while getNextVideoItem advances it and returns null
 * once it passes the end without loop.
 */
package com.britenia.libs.player.source;

import java.util.ArrayList;
import java.util.List;

public class MediaSource {
    private Object lock = new Object();


    //
    // 数据相关字段
    private List<MediaItem> playlist = new ArrayList<>();
    /**
     * -1 means nothing has been read yet; a value at or past size means the end was passed without
     * looping.
     */
    private int curIndex = -1;

    private boolean loop = false;

    /**
     * A null or empty varargs array leaves the playlist empty; individual items are not
     * null-checked.
     */
    public MediaSource(MediaItem... args) {
        if(null == args || args.length == 0){
            return;
        }
        synchronized (lock){
            for (int i = 0; i < args.length; i++) {
                this.playlist.add(args[i]);
            }
        }
    }

    public static MediaSource fromUrl(String url){
        MediaItem playItem = MediaItem.fromUrl(url);
        return new MediaSource(playItem);
    }


    /**
     * 设置是否循环
     */
    public void setLoop(boolean loop) {
        this.loop = loop;
    }


    public boolean isLoop() {
        return loop;
    }

    public List<MediaItem> getAll(){
        synchronized (lock){
           return new ArrayList<>(playlist);
        }
    }

    public void add(MediaItem item) {
        synchronized (lock){
            playlist.add(item);
        }
    }

    public void addList(List<MediaItem> mediaItemList){
        synchronized (lock){
            playlist.addAll(mediaItemList);
        }
    }

    public MediaItem getCurrentItem(){
        synchronized (lock){
            if(playlist.isEmpty()){
                return null;
            }
            // After getNextVideoItem runs off the end, for example with the cursor at 3 in a list
            // of 3, the current item stays null instead of wrapping.
            if(curIndex >= playlist.size()){
                return null;
            }
            if(curIndex < 0){
                curIndex = 0;
            }
            return playlist.get(curIndex);
        }
    }


    public MediaItem getNextVideoItem(){
        synchronized (lock){
            // Example with 2 items and the cursor at 1: the cursor becomes 2 and fails the size
            // check. With loop on, it resets to 0 and the next pass returns item 0. With loop off,
            // it returns null and the cursor stays at 2. On an empty list the while body never
            // runs.
            curIndex++;
            while (!playlist.isEmpty()) {
                if (curIndex < playlist.size()) {
                    return playlist.get(curIndex);
                } else if (isLoop()) {
                    curIndex = 0;
                } else {
                    return null;
                }
            }
            return null;
        }
    }

    @Override
    public String toString() {
        if(playlist.isEmpty()){
            return "EMPTY";
        }
        if(playlist.size() == 1){
            return playlist.get(0).getUrl();
        }
        List<String> urls = new ArrayList<>();
        for(MediaItem mediaItem : playlist){
            urls.add(mediaItem.toString());
        }
        return String.join(",", urls);
    }

    public int size(){
        synchronized (lock){
            return playlist.size();
        }
    }

    /**
     * An index outside 0 to size-1 throws IndexOutOfBoundsException from the list.
     */
    public String getUrl(int index) {
        synchronized (lock){
            return playlist.get(index).getUrl();
        }
    }

    public MediaItem getItem(int index){
        synchronized (lock){
            return playlist.get(index);
        }
    }


}
