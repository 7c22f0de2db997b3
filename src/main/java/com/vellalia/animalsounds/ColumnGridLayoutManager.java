package com.vellalia.animalsounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Updates the RecyclerView's number of spans once it is attached.
 * On large screens, the number of spans is chosen so that the column
 * width comes as close as possible to the screen width divided by the
 * requested number of spans; elsewhere the requested number is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A one-shot listener that recomputes the span count after the first layout, when the
     * RecyclerView width is known.
     */
    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;
        public SpanCountUpdater( RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            /**
             * The listener removes itself with the method available
             * for the SDK version, then recomputes the span count.
             */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    (GridLayoutManager)this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * A weak reference, so this manager does not keep a detached RecyclerView alive. It is cleared
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.recyclerRef = new WeakReference<>(null);
    }

    /**
     * initialSpanCount must be positive: it is a divisor on large screens. With no attached
     * RecyclerView, the count is returned unchanged.
     */
    protected final int computeSpanCount(final int initialSpanCount) {
        int bestCount = initialSpanCount;  // return value

        final RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return bestCount;
        }
        /**
         * The RecyclerView has not been laid out yet:
         * the span count is computed again once it has been.
         */
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView)
                    );
            return initialSpanCount;
        }

        Context context = recyclerView.getContext();
        boolean sw600 = ScreenUtils.isTablet(context);
        if (sw600) {
            final int GRID_VIEW_WIDTH = recyclerView.getWidth();

            /**
             * At most 9 numbers of columns are tried,
             * starting with the requested one.
             */
            final int MAX_ORIGINAL_COLUMNS = 9;

            // smallest deviation from the recommended width so far
            int bestDeviation = Integer.MAX_VALUE;
            int currentDeviation = Integer.MAX_VALUE;
            int previousDeviation = Integer.MAX_VALUE;
            final int RECOMMENDED_VIEW_WIDTH =
                    ScreenUtils.getScreenWidth(context)
                            / bestCount;

            // Worked example: screen width 1200 with 3 requested spans gives a target of 400 px
            // per column. A RecyclerView width of 1000 gives a deviation of 67 for 3 columns (333
            // px) and 150 for 4 columns (250 px), so 3 is returned. Integer division applies
            // throughout. On a tie, the smaller count is kept.
            for (int trial = 0; trial < MAX_ORIGINAL_COLUMNS; ++trial) {
                int columns = initialSpanCount + trial;
                currentDeviation = Math.abs( GRID_VIEW_WIDTH / columns - RECOMMENDED_VIEW_WIDTH );

                if (currentDeviation < bestDeviation) {
                    bestCount = columns;
                    bestDeviation = currentDeviation;
                } else if (currentDeviation > previousDeviation) {
                    // the deviation grows again: more columns will not do better
                    return bestCount;
                }
                previousDeviation = currentDeviation;
            }
        }

        return bestCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference is set before computeSpanCount runs so the width can be measured.
        this.recyclerRef = new WeakReference<>(recyclerView);

        final int updatedSpanCount = computeSpanCount(
                        this.spanCount
                );
        setSpanCount(
                updatedSpanCount
        );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field equal to the last count applied. computeSpanCount and the layout
        // listener both start from this value.
        this.spanCount = spanCount;
    }
}
