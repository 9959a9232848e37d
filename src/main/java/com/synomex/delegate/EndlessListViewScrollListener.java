package com.synomex.delegate;

import android.widget.AbsListView;

/**
 * Subclasses supply onLoadMore. Because loading starts true, the first onScroll with any items
 * only records the total before the threshold check runs in the same call.
 */
public abstract class EndlessListViewScrollListener implements AbsListView.OnScrollListener {

	public static String TAG = EndlessListViewScrollListener.class
			.getSimpleName();
	// The minimum amount of items to have below your current scroll position
	// before loading more.
	private int visibleThreshold = 3;
	// The total number of items in the dataset after the last load
	private int previousTotal = 0;
	// True if we are still waiting for the last set of data to load.
	private boolean loading = true;

	private int current_page = 1;

	public EndlessListViewScrollListener() {

	}

	public EndlessListViewScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
	}

	/**
	 * This also resets visibleThreshold to 3, even if the constructor set another value.
	 * current_page is left unchanged.
	 */
	public void clearAll() {
		this.previousTotal = 0;
		this.loading = true;
		this.visibleThreshold = 3;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// If it's still loading, we check to see if the dataset count has
		// changed, if so we conclude it has finished loading and update the
		// total item count.
		if (loading && (totalItemCount > previousTotal)) {
			loading = false;
			previousTotal = totalItemCount;
		}

		// If it isn't currently loading, we check to see if we have breached
		// the visibleThreshold and need to reload more data.
		// If we do need to reload some more data, we execute onLoadMore to fetch
		// the data.
		if (!loading
				&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			onLoadMore(totalItemCount);
			// Blocks further loads until totalItemCount grows past previousTotal.
			loading = true;
		}
	}

	// Defines the process for actually loading more data based on the total item count
	public abstract void onLoadMore(int total_count);

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
