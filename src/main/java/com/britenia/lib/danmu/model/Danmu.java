/*
 * Wraps a view holder as one scrolling item: it measures the view at its natural size once, then,
 * when attached to a channel, animates the view's left edge across the channel's width and removes
 * itself from the channel when the animation ends.
 */
package com.britenia.lib.danmu.model;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.britenia.lib.danmu.config.Mode;

public class Danmu {

    public final DanmuAdapter.ViewHolder viewHolder;
    public final int itemWidth;
    public final int itemHeight;
    private ValueAnimator valueAnimator;

    public Danmu(DanmuAdapter.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;

        // UNSPECIFIED lets the single-line text take its full width, which fixes itemWidth for the
        // travel distance and the spacing checks.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.viewHolder.itemView.measure(widthMeasureSpec, heightMeasureSpec);

        itemWidth = this.viewHolder.itemView.getMeasuredWidth();
        itemHeight = this.viewHolder.itemView.getMeasuredHeight();
    }

    public void onAttach(Channel channel) {
        Mode mode = channel.getMode();
        final int channelWidth = channel.getWidth();

        int startX, endX;
        // Each run starts fully off one edge and ends fully off the other.
        if (mode == Mode.SCROLL_L2R) {
            startX = -itemWidth;
            endX = channelWidth;
        } else {
            // SCROLL_R2L
            startX = channelWidth;
            endX = -itemWidth;
        }

        valueAnimator = ValueAnimator.ofInt(startX, endX);

        final float speed = channel.getSpeed();
        // Worked example: a 1080 px channel, a 200 px item and speed 144 give ceil(1280 / 144) =
        // ceil(8.89) = 9 s, so 9000 ms; the division is in float because speed is a float.
        double duration = Math.ceil((channelWidth + itemWidth) / speed);
        valueAnimator.setDuration((int) (duration * 1000));
        valueAnimator.setInterpolator(new LinearInterpolator());
        final int channelTop = channel.getTop();
        valueAnimator.addUpdateListener(animation -> {
            // Left follows the animated value, which runs from startX to endX for the mode.
            int l = (Integer) animation.getAnimatedValue();
            int t = channelTop;
            int r = l + itemWidth;
            int b = itemHeight + channelTop;
            viewHolder.itemView.layout(l, t, r, b);
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before remove so that onDetach does not cancel an animation that has
                // already finished.
                valueAnimator = null;
                channel.remove(Danmu.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Lays the view out at its start position right away so getLeft and getRight report real
        // edges for the next placement check.
        viewHolder.itemView.layout(startX, channelTop, startX + itemWidth, channelTop + itemHeight);
        valueAnimator.start();
    }


    /**
     * Cancels a running animation when the item is removed before reaching the far edge, as in
     * Channel.dispose.
     */
    public void onDetach(Channel channel) {
        if (null != valueAnimator) {
            valueAnimator.cancel();
        }
    }

    public int getLeft() {
        return viewHolder.itemView.getLeft();
    }

    public int getRight() {
        return viewHolder.itemView.getRight();
    }
}
