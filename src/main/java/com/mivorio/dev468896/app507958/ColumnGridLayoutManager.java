/*
 * Grid layout manager that, when ThemeUtils enables adaptive columns, picks the span count whose
 * column width comes closest to a reference width divided by the span count given at construction.
 * It holds a weak reference to the attached RecyclerView and recomputes on attach. If the view has
 * no width yet, it defers the computation to a one-shot global layout listener.
 */
package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Kept in step with the superclass by the setSpanCount override.
     */
    protected int spanCount;
    /** The span count given at construction, passed in as the minimum on each recompute. */
    private final int minSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.minSpanCount = spanCount;
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns minSpanCount unchanged when the view is detached, has zero width, or adaptive
     * columns are off; otherwise it tries counts from minSpanCount up to minSpanCount + 8.
     */
    protected final int computeSpanCount(int minSpanCount) {
        int spanCount = minSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // If the width is zero then postpone the computation until after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView));
            return spanCount;
        }

        final Context ctx = recyclerView.getContext();
        int spanCountMax = minSpanCount + 9;
        if (ThemeUtils.useAdaptiveColumns(ctx)) {
            final int width = recyclerView.getWidth();
            // minSpanCount must be nonzero, or this division throws ArithmeticException.
            final int idealColumnWidth = ThemeUtils.getGridReferenceWidth(ctx) / minSpanCount;
            int smallestTrialSpanCount = minSpanCount;
            int smallestDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;
            // For example, with width 1000, a reference width of 600 and minSpanCount 2, the ideal
            // width is 300: a count of 2 gives delta 200, 3 gives 33, and 4 gives 50, which
            // exceeds the last delta, so the loop stops and picks 3.
            for (int trialSpanCount = minSpanCount; trialSpanCount < spanCountMax; trialSpanCount++) {
                int trialColumnWidth = width / trialSpanCount;
                int trialDelta = Math.abs(trialColumnWidth - idealColumnWidth);
                if (trialDelta < smallestDelta) {
                    smallestDelta = trialDelta;
                    smallestTrialSpanCount = trialSpanCount;
                } else if (trialDelta > lastDelta) {
                    // pick the best span count found before the deltas started to grow.
                    break;
                }
                lastDelta = trialDelta;
            }
            spanCount = smallestTrialSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Held weakly so a RecyclerView that has been detached is not kept alive by this manager.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Implementation of a {@link ViewTreeObserver.OnGlobalLayoutListener} that recomputes the
     * span count once the {@link RecyclerView} has been laid out.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            // The listener is removed first, so it runs once; before Jelly Bean only the older
            // removeGlobalOnLayoutListener method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
                        this);
            }
            // Uses whichever manager the view now holds, so the count lands on the current manager
            // even if it has been replaced.
            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            lm.setSpanCount(computeSpanCount(minSpanCount));
        }
    }
}
