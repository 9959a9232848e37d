/*
 * Hosts a TabStrip of one text tab per ViewPager page, plus any image tabs appended afterwards.
 * setViewPager builds the page tabs and registers a listener that passes each scroll position and
 * offset to the strip and scrolls the strip to centre that tab. The strip draws the indicator
 * between the current and next page tab. Its pageTabs count keeps image tabs out of the indicator.
 * setViewPager clears all tabs, so image tabs must be added after it.
 */
package com.synomex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs, one for each page of a ViewPager, with an indicator line under the current tab
 * that follows the pager's scrolling. Extra image tabs can be added that run a click instead of
 * selecting a page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour for each page position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the scroll view's width, so the weighted page tabs
        // share all of it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        // The old pager's listener is removed so it no longer moves this strip.
        if (viewPager != null && pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
            pageChangeListener = null;
        }
        // Also removes image tabs added earlier.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called on each scroll frame, so the indicator slides and the strip scrolls along
                // with the drag.
                tabStrip.onPageScrolled(position, positionOffset);
                scrollToTab(position);
            }

            @Override
            public void onPageSelected(int position) {
                tabStrip.onPageScrolled(position, 0);
                scrollToTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gets no tabs; pageTabs is then 0 and no indicator is drawn.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setAllCaps(true);
            int padding = dp(16);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // A final copy of the loop index is needed for the click listener to capture.
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            // Zero width with weight 1 splits the width left after any wrap-content image tabs
            // equally.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Page tabs are children 0 to count - 1, because image tabs can only be appended after
        // them.
        tabStrip.pageTabs = count;
        tabStrip.onPageScrolled(pager.getCurrentItem(), 0);
    }

    /**
     * Adds a tab showing the drawable that runs the listener when tapped.
     */
    public void addCustomTabWithImage(int drawableRes, OnClickListener listener) {
        ImageView tab = new ImageView(getContext());
        tab.setImageResource(drawableRes);
        tab.setScaleType(ImageView.ScaleType.CENTER);
        int padding = dp(12);
        tab.setPadding(padding, 0, padding, 0);
        tab.setOnClickListener(listener);
        tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private void scrollToTab(int position) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Centres the tab in the visible width. Example: view width 400, tab left 500, width
            // 100 gives a scroll to 500 - 150 = 350.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, truncating the fraction.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * The row of tabs; it draws the indicator under the selected page tab.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private TabColorizer colorizer;
        /**
         * Children before this index are page tabs; the indicator is never drawn under later ones.
         */
        private int pageTabs;
        private int selectedPosition;
        /**
         * Fraction from 0 to 1 of the way to the next page.
         */
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw unless will-not-draw is cleared, and the indicator would
            // never show.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Covers no tabs and positions outside the page tabs, such as before setViewPager has
            // run.
            if (selectedPosition < 0 || selectedPosition >= pageTabs) {
                return;
            }
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = colorizer != null ? colorizer.getIndicatorColor(selectedPosition) : 0xFF33B5E5;
            // Between two pages the line slides, and takes the next tab's colour past the middle.
            if (selectionOffset > 0f && selectedPosition < pageTabs - 1) {
                View next = getChildAt(selectedPosition + 1);
                // Linear interpolation between the two tabs. Example: offset 0.25, current left 0,
                // next left 200 gives 0.25 × 200 + 0.75 × 0 = 50.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
                if (colorizer != null && selectionOffset > 0.5f) {
                    color = colorizer.getIndicatorColor(selectedPosition + 1);
                }
            }
            indicatorPaint.setColor(color);
            // The indicator is a 3dp band along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
