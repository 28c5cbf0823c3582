/*
 * Picks a grid column count from the attached RecyclerView's width. On attach,
 * calculateSpanCount() is called with the constructor's count as the minimum. If the view has no
 * width yet, it registers a SpanLayoutListener, returns the minimum for now, and recomputes once
 * layout has run. The view is held through a weak reference that is cleared on detach. Until the
 * next attach, a recalculation returns the minimum.
 */
package com.valmeto.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that derives an appropriate number of columns from the
 * width of the attached RecyclerView (see calculateSpanCount()).
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Last value passed to setSpanCount(), kept in step with the superclass's count.
     */
    protected int spanCount;

    /**
     * Lower bound for every recalculation and the starting point of the search in
     * calculateSpanCount().
     */
    protected final int minSpanCount;

    /**
     * The reference is weak, so the manager does not keep the view from being collected. A null
     * referent makes calculateSpanCount() return the minimum.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.minSpanCount = spanCount;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The count given at construction is passed as the minimum, so a recalculation never goes
        // below it and a re-attach does not build on the count already in use.
        setSpanCount(calculateSpanCount(minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
        RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns the minimum when there is no view or the screen is not large. Otherwise it returns
     * the column count whose width comes closest to the screen width split into minSpanCount
     * columns.
     */
    protected final int calculateSpanCount(final int minSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) { return minSpanCount; }
        // A zero width means layout has not happened yet, so the count is recomputed by the
        // listener after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
            return minSpanCount;
        } else {
	        final Context context = recyclerView.getContext();
	        if (ScreenUtils.isLargeScreen(context)) {
	        	final int w = recyclerView.getWidth();
	        	final int scrW = ScreenUtils.getScreenWidth(context);
	        	// Example: minSpanCount 2 on a 1200-pixel screen gives a 600-pixel target. For a
	        	// view 1800 wide, n=2 gives diff 300, n=3 gives 0 (best), and n=4 gives 150, which
	        	// is larger than the last diff, so the search stops and returns 3.
	        	final int targetColW = scrW / minSpanCount;
	        	int minDiff = Integer.MAX_VALUE;
	        	int nrCols = minSpanCount;
	        	int lastDiff = Integer.MAX_VALUE;
	        	// Tries at most nine counts, from minSpanCount up to minSpanCount + 8.
	        	for (int i=0; i<9; i++) {
	        		final int n = minSpanCount + i;
	        		final int colW = w / n;
	        		final int diff = Math.abs(colW - targetColW);
	        		if (diff < minDiff) {
	        			nrCols = n;
	        			minDiff = diff;
	        		} else if (diff > lastDiff) {
	        			break;
	        		}
	        		lastDiff = diff;
	        	}
            	return nrCols;
	        } else {
	            return minSpanCount;
	        }
        }
    }

    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
			GridLayoutManager glm = (GridLayoutManager)recyclerView.getLayoutManager();
			glm.setSpanCount(calculateSpanCount(minSpanCount));
        }
    }

}
