/*
 * Keeps a grid's column count matched to the RecyclerView it is attached to. On attach it
 * recomputes the span count from the last count set; if the view has no width yet, a one-shot
 * global layout listener repeats the computation once layout has run. The setSpanCount override
 * records every count, so each recomputation starts from the current count, which may already be
 * an adjusted one.
 */
package com.renbebex.dev1;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On tablets, picks the column count whose column width is closest to the width
 * derived from the display width and the requested column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; while it is empty, computeSpanCount
     * returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; below Jelly Bean only the
            // older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();

            // Going through setSpanCount also updates the stored spanCount.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return columnCount;
        }

         // Zero width means the view has not been laid out yet, so the column widths cannot be
         // measured.
         if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            // return current parameter
            return columnCount;
        }

        Context context = recyclerView.getContext();
        boolean isTablet = DisplayUtils.isTablet(context);

        if (isTablet) {
            int screenWidth = recyclerView.getWidth();

            int resultColumnCount = columnCount;
            // The target width divides the whole display, while the candidates below divide the
            // view's own width. Example: display 1200 and columnCount 3 give a target of 400; a
            // view 2000 wide gives differences 266, 100 and 0 for 3, 4 and 5 columns, then 67 for
            // 6, which is larger, so the loop stops and returns 5.
            int desiredColumnWidth = DisplayUtils.getDisplayWidth(context) / resultColumnCount;
            int minDifference = Integer.MAX_VALUE;
            int prevDifference = Integer.MAX_VALUE;
            int maxOffset = 9;

            // Only counts from columnCount up to columnCount + 8 are tried, so fewer columns than
            // requested are never chosen.
            for (int offset = 0; offset < maxOffset; offset++) {

                int countCurrentTest  = columnCount + offset;

                int columnWidthCurrentTest = screenWidth / countCurrentTest;
                int difference = Math.abs(columnWidthCurrentTest - desiredColumnWidth);

                if (difference < minDifference) {

                    minDifference = difference;
                    resultColumnCount = countCurrentTest;

                    prevDifference = difference;

                    continue;
                }

                // Differences started growing again, so the best count was already found
                if (difference > prevDifference) {


                    break;
                }


                prevDifference = difference;

            }


            return resultColumnCount;
        }

        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<RecyclerView>(view);

        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);

        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int columnCount) {
        super.setSpanCount(columnCount);

        spanCount = columnCount;
    }
}
