/*
 * Fits text to the view: each text change requests a layout, and each layout measures the room
 * inside the compound padding and steps the size down 1 px at a time from the layout-given size
 * until fits accepts it, stopping at 8 sp. The resizing flag is set around its own setTextSize, so
 * an onLayout reached during that call does not start another resize.
 */
package com.telvevel.logocore.utils.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A text view that shrinks its text size until the text fits its bounds (for example a player
 * level badge), and grows back to the size given in the layout when the text gets shorter.
 */
public class AutoResizeTextView extends LTextView {

    private static final float MIN_TEXT_SIZE_SP = 8f;

    private float maxTextSize;
    private float minTextSize;
    private boolean resizing;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The size in px from the layout or style, read once at construction; later outside
        // setTextSize calls do not change this maximum.
        maxTextSize = getTextSize();
        // 8 sp in px for this display, e.g. 16 px where scaledDensity is 2.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!resizing) {
            // The room for text: the laid-out size minus compound padding (padding plus any
            // compound drawables).
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        // Nothing to fit before the first layout, for empty text, or without a usable maximum.
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || maxTextSize <= 0) {
            return;
        }
        // A copy, so trial sizes leave the view's own paint untouched.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // Starting from the maximum each time lets shorter text grow back; e.g. max 40 px and min
        // 16 px tries 40, 39, 38… and keeps 16 even if the text still overflows.
        while (size > minTextSize && !fits(text, paint, size, width, height)) {
            size = Math.max(minTextSize, size - 1f);
        }
        if (size != getTextSize()) {
            resizing = true;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            resizing = false;
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        // One line fits when its measured width fits the width and one line's font spacing fits
        // the height.
        if (getMaxLines() == 1) {
            return paint.measureText(text, 0, text.length()) <= width
                    && paint.getFontSpacing() <= height;
        }
        // Several lines are wrapped at the width with the view's line spacing; they fit when the
        // total height fits and, if maxLines is set, the line count stays within it.
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        return layout.getHeight() <= height
                && (getMaxLines() <= 0 || layout.getLineCount() <= getMaxLines());
    }
}
