/*
 * Draws a rounded letter bar over the list's right edge and turns touches on it into jumps to
 * sections. setAdapter caches the indexer and its letters, onSizeChanged fixes the bar rectangle,
 * and draw and letterAt both split the bar's inner height into equal slots, so a touch maps to the
 * letter drawn there. onInterceptTouchEvent claims a down inside the bar from child rows.
 * isIndexing then carries the gesture through onTouchEvent's moves until up or cancel.
 */
package com.synomex.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.synomex.R;
import com.synomex.adapter.SectionAdapter;

/**
 * A ListView with a letter index bar on its right edge, drawn when fast scrolling is enabled and
 * the adapter is a SectionAdapter.SectionIndexer. Touching a letter jumps to its section; letters
 * without a section jump where the adapter says (the top).
 */
public class IndexableListView extends ListView {

    /**
     * density scales the bar's dp sizes; scaledDensity scales the letter size.
     */
    private final float density;
    private final float scaledDensity;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();

    /**
     * Set only by the overridden setFastScrollEnabled, which never calls the ListView setter.
     */
    private boolean indexEnabled;
    private boolean showIndex = true;
    private boolean isIndexing;
    /**
     * Only chooses the letter size: 12sp in portrait, 8sp otherwise.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private SectionAdapter.SectionIndexer indexer;
    private String[] letters;

    public IndexableListView(Context context) {
        this(context, null);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        barPaint.setColor(getResources().getColor(R.color.toolbar_header_bg));
        letterPaint.setColor(Color.BLACK);
    }

    /**
     * Turns the index bar on instead of the platform's fast scroller.
     */
    @Override
    public void setFastScrollEnabled(boolean enabled) {
        indexEnabled = enabled;
        invalidate();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void showIndexable(boolean show) {
        showIndex = show;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof SectionAdapter.SectionIndexer) {
            indexer = (SectionAdapter.SectionIndexer) adapter;
            // Letters are read once, here, so they change only when setAdapter is called again.
            // The cast needs getIndexSectionList to return a String[].
            letters = (String[]) indexer.getIndexSectionList();
        } else {
            indexer = null;
            letters = null;
        }
    }

    private boolean isIndexShown() {
        // The length check also keeps draw and letterAt from dividing by zero letters.
        return indexEnabled && showIndex && letters != null && letters.length > 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float margin = 10 * density;
        // The bar is 20dp wide at the right edge, inset 10dp top and bottom. Example at density 2
        // on a 720 by 1000 view: left 680, top 20, right 720, bottom 980.
        barRect.set(w - 20 * density, margin, w, h - margin);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!isIndexShown()) {
            return;
        }
        canvas.drawRoundRect(barRect, 5 * density, 5 * density, barPaint);
        letterPaint.setTextSize((orientation == Configuration.ORIENTATION_PORTRAIT ? 12 : 8) * scaledDensity);
        float margin = 10 * density;
        // Each letter gets an equal slot of the bar height left after another 10dp margin at each
        // end. Example: bar height 960, margin 20, 26 letters gives a slot of about 35.4px.
        float slot = (barRect.height() - 2 * margin) / letters.length;
        // Centres the text line height in the slot. Because ascent is negative, subtracting it
        // below moves the baseline down from the slot top.
        float paddingTop = (slot - (letterPaint.descent() - letterPaint.ascent())) / 2;
        for (int i = 0; i < letters.length; i++) {
            String letter = letters[i].toUpperCase();
            float x = barRect.left + (barRect.width() - letterPaint.measureText(letter)) / 2;
            float y = barRect.top + margin + slot * i + paddingTop - letterPaint.ascent();
            canvas.drawText(letter, x, y, letterPaint);
        }
    }

    private int letterAt(float y) {
        float margin = 10 * density;
        float slot = (barRect.height() - 2 * margin) / letters.length;
        // Inverts the slot maths of draw. Example with top 20, margin 20 and slot 35.4: y = 100
        // gives (100 - 40) / 35.4 = 1.69, which truncates to letter 1. Touches above or below the
        // bar clamp to the first or last letter.
        int index = (int) ((y - barRect.top - margin) / slot);
        return Math.max(0, Math.min(letters.length - 1, index));
    }

    private void jumpTo(float y) {
        int position = indexer.getPositionForSection(letterAt(y));
        // Indexer positions exclude list headers, so the header count is added.
        setSelection(position + getHeaderViewsCount());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a down inside the bar is taken from the children; later events of that gesture then
        // come to onTouchEvent.
        if (isIndexShown() && ev.getAction() == MotionEvent.ACTION_DOWN && barRect.contains(ev.getX(), ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isIndexShown()) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (barRect.contains(ev.getX(), ev.getY())) {
                        // Indexing starts only on a down inside the bar. Moves that leave the bar
                        // still jump, clamped by letterAt.
                        isIndexing = true;
                        jumpTo(ev.getY());
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isIndexing) {
                        jumpTo(ev.getY());
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isIndexing) {
                        // Ending the gesture resets the flag and consumes the event so the list
                        // does not treat the index drag as a scroll or click.
                        isIndexing = false;
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
