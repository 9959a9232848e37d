/*
 * Tells the ItemTouchHelper that rows move only vertically and never swipe, passes each accepted
 * move to the adapter, and lets rows that implement ItemTouchHelperViewHolder show when they are
 * picked up and dropped.
 */
package com.synomex.delegate;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.synomex.fragment.OrderingIntegrationFragment;

/**
 * Lets the rows of a list be reordered by dragging up and down; the drag is started from a
 * handle (OnStartDragListener), not by a long press.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

	private final OrderingIntegrationFragment.ItemTouchHelperAdapter mAdapter;

	public SimpleItemTouchHelperCallback(OrderingIntegrationFragment.ItemTouchHelperAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// Drag flags are up and down and swipe flags are zero, so no swipe gesture is started.
		return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		// A row only moves past rows of the same view type, so an item cannot be dragged into a
		// section header's place; returning false leaves the list unchanged.
		if (source.getItemViewType() != target.getItemViewType()) {
			return false;
		}
		mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
			((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
		}
		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// Runs after a drag ends or is cancelled; the base call resets the row's drawing before
		// the holder is told.
		super.clearView(recyclerView, viewHolder);
		if (viewHolder instanceof ItemTouchHelperViewHolder) {
			((ItemTouchHelperViewHolder) viewHolder).onItemClear();
		}
	}
}
