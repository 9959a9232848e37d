package com.synomex.delegate;

import android.support.v4.view.ViewPager;

/**
 * The pager's page change listener under the app's own name.
 */
public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
}
