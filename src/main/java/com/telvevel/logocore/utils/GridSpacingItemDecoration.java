/*
 * Sets each item's offsets from its column index so that, across a row, the gaps between cells,
 * and with includeEdge the outer edges too, all equal spacing. The span count comes from a
 * GridLayoutManager, otherwise it is 1. Items whose adapter position is unknown get no offset.
 */
package com.telvevel.logocore.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal spacing (in pixels) between the cells of a grid; with includeEdge also around it.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spacing, boolean includeEdge) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanCount = 1;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }
        int position = parent.getChildAdapterPosition(view);
        if (position < 0) {
            return;
        }
        int column = position % spanCount;
        if (includeEdge) {
            // Right and left of adjacent cells add up to spacing; e.g. spacing 30 with 3 columns
            // gives left/right of 30/10, 20/20, 10/30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // Only the first row gets a top edge; every row's bottom supplies the gap below it.
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // Outer edges stay 0; e.g. spacing 30 with 3 columns gives 0/20, 10/10, 20/0.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Rows after the first take the row gap as their top offset.
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
