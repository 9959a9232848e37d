/*
 * Sees each touch before the list's rows do, lets a gesture detector tell a tap from a long press,
 * finds the row under the finger and reports it with its adapter position. The list from the last
 * intercepted touch is kept because the long-press callback receives only the motion event.
 */
package com.synomex.delegate;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on the rows of a RecyclerView into item callbacks.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	public interface OnItemClickListener {
		void onItemClick(View view, int position);

		void onItemLongPress(View view, int position);

		void onOtherViewClick(View view, int position);
	}

	private final OnItemClickListener mListener;
	private final GestureDetector mGestureDetector;
	private RecyclerView mRecyclerView;

	public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
		mListener = listener;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Returning true makes the detector report the finger lifting after a single tap,
				// and that report is what triggers the item click.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mRecyclerView == null || mListener == null) {
					return;
				}
				View childView = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
				if (childView != null) {
					mListener.onItemLongPress(childView, mRecyclerView.getChildAdapterPosition(childView));
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
		// Kept for the long-press callback, which ignores long presses while this is still null,
		// before any touch has been intercepted.
		mRecyclerView = view;
		View childView = view.findChildViewUnder(e.getX(), e.getY());
		if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
			mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
		}
		// False leaves the touch to the rows and the list, so scrolling and the rows' own clicks
		// still work.
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
