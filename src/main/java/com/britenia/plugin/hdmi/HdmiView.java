/*
 * A FrameLayout holding one full-size TvView that tunes to a given TV input or resets it.
 * HdmiViewPluginWrapper calls play and stop as inputs connect and disconnect, and the TvView
 * callback only logs session events.
 */
package com.britenia.plugin.hdmi;

import android.content.Context;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputInfo;
import android.media.tv.TvView;
import android.net.Uri;
import android.widget.FrameLayout;

import com.britenia.sunday.plugin.base.Log;

public class HdmiView extends FrameLayout {

    private TvView tvView;

    public HdmiView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        tvView = new TvView(context);
        tvView.setCallback(inputCallback);
        addView(tvView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Uses the same log tag as HdmiHelper, so both classes log under one name.
     */
    public static final String TAG = "HdmiHelper";

    /**
     * Resets first so any earlier session ends before tuning. If no channel URI can be built
     * (below Lollipop), it logs and returns, leaving the view reset and showing nothing.
     */
    public void play(TvInputInfo inputInfo) {
        if (tvView == null) {
            return;
        }
        tvView.reset();
        Uri channelUri = HdmiHelper.buildChannelUriForInput(inputInfo);
        if (channelUri == null) {
            Log.e(TAG, "channel uri for input is null.");
            return;
        }
        tvView.tune(inputInfo.getId(), channelUri);
        Log.i(TAG, "play " + inputInfo);
    }

    public void stop() {
        if (tvView == null) {
            return;
        }
        tvView.reset();
    }

    /**
     * Only logs. Failures and disconnects trigger nothing here; playback changes come from the
     * wrapper's input monitoring calling play or stop.
     */
    private TvView.TvInputCallback inputCallback = new TvView.TvInputCallback() {
        @Override
        public void onConnectionFailed(String inputId) {
            Log.w(TAG, "onConnectionFailed " + inputId);
        }

        @Override
        public void onDisconnected(String inputId) {
            Log.w(TAG, "onDisconnected " + inputId);
        }

        @Override
        public void onChannelRetuned(String inputId, Uri channelUri) {
            Log.i(TAG, "onChannelRetuned " + inputId);
            Log.i(TAG, "onChannelRetuned " + channelUri);
        }

        @Override
        public void onVideoSizeChanged(String inputId, int width, int height) {
            Log.i(TAG, "onVideoSizeChanged " + inputId + "  " + width + "x" + height);
        }

        @Override
        public void onContentAllowed(String inputId) {
            Log.i(TAG, "onContentAllowed " + inputId);
        }

        @Override
        public void onContentBlocked(String inputId, TvContentRating rating) {
            Log.i(TAG, "onContentBlocked " + inputId);
        }
    };
}
