/*
 * A ViewPager that stretches or shortens its page-change animation by a settable factor. At
 * construction it puts its own Scroller into ViewPager's private scroller field by reflection,
 * reusing ViewPager's static interpolator. That Scroller multiplies every duration passed to
 * startScroll by the factor. If the reflection fails, the pager keeps its stock Scroller and
 * setScrollDurationFactor has no effect.
 */
package com.synomex.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page-change scroll takes the given factor times its usual duration.
 */
public class ViewPagerCustomDuration extends ViewPager {

    private ScrollerCustomDuration mScroller;

    public ViewPagerCustomDuration(Context context) {
        super(context);
        postInitViewPager();
    }

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    /**
     * ViewPager keeps its Scroller in a private field, so the own one is put there by reflection.
     */
    private void postInitViewPager() {
        try {
            // Reflection depends on ViewPager's private field names; if they are absent, the
            // exception is caught and mScroller stays null.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // The interpolator is a static field, hence get(null) below.
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only after the reflective swap succeeded; for example, a factor of 2 turns a 600 ms
     * page change into 1200 ms.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        if (mScroller != null) {
            mScroller.scrollFactor = scrollFactor;
        }
    }

    private static class ScrollerCustomDuration extends Scroller {
        /**
         * Defaults to 1, so durations are unchanged until a factor is set.
         */
        double scrollFactor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The result is truncated to whole milliseconds: 250 × 1.5 = 375, and 250 × 0.33 = 82.
            super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
        }
    }
}
