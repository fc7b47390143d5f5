package com.brarevio.mcniack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Widens the span count beyond the requested minimum so column widths stay near a reference width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  protected final class ColumnSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public ColumnSpanUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // Recomputes from the requested minimum and applies the result through the base class, so
      // spanCount keeps that minimum.
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }

  }

  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  /**
   * Returns the argument unchanged when there is no attached view, or when column adjustment is
   * off.
   */
  protected final int computeSpanCount(int widthMinSpanCount) {
    final RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return widthMinSpanCount;
    }
    if (recyclerView.getWidth() == 0) {
      // Width of RecyclerView not yet defined -> no sensible calculation
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnSpanUpdater(recyclerView));
      return widthMinSpanCount;
    }
    Context context = recyclerView.getContext();
    if (DisplayUtils.isColumnAdjustEnabled(context)) {
      int recyclerViewWidth = recyclerView.getWidth();
      // Example: reference width 1080 and minimum 3 give a recommended column width of 360.
      int recommendedColumnWidth = DisplayUtils.getReferenceWidth(context) / widthMinSpanCount;
      // Iterate: Find least difference between span count and recommended column width
      int leastDifference = Integer.MAX_VALUE;
      int lastDifference = Integer.MAX_VALUE;
      int nextMinSpanCount = widthMinSpanCount;
      final int maxAddSpanCount = 9;
      // Tries at most nine counts, from the minimum to minimum plus 8, and stops as soon as the
      // difference grows again.
      for (int numAdd = 0; numAdd < maxAddSpanCount; numAdd++) {
        int testSpanCount = widthMinSpanCount + numAdd;
        int testColumnWidth = recyclerViewWidth / testSpanCount;
        int testDifference = Math.abs(testColumnWidth - recommendedColumnWidth);
        if (testDifference < leastDifference) {
          // Least difference so far -> best span count so far
          leastDifference = testDifference;
          nextMinSpanCount = testSpanCount;
        } else if (testDifference > lastDifference) {
          // Difference starts to increase -> best span count found
          return nextMinSpanCount;
        }
        lastDifference = testDifference;
      }
      return nextMinSpanCount;
    }
    return widthMinSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    // Weak so the layout manager does not keep a detached view alive.
    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    // Adjust span count to available width, keeping spanCount the requested minimum
    super.setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // Kept as the requested minimum that each recomputation starts from.
    this.spanCount = spanCount;
  }

}
