package ru.zendavex.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Spacing for the round cells of a staggered grid: a third of the space below every cell, and the
 * odd columns start two thirds of the space lower, so neighbouring columns are offset like a
 * honeycomb.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final int spanCount;

    public GridItemDecoration(int space, int spanCount) {
        this.space = space;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int spanIndex = position % spanCount;
        if (view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            int index = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            if (index >= 0) {
                spanIndex = index;
            }
        }
        // The first row: the cell at position p sits in column p.
        if (position >= 0 && position < spanCount && spanIndex % 2 == 1) {
            outRect.top = space / 3 * 2;
        }
        outRect.bottom = space / 3;
    }
}
