/*
 * Holder of one media URL that callers can only create through Builder, because Builder's
 * constructor is private; fromUrl is the shortcut. toString returns the bare URL, which is how
 * MediaSource joins items into a comma list.
 */
package com.britenia.libs.player.source;

public class MediaItem {
    private String url;

    public static MediaItem fromUrl(String url){
        return MediaItem.builder().setUrl(url).build();
    }


    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }

    public static Builder builder(){
        return new Builder();
    }

    public static class Builder{
        private String mUrl;

        private Builder(){

        }

        public Builder setUrl(String mUrl) {
            this.mUrl = mUrl;
            return this;
        }

        public MediaItem build(){
            MediaItem item = new MediaItem();
            // The url stays null if setUrl was never called.
            item.url = this.mUrl;
            return item;
        }

    }

}
