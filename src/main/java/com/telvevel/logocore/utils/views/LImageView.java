/*
 * An ImageView subclass whose constructors only delegate to ImageView; removing the (Context,
 * AttributeSet) one would break inflation from layouts that name this class.
 */
package com.telvevel.logocore.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view of the app's own look (also used as a flat image button); layouts name it so screens can cast to it.
 */
public class LImageView extends ImageView {

    public LImageView(Context context) {
        super(context);
    }

    public LImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
