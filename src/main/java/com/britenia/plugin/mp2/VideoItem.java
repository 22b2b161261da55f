/*
 * Holds one playlist entry's URL, id and fill mode, which only Builder.build fills; fromUrl builds
 * an item with just the URL and the other fields null.
 */
package com.britenia.plugin.mp2;

/**
 * 一个视频单元
 */
public class VideoItem {
    private String url;
    private String fillMode;
    private String id;

    public static VideoItem fromUrl(String url) {
        return VideoItem.builder().setUrl(url).build();

    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }


    public static class Builder {
        private String mUrl;
        private String mId;
        private String mFillMode;

        /**
         * Private, so a Builder can only come from builder().
         */
        private Builder() {
        }


        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder setId(String id) {
            mId = id;
            return this;
        }

        public Builder setFillMode(String fillMode) {
            mFillMode = fillMode;
            return this;
        }

        public VideoItem build() {
            VideoItem item = new VideoItem();
            item.id = mId;
            item.url = mUrl;
            item.fillMode = mFillMode;
            return item;
        }
    }

    public static Builder builder() {
        return new Builder();
    }


}
