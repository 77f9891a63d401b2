/*
 * An ImageButton subclass that adds nothing; its constructors forward to the framework ones, and
 * layout inflation uses the (Context, AttributeSet) form, so all three must stay.
 */
package com.telvevel.logocore.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button of the app's own look; layouts name it so screens can cast to it.
 */
public class LImageButton extends ImageButton {

    public LImageButton(Context context) {
        super(context);
    }

    public LImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
