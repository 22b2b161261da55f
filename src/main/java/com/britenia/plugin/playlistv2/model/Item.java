package com.britenia.plugin.playlistv2.model;

/**
 * One layer of a PlayItem. Gson fills it from the JSON keys type, content and style.
 */
public class Item {
    /**
     * 类型: image, video, text, marqueeText
     */
    private String type;
    /**
     * 图片/视频地址, 或文字内容
     */
    private String content;
    /**
     * 位置与样式; a layer without "style" fills the player.
     */
    private ItemStyle style = ItemStyle.MATCH_PARENT;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Layers without a style all return the same shared MATCH_PARENT instance.
     */
    public ItemStyle getStyle() {
        return style;
    }

    /**
     * A null passed here is stored; the MATCH_PARENT default only covers a missing key.
     */
    public void setStyle(ItemStyle style) {
        this.style = style;
    }

    @Override
    public String toString() {
        return "Item{" +
                "type='" + type + '\'' +
                ", content='" + content + '\'' +
                ", style=" + style +
                '}';
    }
}
