/*
 * Wraps its children into rows, and onMeasure and onLayout run the same walk in layoutChildren.
 * onMeasure measures each child with the available width to get the total height and the widest
 * row. onLayout walks again with place set, reusing the measured sizes to position each child. The
 * two passes share usedWidth, which each walk rewrites and onMeasure reads right after its walk.
 * Each child's FlowLayout.LayoutParams adds space after it and a gap below its row.
 */
package com.synomex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit. The
 * LayoutParams of each child give the space after it and below its row.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Right edge of the widest row from the last walk, not counting the spacing after a row's last
     * child; onMeasure adds padding to it.
     */
    private int usedWidth;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Children may use the measured width minus horizontal padding.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width nothing wraps, because x + w never exceeds Integer.MAX_VALUE,
        // so all children share one row.
        int height = layoutChildren(widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : maxWidth,
                widthMeasureSpec, heightMeasureSpec, false);
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The spec arguments are unused here: with place true, measureChild is skipped and the
        // sizes from the last measure pass are used.
        layoutChildren(r - l - getPaddingLeft() - getPaddingRight(), 0, 0, true);
    }

    /**
     * Walks the children row by row, measuring them first or placing them. Returns the height of
     * the rows and keeps the widest row's width in usedWidth.
     */
    private int layoutChildren(int maxWidth, int widthMeasureSpec, int heightMeasureSpec, boolean place) {
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int rowSpacing = 0;
        usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (!place) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
            // The cast holds because checkLayoutParams and the generate methods make every child
            // carry FlowLayout.LayoutParams.
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The x > 0 test keeps a child wider than maxWidth at the start of its own row instead
            // of leaving an empty row before it. Example: maxWidth 100, widths 60 and 50,
            // horizontalSpacing 10. The first child ends at x 70, and 70 + 50 = 120 > 100, so the
            // second starts a new row.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                // The next row starts below the tallest child plus the largest verticalSpacing in
                // the finished row.
                y += rowHeight + rowSpacing;
                rowHeight = 0;
                rowSpacing = 0;
            }
            if (place) {
                child.layout(getPaddingLeft() + x, getPaddingTop() + y,
                        getPaddingLeft() + x + w, getPaddingTop() + y + h);
            }
            usedWidth = Math.max(usedWidth, x + w);
            x += w + lp.horizontalSpacing;
            rowHeight = Math.max(rowHeight, h);
            rowSpacing = Math.max(rowSpacing, lp.verticalSpacing);
        }
        // The last row's verticalSpacing is not added, so there is no gap under the final row.
        return y + rowHeight;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get wrap-content size and zero spacing.
        return new LayoutParams(0, 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Wrap-content size plus the space left after the child and below its row, in pixels.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final int horizontalSpacing;
        public final int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        /**
         * Params inflated from XML or converted from other params always get zero spacing; only
         * the int constructor sets spacing.
         */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            horizontalSpacing = 0;
            verticalSpacing = 0;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            horizontalSpacing = 0;
            verticalSpacing = 0;
        }
    }
}
