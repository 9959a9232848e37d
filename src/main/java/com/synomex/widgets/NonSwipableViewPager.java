/*
 * Puts a flag in front of both touch hooks; when it is false, both return false without calling
 * the ViewPager, so drags neither start nor move pages, while setCurrentItem still works.
 */
package com.synomex.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be turned off; pages still change in code.
 */
public class NonSwipableViewPager extends ViewPager {

    private boolean enabledSwipe = true;

    public NonSwipableViewPager(Context context) {
        super(context);
    }

    public NonSwipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnabledSwipe(boolean enabled) {
        this.enabledSwipe = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The short-circuit skips super entirely when swiping is off, so the pager's drag tracking
        // never sees these events.
        return enabledSwipe && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return enabledSwipe && super.onTouchEvent(event);
    }
}
