package com.telvevel.logocore.utils;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener for code that only needs onAnimationEnd.
 */
public class AnimatorEndAdapter extends AnimatorListenerAdapter {
}
