/*
 * Holds two player views stacked in one frame and flips which one is shown, so one view can play
 * while the other is loaded with the next item in advance. setFactory must be called first,
 * because it builds the two children that every other method casts to PlayerView. mWhichChild is
 * the index of the visible child, and the other child is the "next" view. setPlayItem either
 * resumes the next view if it already holds the requested item or renders the item there from
 * scratch, and preloadNextPlayItem fills the next view ahead of time. Hidden children are not
 * removed; their left margin pushes them to the right by their own width.
 */
package com.britenia.plugin.playlistv2;

import android.content.Context;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.britenia.plugin.playlistv2.model.PlayItem;
import com.britenia.plugin.playlistv2.view.PlayerView;
import com.britenia.sunday.plugin.base.Log;

public class PlayerSwitcher extends FrameLayout {
    /**
     * Whether video items may be preloaded, read once when the class loads from
     * MediaCodecUtils.supportedCodecMultiInstance for AVC video. Items without video ignore it
     * (see canPreload).
     */
    private static boolean supportPreload = false;

    static {
        supportPreload = MediaCodecUtils.supportedCodecMultiInstance(MediaFormat.MIMETYPE_VIDEO_AVC);
        Log.i("PlayerSwitcher", "supportPreload = " + supportPreload);
    }

    /**
     * Index of the shown child. setDisplayedChild wraps it into range, and getCurrentView and
     * getNextView both derive from it.
     */
    private int mWhichChild;

    /**
     * 构造方法
     *
     * @param context
     */
    public PlayerSwitcher(Context context) {
        super(context);
    }

    /**
     * 构造方法
     *
     * @param context
     * @param attrs
     */
    public PlayerSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The switching logic has only two slots, so a third child is refused. Calling setFactory
        // a second time throws here, because obtainView ends up in this method.
        if (getChildCount() >= 2) {
            throw new IllegalStateException("Can't add more than 2 views to a ViewSwitcher");
        }

        super.addView(child, index, params);
    }

    /**
     * ViewFactory 用于给 ViewSwitcher 提供显示相关的View
     */
    public interface ViewFactory {
        PlayerView makeView();
    }

    /**
     * 取即将显示的View
     *
     * @return 即将显示的View
     */
    public View getNextView() {
        int which;
        // Any value other than 0 counts as 1, so the next view is child 1 while child 0 is shown
        // and child 0 otherwise.
        if (mWhichChild == 0) {
            which = 1;
        } else {
            which = 0;
        }
        return getChildAt(which);
    }

    /**
     * 取界面当前显示的 View
     *
     * @return 界面当前显示的 View
     */
    public View getCurrentView() {
        int which;
        if (mWhichChild == 0) {
            which = 0;
        } else {
            which = 1;
        }
        return getChildAt(which);
    }

    /**
     * 创建子视图的工厂
     */
    ViewFactory mFactory;

    /**
     * 初始化 ViewSwitcher 首选该方法
     *
     * @param factory 创建子视图的工厂
     */
    public void setFactory(ViewFactory factory) {
        mFactory = factory;
        // Two calls build both slots, so the factory must return a new PlayerView each time.
        obtainView();
        obtainView();
    }

    /**
     * 设置当前播放播放单元
     *
     * @param item 播放单元
     */
    public void setPlayItem(PlayItem item) {
        Logger.log("PlayerSwitcher", "setPlayItem item: " + item);
        PlayerView currentView = (PlayerView) getCurrentView();
        PlayerView playerView = (PlayerView) getNextView();
        PlayItem renderedItem = playerView.getCurrent();
        // This is an identity check: only the very PlayItem object that preloadNextPlayItem gave
        // the next view counts as pre-rendered. An equal but distinct object takes the else
        // branch.
        if (renderedItem == item) {
            // 下一个视图已预渲染该播放单元
            setDisplayedChild(mWhichChild + 1);
            playerView.resume();
            currentView.stop();
        } else {
            // Here the old view is stopped first, and only then is the next view shown, given the
            // item and resumed.
            currentView.stop();
            // Drops another item pre-rendered there, so its layers neither stay nor start.
            if (renderedItem != null) {
                playerView.stop();
            }
            setDisplayedChild(mWhichChild + 1);
            playerView.render(item);
            playerView.resume();
        }
    }

    public void preloadNextPlayItem(PlayItem item) {
        // The next view does not receive this item, so setPlayItem will later render it from
        // scratch.
        if (!canPreload(item)) {
            Log.w("PlayerSwitcher", "device limited preload video.");
            return;
        }
        Logger.log("PlayerSwitcher", "pre render item: " + item);
        PlayerView playerView = (PlayerView) getNextView();
        // A view still holding an earlier pre-render is cleared before the new layers go in.
        if (playerView.getCurrent() != null) {
            playerView.stop();
        }
        playerView.preRender(item);
    }

    /**
     * 是否支持预加载
     *
     * @param item 播放单元
     * @return true: 支持 false: 不支持
     */
    private boolean canPreload(PlayItem item) {
        // Items without video can always be preloaded; only video items depend on supportPreload.
        if (!item.containsVideo()) {
            return true;
        }

        return supportPreload;
    }

    /**
     * 停止所有播放
     */
    public void stop() {
        // Stops both children, the shown one and the hidden one, including any item pre-rendered
        // there.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            PlayerView view = (PlayerView) getChildAt(i);
            view.stop();
        }
    }

    private PlayerView obtainView() {
        PlayerView child = mFactory.makeView();
        // A view that arrives with FrameLayout params keeps them; otherwise it fills the switcher.
        // Params of any other type would fail this cast.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addView(child, lp);
        return child;
    }

    public void setDisplayedChild(int whichChild) {
        mWhichChild = whichChild;
        // Out-of-range indexes wrap around: with two children, 2 becomes 0 and -1 becomes 1.
        if (whichChild >= getChildCount()) {
            mWhichChild = 0;
        } else if (whichChild < 0) {
            mWhichChild = getChildCount() - 1;
        }

        // Focus is checked before the layout changes. If a child had focus, the switcher requests
        // it again so focus can move to the newly shown view.
        boolean hasFocus = getFocusedChild() != null;
        showOnly(mWhichChild);
        if (hasFocus) {
            requestFocus(FOCUS_FORWARD);
        }
    }

    /**
     * Switching works through margins, not visibility. The chosen child sits at 0,0, and every
     * other child is shifted right by its current width: a 1920-pixel-wide child gets leftMargin
     * 1920, just outside a switcher of that width. A child not yet laid out has width 0 and so is
     * not moved. Each child must carry FrameLayout params, which obtainView provides.
     */
    public void showOnly(int childIndex) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (i == childIndex) {
                LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
                params.leftMargin = 0;
                params.topMargin = 0;
                child.setLayoutParams(params);
            } else {
                // 非当前视图移出可见区域
                LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
                params.leftMargin = child.getWidth();
                params.topMargin = 0;

                child.setLayoutParams(params);
            }
        }
    }
}
