/*
 * Delegates an index bar to an IndexScrollerRecyclerView, created and dropped by
 * setFastScrollEnabled. Size, adapter, orientation, visibility, drawing and touches are forwarded
 * to it. It draws and takes touches only while it exists and the adapter is a
 * SectionAdapter.SectionIndexer.
 */
package com.synomex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.synomex.adapter.SectionAdapter;

/**
 * A RecyclerView with a letter index bar on its right edge (IndexScrollerRecyclerView), shown
 * once fast scrolling is enabled and the adapter is a SectionAdapter.SectionIndexer.
 */
public class IndexableRecyclerView extends RecyclerView {

    /**
     * Null while fast scrolling is off; every forwarder checks for that.
     */
    private IndexScrollerRecyclerView mScroller;

    public IndexableRecyclerView(Context context) {
        super(context);
    }

    public IndexableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFastScrollEnabled(boolean enabled) {
        if (enabled) {
            if (mScroller == null) {
                mScroller = new IndexScrollerRecyclerView(getContext(), this);
                // The scroller needs its bounds before it can draw.
                if (getWidth() > 0) {
                    // If the view is not laid out yet, the bounds come later through
                    // onSizeChanged.
                    mScroller.onSizeChanged(getWidth(), getHeight(), 0, 0);
                }
            }
        } else if (mScroller != null) {
            mScroller.hide();
            // Dropping the scroller makes the next enable build a fresh one.
            mScroller = null;
        }
        invalidate();
    }

    public void setOrientation(int orientation) {
        if (mScroller != null) {
            mScroller.setOrientation(orientation);
        }
    }

    public void showIndexable(boolean show) {
        if (mScroller != null) {
            if (show) {
                mScroller.show();
            } else {
                mScroller.hide(0);
            }
            invalidate();
        }
    }

    private boolean hasIndex() {
        return mScroller != null && getAdapter() instanceof SectionAdapter.SectionIndexer;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (hasIndex()) {
            mScroller.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // A down inside the scroller's area is claimed so child views do not take the gesture.
        if (hasIndex() && e.getAction() == MotionEvent.ACTION_DOWN && mScroller.contains(e.getX(), e.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // When the scroller does not consume the event, the RecyclerView's normal scrolling
        // handles it.
        if (hasIndex() && mScroller.onTouchEvent(e)) {
            return true;
        }
        return super.onTouchEvent(e);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mScroller != null) {
            mScroller.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (mScroller != null) {
            mScroller.setAdapter(adapter);
        }
    }
}
