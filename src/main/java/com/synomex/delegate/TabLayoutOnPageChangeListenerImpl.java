/*
 * Feeds ViewPager page-change events to a TabLayout and forwards every event to an optional
 * wrapped listener. The tab indicator follows the swipe, and the selected tab follows the selected
 * page. The last two scroll states are kept so the code can tell a drag-then-settle apart from a
 * programmatic page change.
 */
package com.synomex.delegate;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import java.lang.ref.WeakReference;

public class TabLayoutOnPageChangeListenerImpl implements
		ViewPager.OnPageChangeListener {
	/**
	 * A weak reference, so this listener does not keep the TabLayout alive. Each callback skips
	 * the tab update once the layout has been collected.
	 */
	private final WeakReference<TabLayout> mTabLayoutRef;
	private int mScrollState;
	private ViewPager.OnPageChangeListener listener;

	public TabLayoutOnPageChangeListenerImpl(TabLayout tabLayout,
			ViewPager.OnPageChangeListener listener) {

		this.mTabLayoutRef = new WeakReference<TabLayout>(tabLayout);
		this.listener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Shifting the state before storing the new one keeps the transition history, such as
		// DRAGGING followed by SETTLING, that onPageScrolled checks.
		mPreviousScrollState = mScrollState;
		mScrollState = state;

		// forward the state change to the wrapped listener
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	private int mPreviousScrollState;

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		TabLayout tabLayout = mTabLayoutRef.get();
		if (tabLayout != null) {
			// Only update the text selection while dragging, or while
			// settling after being dragged

			tabLayout
					.setScrollPosition(
							position,
							positionOffset,
							mScrollState == ViewPager.SCROLL_STATE_DRAGGING
									|| (mScrollState == ViewPager.SCROLL_STATE_SETTLING
									&& mPreviousScrollState == ViewPager.SCROLL_STATE_DRAGGING));
		}

		if (listener != null) {
			listener.onPageScrolled(position, positionOffset,
					positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Select the tab matching the selected page
		TabLayout tabLayout = mTabLayoutRef.get();
		if (tabLayout != null) {
			tabLayout.getTabAt(position).select();
		}
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

}
