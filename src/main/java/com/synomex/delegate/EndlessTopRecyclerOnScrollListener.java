package com.synomex.delegate;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for older items when the user scrolls up near the top of the list (a chat). Pages are
 * counted from 1. Subclasses may also follow every scroll and scroll-state change.
 */
public abstract class EndlessTopRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

	private int visibleThreshold = 5;
	private int previousTotal = 0;
	private boolean loading = false;
	private int current_page = 0;

	private LinearLayoutManager mLinearLayoutManager;

	public EndlessTopRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
		this.mLinearLayoutManager = linearLayoutManager;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		int totalItemCount = mLinearLayoutManager.getItemCount();
		int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

		// A grown list means the last load has arrived.
		if (loading && totalItemCount > previousTotal) {
			loading = false;
		}
		previousTotal = Math.max(previousTotal, totalItemCount);

		if (!loading && dy < 0 && totalItemCount > 0 && firstVisibleItem != RecyclerView.NO_POSITION
				&& firstVisibleItem <= visibleThreshold) {
			current_page++;
			loading = true;
			onLoadMore(current_page, totalItemCount);
		}
		onScroll(recyclerView, dx, dy);
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		super.onScrollStateChanged(recyclerView, newState);
		onScrollStateChange(recyclerView, newState);
	}

	public abstract void onLoadMore(int page, int totalItemsCount);

	public void onScroll(RecyclerView view, int dx, int dy) {
	}

	public void onScrollStateChange(RecyclerView view, int scrollState) {
	}
}
