/*
 * A TextView subclass with pass-through constructors only; AutoResizeTextView builds on it and
 * relies on these constructors reaching TextView with the same arguments.
 */
package com.telvevel.logocore.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view of the app's own look; layouts name it so screens can cast to it.
 */
public class LTextView extends TextView {

    public LTextView(Context context) {
        super(context);
    }

    public LTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
