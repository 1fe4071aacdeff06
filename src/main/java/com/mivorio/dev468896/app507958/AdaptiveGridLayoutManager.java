package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid whose column count follows its width: as many columns of at least minItemWidth dp
 * (columnSpacing px apart) as fit, kept between minColumns and maxColumns. With stretch on, each
 * item's height follows its column width by itemAspectRatio (height / width).
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {
    private final int minColumns;
    private final int maxColumns;
    private final int columnSpacing;
    private final float itemAspectRatio;
    private final float minItemWidth;
    private final boolean stretch;

    public AdaptiveGridLayoutManager(Context context, int minColumns, int maxColumns, int columnSpacing,
            float itemAspectRatio, float minItemWidth, boolean stretch) {
        super(context, minColumns);
        this.minColumns = minColumns;
        this.maxColumns = maxColumns;
        this.columnSpacing = columnSpacing;
        this.itemAspectRatio = itemAspectRatio;
        this.minItemWidth = minItemWidth * context.getResources().getDisplayMetrics().density;
        this.stretch = stretch;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0) {
            int columns = (int) ((width + columnSpacing) / (minItemWidth + columnSpacing));
            setSpanCount(Math.max(minColumns, Math.min(maxColumns, columns)));
        }
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        if (stretch && itemAspectRatio > 0 && getWidth() > 0) {
            int columnWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / getSpanCount();
            lp.height = Math.round(columnWidth * itemAspectRatio);
        }
        return super.checkLayoutParams(lp);
    }
}
