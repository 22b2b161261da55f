/*
 * Base for players that draw items into one shared FrameLayout and report progress to a single
 * PlayListener. Subclasses decide support in canplay, drive playback in play and tear it down in
 * stop, calling the onItem, onShow and onFinished helpers as they go. Each helper drops the event
 * when no listener is set, and otherwise posts the callback through Worker.M instead of calling it
 * inline.
 */
package com.britenia.plugin.playlist;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.britenia.plugin.playlist.model.TypeSourceItems;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

public abstract class BasePlayer {
    private String TAG = this.getClass().getSimpleName();
    private final Context mContext;
    protected final FrameLayout mContainer;
    private PlayListener mListener;
    protected Rect position;

    public BasePlayer(FrameLayout container) {
        this.mContainer = container;
        // The context is taken from the container once, so getContext always matches the view that
        // the players draw into.
        this.mContext = container.getContext();
    }

    public void setPosition(Rect r) {
        position = r;
    }

    public Context getContext() {
        return mContext;
    }

    public void addPlayView(View v) {
        // Index 0 puts the play view beneath any children already in the container, stretched to
        // fill it.
        mContainer.addView(v, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void removePlayView(View v) {
        mContainer.removeView(v);
    }

    public void onItemEnd(final String id) {
        // Events with a null or empty id are dropped for end, start and error alike; onShow and
        // onFinished have no such check.
        if (TextUtils.isEmpty(id)) return;
        if (mListener == null) return;
        // The listener runs later through Worker.M, so listener code does not run inside the
        // caller's frame, such as a timer or Glide callback.
        Worker.M.post(new Runnable() {
            @Override
            public void run() {
                mListener.onEnd(id);
            }
        });
    }

    public void onItemStart(final String id) {
        if (TextUtils.isEmpty(id)) return;
        if (mListener == null) return;
        Worker.M.post(new Runnable() {
            @Override
            public void run() {
                mListener.onStart(id);
            }
        });
    }

    public void onItemError(final String id, final String msg) {
        if (TextUtils.isEmpty(id)) return;
        if (mListener == null) return;
        Worker.M.post(new Runnable() {
            @Override
            public void run() {
                mListener.onError(id, msg);
            }
        });
    }

    public void onFinished() {
        if (mListener == null) return;
        Worker.M.post(new Runnable() {
            @Override
            public void run() {
                mListener.onFinished();
            }
        });
    }

    public void onShow(final String id) {
        if (mListener == null) return;
        Worker.M.post(new Runnable() {
            @Override
            public void run() {
                mListener.onShow(id);
            }
        });
    }

    public abstract boolean canplay(String type);

    public abstract void play(TypeSourceItems sources);

    public abstract void stop();

    public void setListener(PlayListener l) {
        mListener = l;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        Log.i(getClass().getSimpleName(), "-------------finalize----------------");
    }
}
