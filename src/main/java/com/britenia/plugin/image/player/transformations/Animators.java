/*
 * Maps an animation name to a fresh pair of alpha animators, the first for bringing a view in and
 * the second for taking one out. Each lookup builds new ObjectAnimator instances with a null
 * target, so callers must set a target before starting them. Null, empty or unknown names fall
 * back to the half-second fade pair.
 */
package com.britenia.plugin.image.player.transformations;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.util.Pair;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.HashMap;
import java.util.Map;

public class Animators {

    private static Map<String, AnimatorFactory> animators = new HashMap<>();

    static {
        // The lambda runs on every lookup, so no two callers ever share animator instances.
        animators.put("default", () -> Pair.create(getFadeIn(), getFadeOut()));
        animators.put("immediate", () -> Pair.create(getImmediateIn(), getImmediateOut()));
    }

    public static Pair<Animator, Animator> parseAnimatorByName(String animInOut) {
        if (!TextUtils.isEmpty(animInOut) && animators.containsKey(animInOut)) {
            return animators.get(animInOut).create();
        }

        // Reached for null, empty or unregistered names; for example "slide" yields the 500 ms
        // fade-in and fade-out pair.
        return animators.get("default").create();
    }

    private static Animator getFadeIn() {
        // The fade-in starts at 0.2 rather than 0, so the incoming view is faintly visible from
        // the first frame.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(null, "alpha", 0.2F, 1.0F);
        fadeIn.setDuration(500);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        return fadeIn;
    }

    public static Animator getFadeOut() {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(null, "alpha", 1f, 0f);
        fadeOut.setDuration(500);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        return fadeOut;
    }

    private static Animator getImmediateIn() {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(null, "alpha", 0f, 1f);
        // A 10 ms duration makes the switch look instant while it still goes through an animator.
        fadeIn.setDuration(10);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        return fadeIn;
    }

    public static Animator getImmediateOut() {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(null, "alpha", 1f, 0f);
        fadeOut.setDuration(10);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        return fadeOut;
    }

    public interface AnimatorFactory {
        Pair<Animator, Animator> create();
    }
}
