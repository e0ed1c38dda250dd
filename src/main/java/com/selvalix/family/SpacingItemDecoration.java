/*
 * Adds equal spacing around RecyclerView items without doubling the gap between neighbours: every
 * item gets its leading edge and both sides, and only the last item, or a grid's last column and
 * last row, also gets the trailing edge.
 */
package com.selvalix.family;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    /**
     * Not final: -1 is replaced by the detected type on the first offset request and then kept, so
     * a later change of layout manager does not change it.
     */
    private int layoutType;

    /**
     * @param spacing    the spacing in px
     * @param layoutType 0 for horizontal lists, 1 for vertical lists, 2 for grids, or -1 to determine it at runtime
     */
    public SpacingItemDecoration(int spacing, int layoutType) {
        this.spacing = spacing;
        this.layoutType = layoutType;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildViewHolder(view).getAdapterPosition();
        int itemCount = state.getItemCount();

        applySpacing(outRect, parent.getLayoutManager(), position, itemCount);
    }

    private void applySpacing(Rect outRect, RecyclerView.LayoutManager layoutManager, int position, int itemCount) {
        if (layoutType == -1) {
            layoutType = getLayoutType(layoutManager);
        }

        switch (layoutType) {
            case 0: // horizontal list
                outRect.left = spacing;
                outRect.right = position == itemCount - 1 ? spacing : 0;
                outRect.top = outRect.bottom = spacing;
                break;

            case 1: // vertical list
                outRect.top = spacing;
                outRect.bottom = position == itemCount - 1 ? spacing : 0;
                outRect.left = outRect.right = spacing;
                break;

            case 2: // grid
                // A grid type with a manager that is not a GridLayoutManager leaves the offsets
                // untouched.
                if (!(layoutManager instanceof GridLayoutManager)) {
                    break;
                }
                int columns = ((GridLayoutManager) layoutManager).getSpanCount();
                // Rows are rounded up: 7 items in 3 columns give 3 rows; position 5 gets right
                // spacing because 5 % 3 = 2, and position 6 gets bottom spacing because 6 / 3 = 2.
                int rows = (itemCount + columns - 1) / columns;

                outRect.left = spacing;
                outRect.right = position % columns == columns - 1 ? spacing : 0;

                outRect.top = spacing;
                outRect.bottom = position / columns == rows - 1 ? spacing : 0;

                break;
        }
    }

    private int getLayoutType(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof GridLayoutManager) {
            return 2;
        } else if (layoutManager.canScrollHorizontally()) {
            return 0;
        } else {
            return 1;
        }
    }

}
