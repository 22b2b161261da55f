/*
 * Plays one group of video items as a single media source in a VodView. play copies the items into
 * fixedItems, initPlayer creates the view only once, and innerPlay builds the source with cached
 * files used where they exist. fixedItems and fillModeList share their indexes with the player's
 * item positions, so the listener can map each index back to an item id when it reports start,
 * end, show and error. After a playback error, the failing item and every item before it are
 * dropped, and the rest is played from the start. stop works only once, and the listener ignores
 * completion, item changes and errors after it.
 */
package com.britenia.plugin.playlist;

import android.widget.FrameLayout;

import com.britenia.libs.player.PlayerListener;
import com.britenia.libs.player.VodView;
import com.britenia.libs.player.decoder.IMediaPlayer;
import com.britenia.libs.player.source.MediaItem;
import com.britenia.libs.player.source.MediaSource;
import com.britenia.plugin.cache.CacheFile;
import com.britenia.plugin.cache.MediaCacheHelper;
import com.britenia.plugin.player.VodViewProvider;
import com.britenia.plugin.playlist.model.SourceItem;
import com.britenia.plugin.playlist.model.TypeSourceItems;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VodPlayer extends BasePlayer
{
    private static final String TAG = "VodPlayer";
    private VodView mPlayer;
    /**
     * Fill mode for each position in the media source, in the same order as the items.
     */
    private List<String> fillModeList = new ArrayList<>();
    /**
     * Position of the item now playing, as reported by onPlayItemChanged; it is reset to 0
     * whenever innerPlay builds a new source.
     */
    private int currentIndex = 0;
    private final boolean mediaBottom;

    private boolean listLoop = false;
    /**
     * Once set by stop, it stays set for the life of this player.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Working copy of the group's items; removeErrorItemAndRestart replaces its contents, so it is
     * filled from the source instead of keeping the source.
     */
    private List<SourceItem> fixedItems = new ArrayList<>();

    public VodPlayer(FrameLayout container, boolean mediaBottom)
    {
        super(container);
        this.mediaBottom = mediaBottom;
    }

    @Override
    public boolean canplay(String type)
    {
        return "video".equals(type);
    }

    @Override
    public void play(TypeSourceItems source)
    {
        fixedItems.clear();
        listLoop = source.isLoop();
        int size = source.itemSize();

        for (int i = 0; i < size; i++)
        {
            SourceItem item = source.get(i);
            // 固定一个内容
            fixedItems.add(item);
        }
        initPlayer();
        innerPlay(fixedItems);
    }

    /**
     * Needs at least one item, since both the first fill mode and the first item are read
     * directly. The first item's start is reported here; later starts come from onPlayItemChanged.
     */
    private void innerPlay(List<SourceItem> items)
    {
        fillModeList.clear();
        currentIndex = 0;
        MediaSource mediaSource = new MediaSource();
        for (SourceItem item : items)
        {
            String url = item.getUrl();
            CacheFile cacheFile = MediaCacheHelper.cachePath(url);
            // A cached copy of a URL, if it exists, is played in place of the remote file.
            if (cacheFile.exists()) url = cacheFile.toPlayUrl();
            fillModeList.add(item.getFillMode());
            MediaItem media = MediaItem.fromUrl(url);
            mediaSource.add(media);
        }
        // Looping is set on the whole media source, so the player wraps from the last item back to
        // the first.
        if (listLoop) mediaSource.setLoop(true);
        mPlayer.setFillMode(fillModeList.get(0));
        mPlayer.setMediaSource(mediaSource);
        mPlayer.start();

        SourceItem item = items.get(0);
        onItemStart(item.getId());
    }

    @Override
    public void stop()
    {
        // Only the first call stops the view, detaches its listener and removes it from the
        // container.
        if (stopped.getAndSet(true)) return;
        if (mPlayer != null)
        {
            mPlayer.stop();
            mPlayer.setPlayerListener(null);
            removePlayView(mPlayer);
        }
    }

    private void initPlayer()
    {
        // Player reuse across groups calls play again, and this return keeps the one existing
        // view.
        if (mPlayer != null) return;
        mPlayer = VodViewProvider.createPlayer(getContext(), position);
        // When the player sits under the web content, media overlay rendering is turned off.
        if (mediaBottom) mPlayer.updateRenderMediaOverlay(false);
        mPlayer.setPlayerListener(getListener());
        addPlayView(mPlayer);
    }

    private PlayerListener getListener()
    {
        return new PlayerListener()
        {
            @Override
            public void onRenderedFirstFrame(IMediaPlayer mp)
            {
                // Reads currentIndex when the 20 ms post runs, not when the frame was rendered.
                Worker.M.postDelayed(() ->
                {
                    SourceItem item = fixedItems.get(currentIndex);
                    onShow(item.getId());
                }, 20);
            }

            @Override
            public void onCompletion(IMediaPlayer mp)
            {
                // 已停止则忽略
                if (stopped.get()) return;
                SourceItem item = fixedItems.get(currentIndex);
                onItemEnd(item.getId());
                // After the last item's end, onFinished lets the owning view move to the next
                // group.
                onFinished();
            }

            @Override
            public void onPlayItemChanged(IMediaPlayer mp, int oldIndex, int newIndex)
            {
                if (stopped.get()) return;
                currentIndex = newIndex;
                // The bounds check keeps an index past the list from throwing here; the ids below
                // are read without that check.
                if (newIndex < fillModeList.size())
                {
                    String fillMode = fillModeList.get(newIndex);
                    mPlayer.setFillMode(fillMode);
                }

                SourceItem oldItem = fixedItems.get(oldIndex);
                onItemEnd(oldItem.getId());

                SourceItem item = fixedItems.get(newIndex);
                onItemStart(item.getId());
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra)
            {
                if (stopped.get()) return true;
                SourceItem item = fixedItems.get(currentIndex);
                onItemError(item.getId(), String.format("(%s, %s)", what, extra));
                Log.i(TAG, String.format("on play error %s, %s", what, extra));
                // Returns true so the error counts as handled by this listener.
                removeErrorItemAndRestart(currentIndex);
                return true;
            }
        };
    }


    /**
     * Keeps only the items after removeIndex. With [A, B, C] and an error at 1, [C] is played
     * again from its start; with an error at 2, nothing is left and onFinished is called.
     */
    private void removeErrorItemAndRestart(int removeIndex)
    {
        if (stopped.get()) return;

        int size = fixedItems.size();
        List<SourceItem> leftItems = new ArrayList<>();
        for (int i = removeIndex + 1; i < size; i++)
        {
            SourceItem item = fixedItems.get(i);
            leftItems.add(item);
        }

        if (leftItems.isEmpty())
        {
            onFinished();
        } else
        {
            mPlayer.stop();
            fixedItems.clear();
            fixedItems.addAll(leftItems);
            innerPlay(leftItems);
        }
    }

}
