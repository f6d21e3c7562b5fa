package com.brirenex.lgunedannauralkp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adapts the number of span items to the device being used! (tablet / mobile)
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * The count the caller asked for. GridLayoutManager's constructor calls the overridden
	 * setSpanCount. This field must keep no initializer, or it would reset that value.
	 */
	protected int spanCount;

	/**
	 * Weak, so the layout manager doesn't hold a detached RecyclerView.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(final Context context, final int spanCount) {
		super(context, spanCount);
	}

	protected final int computeSpanCount(final int spanCount) {
		final RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null) {
			return spanCount;
		}

		// just make sure the RecyclerView has width and height
		// before updating span count
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver()
					.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return spanCount;
		}

		final Context context = recyclerView.getContext();
		int result = spanCount;

		// on other devices, keep the given span count
		if (DisplayUtils.isTablet(context)) {
			// for tablet
			final int recyclerViewWidth = recyclerView.getWidth();

			// Target column width from the requested count. Example: screen 1200, span 3 gives
			// 400.
			final int itemWidth = DisplayUtils.getScreenWidth(context) / result;
			int nearestDiff = Integer.MAX_VALUE;
			int previousDiff = Integer.MAX_VALUE;

			int itemCount = result;
			// try at most 9 column counts, starting with the given one, and
			// take the one whose column width is nearest to itemWidth
			while (itemCount < spanCount + 9) {
				int diff = recyclerViewWidth / itemCount;
				diff = Math.abs(diff - itemWidth);
				if (diff < nearestDiff) {
					nearestDiff = diff;
					result = itemCount;

				} else if (diff > previousDiff) {
					break;
				}

				itemCount++;
				previousDiff = diff;
			}

		}

		return result;
	}

	@Override
	public void onAttachedToWindow(final RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		// Recomputed on every attach, starting from the count the caller asked for.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(final RecyclerView view,
			final RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// Cleared so a later computeSpanCount returns its input unchanged.
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * Span recalculation on layout event
	 */
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanUpdateListener(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// remove the observer after it is triggered
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// removeOnGlobalLayoutListener exists only from API 16; older versions have only
				// this name.
				recyclerView.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
			}

			// The count comes from the outer field at layout time.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

}
