/*
 * Draws the tutorial when a list item's appearance animation ends. The listener is attached to the
 * animator that getRunningAnimator() finds for the item's view; a null result means there is no
 * running animation to wait for.
 */
package com.telvevel.logocore.helpers;

import android.util.SparseArray;

import com.nhaarman.listviewanimations.appearance.ViewAnimator;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.lang.reflect.Field;

/**
 * Draws the tutorial once the appearance animation of its list item has ended.
 */
public class TutorialDrawListener extends AnimatorListenerAdapter {

    private final TutorialHelper tutorialHelper;

    public TutorialDrawListener(TutorialHelper tutorialHelper) {
        this.tutorialHelper = tutorialHelper;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Called once the animation has ended or been cancelled, since the adapter forwards both.
        tutorialHelper.performDrawTutorial();
    }

    /**
     * The appearance animation ListViewAnimations keeps for the view with this hashCode, or null
     * when it has none or it is no longer running (its listeners would never be called).
     * ViewAnimator keeps these in a private map, read here by reflection.
     */
    static Animator getRunningAnimator(ViewAnimator viewAnimator, int viewHashCode) {
        try {
            // The field is looked up by name; if ViewAnimator has no field of that name, the catch
            // returns null.
            Field field = ViewAnimator.class.getDeclaredField("mAnimators");
            field.setAccessible(true);
            // The map is keyed by the view's hashCode, so the caller must pass the same value the
            // animator was stored under.
            Animator animator = ((SparseArray<Animator>) field.get(viewAnimator)).get(viewHashCode);
            // An animator that has already finished would not call a newly added end listener.
            return animator != null && animator.isRunning() ? animator : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
