/*
 * Shows a grouped playlist in a FrameLayout, picking one BasePlayer per group type and reporting
 * item and list events to the host as JSON through the plugin callback. The expected order is
 * attachTo, then setPluginCallback and setPlayList, then play. play may first download every URL
 * of a preload list behind a progress overlay, then calls internalPlay. internalPlay takes the
 * next group from GroupPlaylist and reuses the current player or builds a new one, and each
 * player's onFinished leads to the next group. A replaced player is parked in oldPlayerRef and
 * stopped when the new player reports onShow, or 2 seconds later, whichever comes first.
 */
package com.britenia.plugin.playlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.download.DownloadHelper;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.playlist.model.GroupPlaylist;
import com.britenia.plugin.playlist.model.TypeSourceItems;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.sunday.plugin.base.AppInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class PlaylistPlayerView extends FrameLayout
{
    private static final String TAG = "PlaylistPlayerView";
    private FrameLayout playerContainer;
    private TextView downloadInfo;

    /**
     * Random id with a "playlist" prefix, made once per view and passed as the first argument of
     * every host callback.
     */
    private final String mPlayerId;
    /**
     * Current player; internalPlay replaces it only when it cannot play the next group's type or
     * is a NonePlayer, and release clears it.
     */
    private BasePlayer mPlayer = null;
    private IViewContainer mContainer;
    private GroupPlaylist mPlaylist;
    /**
     * Rect from attachTo; it places this view in its container and is also handed to every player
     * that createPlayer builds.
     */
    private Rect mPosition;
    private boolean mBottomOfWeb;
    private TextView tipsView;
    private IPluginCallback mCallback;
    private int repeatCount = 0;
    private int curIndex = 0;

    /**
     * Holds one replaced player that is not stopped yet, until stopOldPlayer stops and clears it.
     */
    private AtomicReference<BasePlayer> oldPlayerRef = new AtomicReference<>();

    public PlaylistPlayerView(Context context)
    {
        this(context, null);
    }

    public PlaylistPlayerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PlaylistPlayerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mPlayerId = "playlist" + Utils.randomId();

        initView(context);
    }

    /**
     * Stacks two children: playerContainer fills the view and receives the players' views, and
     * downloadInfo is added after it, so it is drawn on top, centred and 300dp wide.
     */
    private void initView(Context context)
    {
        playerContainer = new FrameLayout(context);
        addView(playerContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        downloadInfo = new TextView(context);
        downloadInfo.setBackgroundColor(Color.parseColor("#222222"));
        downloadInfo.setTextColor(Color.parseColor("#CCFFFFFF"));
        downloadInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,  Utils.dp2px(20));
        int padding = Utils.dp2px(10);
        downloadInfo.setPadding(padding, padding, padding , padding);
        downloadInfo.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Utils.dp2px(300), LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(downloadInfo, layoutParams);

        // Hidden until preloadMedia plays a preload list.
        downloadInfo.setVisibility(GONE);
    }

    /**
     * Each player gets its own listener: item events become host callbacks, onFinished moves on to
     * the next group, and onShow stops the parked old player at once instead of waiting for the
     * delayed stop.
     */
    private PlayListener getPlayListener()
    {
        return new PlayListener()
        {
            @Override
            public void onStart(String id)
            {
                Log.i(TAG, "start " + id);
                doCallback("item-start", id);
            }

            @Override
            public void onEnd(String id)
            {
                Log.i(TAG, "end " + id);
                doCallback("item-end", id);
            }

            @Override
            public void onError(String id, String error)
            {
                Log.e(TAG, "error " + id + " " + error);
                doCallback("item-error", id, error);
            }

            @Override
            public void onFinished()
            {
                playNext();
            }

            @Override
            public void onShow(String id)
            {
                releaseOldPlayer(false);
            }
        };
    }

    /**
     * curIndex only counts the steps; the group itself comes from mPlaylist.next() inside
     * internalPlay.
     */
    private void playNext()
    {
        curIndex += 1;
        internalPlay();
    }

    /**
     * Builds {"event": event, "args": {"id": id, "message": error}}; a JSONException is swallowed,
     * so whatever was filled in up to that point is still sent.
     */
    private void doCallback(String event, String id, String error)
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("event", event);
            JSONObject args = new JSONObject();
            args.put("id", id);
            args.put("message", error);
            data.put("args", args);
        } catch (JSONException ignored)
        {

        }
        doCallback(data.toString());
    }

    /**
     * Same shape without message; for list-end and list-error the id is null, and org.json's put
     * drops a null value, so args is sent empty.
     */
    private void doCallback(String event, String id)
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("event", event);
            JSONObject args = new JSONObject();
            args.put("id", id);
            data.put("args", args);
        } catch (JSONException ignored)
        {

        }
        doCallback(data.toString());
    }

    /**
     * Does nothing while no callback is set; the call is posted to Worker.M, so the host receives
     * it on that handler's thread, not on the caller's.
     */
    private void doCallback(String data)
    {
        if (mCallback == null) return;
        Log.i(TAG, "doCallback: " + data);
        Worker.M.post(() -> mCallback.call(mPlayerId, data));
    }

    /**
     * Never returns null: any type not matched here gets a NonePlayer, and only VodPlayer is told
     * whether the view sits under the web content.
     */
    private BasePlayer createPlayerByType(String type)
    {
        if ("image".equals(type))
        {
            return new ImagePlayer(playerContainer);
        } else if ("video".equals(type))
        {
            return new VodPlayer(playerContainer, mBottomOfWeb);
        } else if ("live".equals(type))
        {
            return new LivePlayer(playerContainer);
        } else if (GroupPlaylist.DOCUMENTS_TYPES.contains(type))
        {
            return new DocumentPlayer(playerContainer);
        } else
        {
            return new NonePlayer(playerContainer);
        }
    }

    public void attachTo(IViewContainer container, Rect position, boolean bottomOfWeb)
    {
        mContainer = container;
        mPosition = position;
        mBottomOfWeb = bottomOfWeb;
        Context hostContext = MyPlugin.i().getHostContext();
        long versionCode = AppInfo.getVersionCode(hostContext);
        // On a host below this fixed version code, a bottom-of-web playlist needs the plugin's web
        // bottom container; if there is none, only a tip view is added at the video z-index and
        // this view is never attached.
        if (bottomOfWeb && versionCode < 52354)
        {
            IViewContainer webBottomContainer = MyPlugin.i().getWebBottomContainer();
            // 当前版本过低，不在web中混合内容, 仅提示
            if (webBottomContainer == null)
            {
                TextView tipsView = new TextView(hostContext);
                tipsView.setBackgroundColor(Color.BLACK);
                tipsView.setTextColor(Color.WHITE);
                tipsView.setGravity(Gravity.CENTER);
                tipsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                tipsView.setText("当前版本过低，请升级APP至最新版本");
                container.addView(tipsView, position, ZIndexCalc.getZIndexByType("video"));
                // Kept so that detachFromParent can remove the tip as well.
                this.tipsView = tipsView;
                return;
            }
            // The view is added to the web bottom container instead of the one passed in, and
            // release later removes it from there.
            mContainer = webBottomContainer;
        }
        // The z-index depends only on placement: "bottom_video" under the web content, "playlist"
        // otherwise.
        int zIndex = ZIndexCalc.getZIndexByType(bottomOfWeb ? "bottom_video" : "playlist");
        mContainer.addView(this, position, zIndex);
    }

    public void setPluginCallback(IPluginCallback callback)
    {
        this.mCallback = callback;
    }

    public void setPlayList(GroupPlaylist list)
    {
        Log.i(TAG, "onSetPlaylist " + list);
        this.mPlaylist = list;
    }

    /**
     * Returns null when there is no playlist or it has no groups; otherwise whatever next()
     * yields, which may be the END_ITEM marker.
     */
    private TypeSourceItems calcPlayItem()
    {
        if (mPlaylist == null || mPlaylist.groupSize() <= 0) return null;
        return mPlaylist.next();
    }

    /**
     * setPlayList must come first, because preloadMedia reads mPlaylist without a null check.
     */
    public void play()
    {
        preloadMedia();
    }

    private void preloadMedia()
    {
        DownloadHelper downloader = DownloadHelper.I;
        // DownloadHelper.I is shared, so any download already running is stopped before this list
        // starts its own.
        downloader.stop();
        if (mPlaylist.isPreload())
        {
            downloadInfo.setVisibility(VISIBLE);
            Log.i(TAG, "a preload list");
            // Every overlay change is posted to this view, so the TextView is touched on the UI
            // thread whatever thread the downloader calls back on.
            DownloadHelper.DownloadCallback callback = new DownloadHelper.DownloadCallback()
            {
                @Override
                public void onStart()
                {
                    Log.i(TAG, "download start...");
                    PlaylistPlayerView.this.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            downloadInfo.setText("开始下载...");
                        }
                    });
                }

                @Override
                public void onProgress(int index, int total, float progress)
                {
                    Log.i(TAG, String.format("%d/%d %s %%", index + 1, total, progress));
                    PlaylistPlayerView.this.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // index is zero-based, so item 0 of 3 at 42.5 is shown as "[1/3]" with
                            // "42.50%".
                            downloadInfo.setText(String.format("下载中[%s/%s] 进度: %.02f%%", index + 1, total, progress));
                        }
                    });
                }

                @Override
                public void onError(String message, int code)
                {
                    Log.e(TAG, String.format("download error, code: %d, errorInfo: %s", code, message));
                    PlaylistPlayerView.this.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // After an error the overlay stays visible showing the code, and
                            // internalPlay is not called, so nothing plays.
                            downloadInfo.setText(String.format("下载错误(%s)", code));
                        }
                    });
                }

                @Override
                public void onFinished()
                {
                    Log.i(TAG, "download finished, start play.");
                    PlaylistPlayerView.this.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            downloadInfo.setText("");
                            downloadInfo.setVisibility(GONE);
                            // Playback of the first group starts only after all downloads have
                            // finished.
                            internalPlay();
                        }
                    });
                }
            };
            downloader.downloadAll(mPlaylist.getDownloadUrls(), callback);
        } else
        {
            downloadInfo.setVisibility(GONE);
            internalPlay();
        }
    }


    /**
     * Gives each new player the view's rect and a fresh listener; the null branch only logs and
     * passes null on to internalPlay.
     */
    private BasePlayer createPlayer(String type)
    {
        BasePlayer player = createPlayerByType(type);
        if (player == null)
        {
            Log.e(TAG, String.format("content type '%s' not supported", type));
            return null;
        }
        player.setPosition(mPosition);
        player.setListener(getPlayListener());
        return player;
    }

    public String getPlayerId()
    {
        return mPlayerId;
    }

    /**
     * Stops the current player and any shared download, then removes this view and the tip from
     * the container; a parked old player is left to stopOldPlayer.
     */
    public void release()
    {
        if (mPlayer != null)
        {
            mPlayer.stop();
            mPlayer = null;
        }
        DownloadHelper.I.stop();
        if (downloadInfo != null) downloadInfo.setVisibility(GONE);
        detachFromParent();
    }

    private void detachFromParent()
    {
        if (mContainer != null)
        {
            mContainer.removeView(this);
            if (tipsView != null) mContainer.removeView(tipsView);
        }
    }

    /**
     * A null item and a failed player creation both end with "list-error"; END_ITEM ends with
     * "list-end", and no player is touched in any of these cases.
     */
    private void internalPlay()
    {
        TypeSourceItems item = calcPlayItem();
        if (item == null)
        {
            Log.w(TAG, "play item not found.");
            doCallback("list-error", null);
            return;
        }
        // END_ITEM is a shared marker instance, so it is compared by identity.
        if (item == GroupPlaylist.END_ITEM)
        {
            doCallback("list-end", null);
            return;
        }
        String type = item.getType();
        // A player is reused across groups of the same type; a new one is made when the type
        // changes. NonePlayer takes every type, so it is never reused for the next group.
        if (mPlayer == null || !mPlayer.canplay(type) || mPlayer instanceof NonePlayer)
        { // 如果类型不同需要切换播放器
            if (mPlayer != null)
            {
                // 暂存之前的播放器, 稍后再停止
                stopOldPlayer.run();
                // The player being replaced keeps running here; it is stopped later by
                // releaseOldPlayer.
                oldPlayerRef.set(mPlayer);
            }
            BasePlayer player = createPlayer(type);
            if (player == null)
            {
                doCallback("list-error", null);
                return;
            }
            mPlayer = player;
        }
        // Looping is set on the item only when the whole list is a single type and loops, so that
        // one player repeats its group and onFinished is never needed to start over.
        if (mPlaylist.singleType() && mPlaylist.isLoop())
        {
            item.setLoop(true);
        }
        mPlayer.play(item);
        // Schedules the old player's stop 2 seconds later; an earlier onShow from the new player
        // cancels that and stops it right away.
        releaseOldPlayer(true);
    }

    /**
     * With delay, stopOldPlayer is posted to this view for 2000 ms; without it, a pending post is
     * removed first so the stop is not run again later.
     */
    private void releaseOldPlayer(boolean delay)
    {
        if (delay)
        {
            postDelayed(stopOldPlayer, 2000);
        } else
        {
            removeCallbacks(stopOldPlayer);
            stopOldPlayer.run();
        }

    }

    /**
     * Does nothing when no player is parked; otherwise stops it and clears the reference, so
     * running it twice stops the player only once.
     */
    private Runnable stopOldPlayer = new Runnable()
    {
        @Override
        public void run()
        {
            if (oldPlayerRef.get() == null) return;
            BasePlayer player = oldPlayerRef.get();
            player.stop();

            oldPlayerRef.set(null);
        }
    };

}
