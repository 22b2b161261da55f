package com.britenia.plugin.player.views;

/**
 * One entry of the list given by setPlayListInfo: id is reported back in playitemclick, name and
 * poster are shown in the poster strip or channel menu.
 */
public class PlayItem {
    /**
     * Public, unlike name and poster, and there is no getter; callers read the field directly.
     */
    public String id;
    private String name;
    private String poster;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getPoster() {
        return poster;
    }

    @Override
    public String toString() {
        return "PlayItem{id='" + id + "', name='" + name + "', poster='" + poster + "'}";
    }
}
