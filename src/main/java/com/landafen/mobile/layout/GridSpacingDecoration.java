/*
 * Gives every RecyclerView cell the same inset on all four sides.
 */
package com.landafen.mobile.layout;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts half the spacing on every side of each cell, so neighbouring cells stand the whole
 * spacing apart.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer division drops an odd pixel: spacing 5 gives insets of 2, so neighbours sit 4
        // apart. Cells at the outside also get half the spacing against the parent's edges.
        int half = spacing / 2;
        outRect.set(half, half, half, half);
    }
}
