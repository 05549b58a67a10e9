/*
 * Grid layout manager that chooses its span count from the RecyclerView width once it is attached.
 * On large screens it raises the column count so that each column comes close to the width one
 * column would have with the requested count spread across the full screen. If the view has no
 * width yet, a one-shot global layout listener repeats the computation after layout. The
 * RecyclerView is held only weakly and is cleared on detach.
 */
package com.brivoro.SongOffline2NE1;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Kept in step with the grid by the setSpanCount override.
     */
    protected int columns; // current span count
    /**
     * The count the caller asked for; each computed count starts from it.
     */
    private final int defaultColumns;
    /**
     * Weak, so the manager does not keep a detached view alive. It is empty before attach, which
     * makes computeSpanCount return the default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);


    //*********************
    //  Lifecycle
    //*********************

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        this.defaultColumns = columns;
    }


    //*****************************
    //  LayoutManager overrides
    //*****************************

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(defaultColumns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columns = spanCount;
    }


    //*********************
    //  Protected
    //*********************

    protected final int computeSpanCount(int defaultSpanCount) {
        // Returns defaultSpanCount unchanged when the manager is not attached, the view is not
        // laid out yet, or the screen is not large.
        int spanCount = defaultSpanCount;

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // A width of 0 means the view has not been laid out yet; the span count
            // is computed again once the layout is done.
            int recyclerViewWidth = recyclerView.getWidth();
            if (recyclerViewWidth == 0) {
                ViewTreeObserver vto = recyclerView.getViewTreeObserver();
                // Each call made while the width is still 0 adds another listener.
                vto.addOnGlobalLayoutListener(new SpanUpdatingListener(recyclerView));
            }
            else {
                Context context = recyclerView.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    // For example, a 1200-pixel screen with a default of 3 gives a target of 400.
                    // A view 1600 wide then gives 533 at offset 0 (delta 133), 400 at offset 1
                    // (delta 0) and 320 at offset 2 (delta 80, rising), so the loop stops and the
                    // span is 4.
                    int viewWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
                    // Try span counts from defaultSpanCount up to defaultSpanCount + 8 and pick
                    // the one whose column width comes closest to viewWidth.
                    int offset = 0;
                    int calculatedWidth;
                    int delta;
                    int winnerCalculatedWidth = recyclerViewWidth / (defaultSpanCount + offset);
                    int winnerDelta = Math.abs(winnerCalculatedWidth - viewWidth);
                    int winnerOffset = offset;
                    int lastDelta = Integer.MAX_VALUE;
                    // Stops at the first rise in delta or after offset 8, so the span never
                    // exceeds defaultSpanCount + 8.
                    while (offset < 9) {
                        calculatedWidth = recyclerViewWidth / (defaultSpanCount + offset);
                        delta = Math.abs(calculatedWidth - viewWidth);
                        if (delta < winnerDelta) {
                            winnerOffset = offset;
                            winnerDelta = delta;
                        }
                        else if (delta > lastDelta) {
                            break;
                        }
                        offset++;
                        lastDelta = delta;
                    }
                    spanCount = winnerOffset + defaultSpanCount;
                }
            }
        }

        return spanCount;
    }


    //**************************
    //  Private / Inner Classes
    //**************************

    protected final class SpanUpdatingListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdatingListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so it runs only once per
            // registration.
            ViewTreeObserver obs = recyclerView.getViewTreeObserver();
            // removeOnGlobalLayoutListener exists only from API 16; older releases use the earlier
            // name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                obs.removeGlobalOnLayoutListener(this);
            }
            else {
                obs.removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultColumns));
        }

    }

}
