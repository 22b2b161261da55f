package com.britenia.plugin.image.player.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Holds two image children made by a ViewFactory. A new drawable goes into the hidden child, which
 * is brought to the front and faded in with the in-animator while the shown child runs the
 * out-animator and is then hidden and cleared. The shown child is always the topmost one.
 */
public class ViewSwitcher extends FrameLayout {

    /**
     * Makes the two children the switcher alternates between.
     */
    public interface ViewFactory {
        View makeView();
    }

    private ViewFactory mFactory;
    // Both are ObjectAnimators with no target; the switcher sets the target on each switch.
    private Animator mInAnimation;
    private Animator mOutAnimation;
    // The child that is fading out, hidden and cleared when the out-animation ends.
    private View mOutgoing;

    /**
     * One shared instance, so removeListener followed by addListener keeps it on the out-animator
     * at most once.
     */
    private final Animator.AnimatorListener outListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            hideOutgoing();
        }
    };

    public ViewSwitcher(Context context) {
        super(context);
    }

    public void setFactory(ViewFactory factory) {
        mFactory = factory;
        // Called exactly twice. The first child starts hidden below and the second is shown on
        // top, and setImageDrawable does nothing until both exist.
        obtainView();
        obtainView();
    }

    private void obtainView() {
        View child = mFactory.makeView();
        // Layout params set by the factory are kept; otherwise the child fills the switcher.
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Only the topmost child is shown; the one below waits hidden for the next drawable.
        if (getChildCount() == 0) {
            child.setVisibility(View.GONE);
        }
        addView(child, lp);
    }

    public void setInAnimation(Animator animator) {
        // A switch still running is brought to its end state before the animator is replaced.
        if (mInAnimation != animator) endRunning(mInAnimation);
        mInAnimation = animator;
    }

    public void setOutAnimation(Animator animator) {
        if (mOutAnimation != animator) endRunning(mOutAnimation);
        mOutAnimation = animator;
    }

    private static void endRunning(Animator animator) {
        if (animator != null && animator.isStarted()) {
            animator.end();
        }
    }

    /**
     * Shows the drawable in the hidden child and switches to it. fillMode "fill" stretches the
     * image to the view; anything else fits it inside, centred.
     */
    public void setImageDrawable(Drawable drawable, String fillMode) {
        if (getChildCount() < 2) return;
        // Ending both animators runs the previous out-animation's end, which hides its child. That
        // leaves child 0 as the hidden one below.
        endRunning(mInAnimation);
        endRunning(mOutAnimation);
        hideOutgoing();

        // The last child draws on top, so it is the one being shown.
        View shown = getChildAt(getChildCount() - 1);
        // The same drawable can come back from Glide's memory cache (a one-item list); a drawable
        // has one callback, so it stays in the child that shows it and only the fade-in runs.
        boolean same = drawable != null && shown instanceof ImageView
                && ((ImageView) shown).getDrawable() == drawable;
        View incoming = same ? shown : getChildAt(0);
        View outgoing = same ? null : shown;
        if (incoming instanceof ImageView) {
            ImageView imageView = (ImageView) incoming;
            imageView.setScaleType("fill".equalsIgnoreCase(fillMode)
                    ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
            imageView.setImageDrawable(drawable);
        }
        // Animated drawables (GIF, frame sequences) are not started by a custom target.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }

        // Undoes any alpha an earlier fade left, so the child shows at full opacity when there is
        // no in-animator.
        incoming.setAlpha(1f);
        incoming.setVisibility(View.VISIBLE);
        // Moving the incoming child to the end keeps the shown child topmost; the old one drops to
        // index 0.
        incoming.bringToFront();

        if (mInAnimation != null) {
            mInAnimation.setTarget(incoming);
            mInAnimation.start();
        }
        // When the same drawable is shown again, nothing goes out.
        if (outgoing == null) return;
        mOutgoing = outgoing;
        if (mOutAnimation != null) {
            mOutAnimation.removeListener(outListener);
            mOutAnimation.addListener(outListener);
            mOutAnimation.setTarget(outgoing);
            mOutAnimation.start();
        } else {
            // Without an out-animator, the old child is hidden and cleared at once.
            hideOutgoing();
        }
    }

    private void hideOutgoing() {
        View outgoing = mOutgoing;
        // Cleared before hiding, so a second call, such as the listener firing after an explicit
        // call, does nothing.
        mOutgoing = null;
        if (outgoing == null) return;
        outgoing.setVisibility(View.GONE);
        outgoing.setAlpha(1f);
        clearImage(outgoing);
    }

    private static void clearImage(View child) {
        if (child instanceof ImageView) {
            Drawable drawable = ((ImageView) child).getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).stop();
            }
            ((ImageView) child).setImageDrawable(null);
        }
    }

    /**
     * Cancels any switch in progress, stops animated images and clears both children.
     */
    public void release() {
        if (mInAnimation != null) mInAnimation.cancel();
        if (mOutAnimation != null) {
            // The listener comes off before cancel, since cancel also fires onAnimationEnd.
            mOutAnimation.removeListener(outListener);
            mOutAnimation.cancel();
        }
        mInAnimation = null;
        mOutAnimation = null;
        mOutgoing = null;
        for (int i = 0; i < getChildCount(); i++) {
            clearImage(getChildAt(i));
        }
    }
}
