/*
 * Keeps a ViewPager in step with a TabLayout: selecting a tab moves the pager to the same index
 * with smooth scrolling. Every tab callback also logs the tab text through LogUtility.
 */
package com.synomex.delegate;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.synomex.utils.LogUtility;

public class OnTabSelectedListenerImpl implements TabLayout.OnTabSelectedListener {
	public final static String TAG = "OnTabSelectedListenerImpl";

	private ViewPager viewPager;

	public OnTabSelectedListenerImpl(ViewPager viewPager) {
		this.viewPager = viewPager;
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		LogUtility.saveEventClickInfo(TAG + ", onTabSelected(), "
				+ tab.getText());

		// Tab positions are assumed to map one-to-one onto pager page indices.
		int selectedPosition = tab.getPosition();
		// Skipping the call when the pager is already on this page avoids a redundant scroll.
		if (viewPager.getCurrentItem() != selectedPosition) {
			viewPager.setCurrentItem(selectedPosition, true);
		}
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
		LogUtility.saveEventClickInfo(TAG + ", onTabReselected(), "
				+ tab.getText());
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		LogUtility.saveEventClickInfo(TAG + ", onTabUnselected(), "
				+ tab.getText());
	}

}
