/*
 * Gives subclasses no-op defaults for all three Animation callbacks, so a subclass overrides only
 * those it uses.
 */
package com.telvevel.logocore.utils;

import android.view.animation.Animation;

/**
 * Animation listener with empty callbacks; override the ones needed.
 */
public class AnimationListenerBase implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
