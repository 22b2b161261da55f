package com.britenia.plugin.image.player;

/**
 * One entry of an image play list: where to load it from, how long it shows and which switch
 * effect brings it in. Equality is by identity, so the player can find a frame's place in the list.
 */
public class ImageFrame {
    /**
     * Kept as given, with no check, so null or an empty string is stored unchanged.
     */
    private String url;
    // Passed back to the caller as-is in the begin/end/error events.
    private Object tag;
    // Show time in milliseconds.
    private long duration;
    // Name understood by Animators.parseAnimatorByName, such as "default" or "immediate".
    private String effect;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * No range check: zero or a negative value is stored as is.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getEffect() {
        return effect;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }
}
