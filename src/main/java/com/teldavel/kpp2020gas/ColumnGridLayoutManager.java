package com.teldavel.kpp2020gas;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@code GridLayoutManager} that calculates the number of columns based on screen size and
 * cell/column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columns;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener (final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout () {
            // The listener removes itself so it computes the span once per registration and is not
            // called on every later layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }

    protected final int computeSpanCount (final int columns) {
        int spanCount = columns;

        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView != null) {
            // Before the first layout the width is 0, so the current count is returned now and the
            // real value is applied from the global layout callback.
            if (recyclerView.getWidth() == 0) {
                // Insure current Layout and its Width is known before computing the span count value for this Layout
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            }
            else {
                final Context context = recyclerView.getContext ();
                if (DisplayUtils.isLandscape(context)) {
                    final int prefStandardColumnWidth = DisplayUtils.getPortraitWidth(context);

                    // Dividing by number of columns may not result in the preferred standard column width like that of the portrait mode, i.e. compute the
                    // number of columns that get closest to the column width which the number of columns in the normal mode resulted in
                    final int width = recyclerView.getWidth();
                    // columns must be at least 1 to avoid division by zero here; setSpanCount is
                    // the only assignment to columns.
                    final int preferredColumnWidth = prefStandardColumnWidth / columns;

                    int column = columns,    diff = Integer.MAX_VALUE;
                    int lastColumn = column, lastDiff;

                    // At most 9 candidate column counts are tried, starting at the current count
                    // and going upward. For example, a portrait width of 1080 with 3 columns
                    // prefers 360 px. At a landscape width of 1920: 3 gives 640 (diff 280), 4
                    // gives 480 (120), 5 gives 384 (24), 6 gives 320 (40, growing), so 5 is
                    // chosen.
                    for (int maxColumnsToIterate = 9; maxColumnsToIterate-- > 0; ) {
                        int actualColumnWidth = width / column;
                        lastDiff = diff;
                        diff = Math.abs(actualColumnWidth - preferredColumnWidth);
                        // An equal difference neither updates the best count nor stops the search,
                        // so the earlier, smaller count wins ties.
                        if (diff < lastDiff) {
                            lastColumn = column;
                        }
                        else if (diff > lastDiff) {
                            // The difference grows again, so the previous best column count is kept
                            break;
                        }
                        column++;
                    }
                    spanCount = lastColumn;
                }
                else {
                    // In portrait the span count stays equal to columns.
                }
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Held weakly so that this manager does not keep a detached RecyclerView alive.
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // Note: setSpanCount(spanCount), called during construction, insures that 'this.columns' is always initialized to a value >=1 here.
        // The computed count goes to the base class alone, so 'columns' keeps the count that was asked for.
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Release existing RecyclerView for GC
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Remember number of columns to be used
        columns = spanCount;
    }
}
