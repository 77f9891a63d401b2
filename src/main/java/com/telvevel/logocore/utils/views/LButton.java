/*
 * A Button subclass with no behavior of its own; the three constructors only pass through, and the
 * (Context, AttributeSet) one is what inflating it from layout XML uses.
 */
package com.telvevel.logocore.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button of the app's own look; layouts name it so screens can cast to it (for example for AppUtils.setButtonIcon).
 */
public class LButton extends Button {

    public LButton(Context context) {
        super(context);
    }

    public LButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
