/*
 * Reports the bounds' width and height as the intrinsic size once non-empty bounds are set, and
 * the wrapped drawable's own size before that. Compound drawable layout then keeps the bounds that
 * were set.
 */
package com.telvevel.logocore.utils;

import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable so that the bounds set on it become its size: set as a compound drawable, it
 * keeps the scaled size instead of the wrapped drawable's own.
 */
public class DrawableWrapper extends androidx.appcompat.graphics.drawable.DrawableWrapper {

    public DrawableWrapper(Drawable drawable) {
        super(drawable);
    }

    @Override
    public int getIntrinsicWidth() {
        return getBounds().isEmpty() ? super.getIntrinsicWidth() : getBounds().width();
    }

    @Override
    public int getIntrinsicHeight() {
        return getBounds().isEmpty() ? super.getIntrinsicHeight() : getBounds().height();
    }
}
