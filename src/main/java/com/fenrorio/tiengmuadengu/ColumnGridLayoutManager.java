package com.fenrorio.tiengmuadengu;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Fully responsive grid layout manager. Use factor, similar to grid columns width, to construct a
 * {@link GridLayoutManager} with given span count. While all columns in a grid keep the same width,
 * spans count in each row of a grid can be increased or decrease according to space available.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The column count asked for, through the constructor or setSpanCount. A computed span count
     * is set with super.setSpanCount, so each computation starts from this count, not from the
     * last result.
     */
    protected int columnCount;
    /**
     * Weak so the layout manager does not keep the view alive. It is reset to empty on detach, and
     * computeSpanCount then returns columnCount unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Calculate number of spans for the grid layout.
     * @return  The number of spans for the grid layout. Never lower than columnCount.
     */
    protected final int computeSpanCount(final int columnCount) {
        int spanCount = columnCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            int recyclerViewWidth = recyclerView.getWidth();
            // If width is zero at this moment, the total width is not yet known so that span count for the grid layout is still undefined.
            // Therefore add a listener to update the grid layout after the actual view width is known.
            if (recyclerViewWidth == 0) {
                ViewTreeObserver vto = recyclerView.getViewTreeObserver();
                // The listener removes itself on its first callback, so each zero-width call leads
                // to one later recomputation.
                vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (DeviceUtils.isLargeScreen(context)) {
                    // Pick the span count whose span width is closest to the preferred width;
                    // stop as soon as the difference starts growing again.
                    int columnWidth = DeviceUtils.getColumnWidth(context) / columnCount;
                    int bestSpans = columnCount;
                    int bestScore = Integer.MAX_VALUE;
                    int lastScore = Integer.MAX_VALUE;
                    // Tries at most nine counts, columnCount to columnCount + 8, so the result
                    // never drops below columnCount.
                    for (int i = 0; i < 9; i++) {
                        int span = columnCount + i;
                        int score = Math.abs(recyclerViewWidth / span - columnWidth);
                        if (score < bestScore) {
                            bestScore = score;
                            bestSpans = span;
                        } else {
                            if (score > lastScore) {
                                break;
                            }
                        }
                        lastScore = score;
                    }
                    spanCount = bestSpans;
                }
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    /**
     * Listener to update span count of the grid layout manager once the actual view width is known.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView  recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")  // removeGlobalOnLayoutListener is needed below API 16.
        public final void onGlobalLayout() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
