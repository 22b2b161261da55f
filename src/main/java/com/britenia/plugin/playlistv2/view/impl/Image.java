/*
 * Shows one still image as a playlist item: setContent loads it with Glide into an ImageView,
 * preferring a locally cached copy of the URL, and start and stop only toggle that view's
 * visibility. A failed load is reported through the listener from setListener, so setListener must
 * come before setContent. stop also clears the Glide request and drawable, so each replay needs a
 * fresh setContent.
 */
package com.britenia.plugin.playlistv2.view.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.britenia.plugin.cache.CacheFile;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.playlistv2.model.ItemStyle;
import com.britenia.plugin.playlistv2.view.BasePlayer;
import com.britenia.plugin.playlistv2.view.Player;

public class Image extends BasePlayer {

    /**
     * Receives onError when the image cannot be loaded; this player calls nothing else on it,
     * since a still image has no end.
     */
    private Player.Listener renderListener;

    private ImageView imageView;

    public Image(Context context, ItemStyle itemStyle) {
        super(context, itemStyle);
        initPlayer();
    }

    private void initPlayer() {
        imageView = new ImageView(getContext());
    }

    @Override
    public void setListener(Player.Listener listener) {
        this.renderListener = listener;
    }

    @Override
    public void setContent(String url) {
        // The cache lookup picks the source: an existing cached file is loaded through its play
        // URI, otherwise the URL string is parsed and fetched as given.
        CacheFile cacheFile = MediaCacheHelper.cachePath(url);
        Uri uri;
        if (cacheFile.exists()) {
            uri = cacheFile.toPlayUri();
        } else {
            uri = Uri.parse(url);
        }
        // The application context ties the request to the application's lifecycle rather than one
        // activity's; the decode is sized to the view's current width and height, and the load
        // gives up after 5000 ms.
        RequestBuilder request = Glide.with(getContext().getApplicationContext()).load(uri)
                .override(imageView.getWidth(), imageView.getHeight())
                .timeout(5000);
        request.into(new CustomViewTarget<ImageView, Drawable>(imageView) {
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // Any failure, including the timeout, is passed on as this fixed message.
                renderListener.onError("load image error");
            }

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                imageView.setImageDrawable(resource);
            }

            @Override
            public void onResourceCleared(Drawable placeholder) {

            }
        });
    }

    @Override
    public void start() {
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        imageView.setVisibility(View.GONE);
        // Dropping the request and drawable on stop frees the bitmap, so a replay must call setContent again.
        Glide.with(getContext().getApplicationContext()).clear(imageView);
        imageView.setImageDrawable(null);
    }

    @Override
    public View getView() {
        return imageView;
    }
}
