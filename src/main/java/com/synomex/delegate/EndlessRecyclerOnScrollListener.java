package com.synomex.delegate;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView form of EndlessListViewScrollListener: asks for more items when the user nears the
 * end of the list. Pages are counted from 1.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

	// The minimum amount of items to have below your current scroll position before loading more.
	private int visibleThreshold = 3;
	// The total number of items in the dataset after the last load
	private int previousTotal = 0;
	// True if we are still waiting for the last set of data to load.
	private boolean loading = true;
	private int current_page = 0;

	private LinearLayoutManager mLinearLayoutManager;

	public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
		this.mLinearLayoutManager = linearLayoutManager;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		int visibleItemCount = recyclerView.getChildCount();
		int totalItemCount = mLinearLayoutManager.getItemCount();
		int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
		}
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			current_page++;
			onLoadMore(current_page, totalItemCount);
			loading = true;
		}
	}

	public abstract void onLoadMore(int page, int totalItemsCount);

	/**
	 * Adapter position of the first visible row, or RecyclerView.NO_POSITION when there is none.
	 */
	public static int getFirstVisiblePosition(RecyclerView recyclerView) {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
		}
		if (recyclerView.getChildCount() > 0) {
			return recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
		}
		return RecyclerView.NO_POSITION;
	}

	public static int getItemCount(RecyclerView recyclerView) {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		return adapter == null ? 0 : adapter.getItemCount();
	}
}
