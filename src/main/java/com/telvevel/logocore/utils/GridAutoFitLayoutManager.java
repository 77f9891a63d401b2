/*
 * Starts with one column. On each layout pass where the usable width changed, it resets the span
 * count to how many columnWidth columns fit, before the normal layout runs.
 */
package com.telvevel.logocore.utils;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid with as many columns of at least columnWidth pixels as the list's width holds.
 */
public class GridAutoFitLayoutManager extends GridLayoutManager {
    private final int columnWidth;
    private int lastWidth;

    public GridAutoFitLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        // At least 1, so the division below is never by zero.
        this.columnWidth = Math.max(1, columnWidth);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // A width of 0 before the first measure keeps the current count; an unchanged width skips
        // the reset.
        if (width > 0 && width != lastWidth) {
            lastWidth = width;
            // e.g. 1000 px usable with 300 px columns gives 3; narrower than one column still
            // gives 1.
            setSpanCount(Math.max(1, width / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
