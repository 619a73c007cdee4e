package com.melsalix.nviewer.activities.util;

import android.widget.AbsListView;

/**
 * Asks for the next page when a list scrolls near its end. Page 0 is loaded by the screen itself;
 * this asks for 1, 2, ... each time after the item count has grown, and never while the list is
 * empty. A page that brings no rows leaves it waiting, so the end of the data stops the loads.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	/** Rows left below the visible ones when the next page is asked for. */
	private int visibleThreshold = 5;
	private int currentPage = 0;
	private int previousTotalItemCount = 0;
	/**
	 * Starts as true so the first callback waits for the screen's own page 0 to arrive.
	 */
	private boolean loading = true;

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The list was emptied or replaced: start over from page 0.
		if (totalItemCount < previousTotalItemCount) {
			currentPage = 0;
			previousTotalItemCount = totalItemCount;
			// An emptied list waits for new rows. A list that shrank but is not empty keeps its
			// current loading state.
			if (totalItemCount == 0) {
				loading = true;
			}
		}
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = totalItemCount;
		}
		// For example, with 20 rows, first visible row 10 and 5 visible, 10 + 5 + 5 >= 20 asks for
		// the next page.
		if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
			currentPage++;
			loading = true;
			onLoadMore(currentPage, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
