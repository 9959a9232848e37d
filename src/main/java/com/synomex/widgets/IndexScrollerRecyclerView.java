/*
 * Draws a vertical section index bar over the right edge of a RecyclerView and turns touches on it
 * into jumps to section starts. The host view must forward its onSizeChanged, draw and
 * onTouchEvent calls here. Section labels and positions come from the adapter when it implements
 * SectionAdapter.SectionIndexer. Visibility is a four-state machine (hidden, showing, shown,
 * hiding): touch and show/hide calls move it through setState, and a Runnable posted on a Handler
 * steps mAlphaRate for the fade states.
 */
package com.synomex.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.synomex.R;
import com.synomex.adapter.SectionAdapter;

public class IndexScrollerRecyclerView {
    private float mDensity;
    private float mScaledDensity;

    /**
     * Created only in onSizeChanged, so draw, contains and getSectionByPoint need that call to
     * have happened first.
     */
    private RectF mIndexbarRect;

    private float mIndexbarWidth;
    private float mIndexbarMargin;
    private float mPreviewPadding;

    private static final int STATE_HIDDEN = 0;
    private static final int STATE_SHOWING = 1;
    private static final int STATE_SHOWN = 2;
    private static final int STATE_HIDING = 3;

    private int mState = STATE_SHOWN;
    private int mCurrentSection = -1;
    private boolean mIsIndexing = false;
    private RecyclerView recyclerView = null;
    public String[] mSections = null;
    private SectionAdapter.SectionIndexer mIndexer = null;
    private Handler mHandler = new Handler();

    private float mAlphaRate;
    private int mListViewWidth;
    private int mListViewHeight;

    private Context mContext;


    private Paint mIndexBarPaint = new Paint();
    private Paint mPreviewPaint = new Paint();
    private Paint mPreviewTextPaint = new Paint();
    private Paint mIndexPaint = new Paint();

    private RectF mPreviewRect = new RectF();

    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Each run moves mAlphaRate one step: showing adds 20% of the gap to 1 (0 becomes 0.2), and
     * hiding removes 20% of the current value. It snaps to 1 and SHOWN above 0.9, or to 0 and
     * HIDDEN below 0.1, then invalidates the list so it redraws.
     */
    private Runnable mFadeRunnable = new Runnable() {

        @Override
        public void run() {
            switch (mState) {
                case STATE_SHOWING:
                    mAlphaRate += (1 - mAlphaRate) * 0.2;
                    if (mAlphaRate > 0.9) {
                        mAlphaRate = 1;
                        setState(STATE_SHOWN);
                    }
                    recyclerView.invalidate();
                    break;

                case STATE_SHOWN:
                    break;

                case STATE_HIDING:
                    mAlphaRate -= mAlphaRate * 0.2;
                    if (mAlphaRate < 0.1) {
                        mAlphaRate = 0;
                        setState(STATE_HIDDEN);

                    }
                    recyclerView.invalidate();
                    break;
            }
        }
    };

    /**
     * Sizes are given in dp and scaled by display density, so at density 2 the bar is 40px wide
     * with 20px margins. The adapter has to be attached to the RecyclerView before this runs, or
     * no sections are picked up.
     */
    public IndexScrollerRecyclerView(Context context, RecyclerView lv) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        recyclerView = lv;
        setAdapter(recyclerView.getAdapter());

        mIndexbarWidth = 20 * mDensity;
        mIndexbarMargin = 10 * mDensity;
        mPreviewPadding = 5 * mDensity;
        mContext = context;
    }

    /**
     * Each section gets an equal slice of the bar's height minus both margins, and each label is
     * centred in its slice. For example, a 540px bar with 10px margins and 26 sections gives 20px
     * per slice. Subtracting the negative ascent turns the slice's top offset into a text
     * baseline.
     */
    public void draw(Canvas canvas) {
        if (mState == STATE_HIDDEN) {
            return;
        }

        Paint indexbarPaint = new Paint();
        indexbarPaint.setColor(mContext.getResources().getColor(R.color.toolbar_header_bg));
        indexbarPaint.setAntiAlias(true);
        canvas.drawRoundRect(mIndexbarRect, 5 * mDensity, 5 * mDensity, indexbarPaint);

        if (mSections != null) {
            if (mSections.length > 0) {
                // Landscape, and any value other than portrait, uses a smaller font so that labels
                // fit the shorter bar.
                int textSizeinSP = orientation == Configuration.ORIENTATION_PORTRAIT ? 12 : 8;

                Paint indexPaint = new Paint();
                indexPaint.setColor(Color.BLACK);
                indexPaint.setAntiAlias(true);
                indexPaint.setTextSize(textSizeinSP * mScaledDensity);

                float sectionHeight = (mIndexbarRect.height() - 2 * mIndexbarMargin) / mSections.length;
                float paddingTop = (sectionHeight - (indexPaint.descent() - indexPaint.ascent())) / 2;
                for (int i = 0; i < mSections.length; i++) {
                    float paddingLeft = (mIndexbarWidth - indexPaint.measureText(mSections[i].toUpperCase())) / 2;

                    canvas.drawText(mSections[i].toUpperCase(), mIndexbarRect.left + paddingLeft, mIndexbarRect.top + mIndexbarMargin + sectionHeight * i + paddingTop - indexPaint.ascent(), indexPaint);
                }
            }
        }
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * The layout manager must be a LinearLayoutManager, because the cast runs on every event. A
     * DOWN inside a visible bar claims the gesture. MOVE events stay consumed while indexing even
     * when the finger leaves the bar, but scrolling happens only inside it. UP ends indexing and
     * starts hiding.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mState == STATE_HIDDEN || !contains(ev.getX(), ev.getY()))
                    break;
                setState(STATE_SHOWN);
                mIsIndexing = true;
                mCurrentSection = getSectionByPoint(ev.getY());
                if (hasSectionIndexer()) {
                    // The offset of 0 puts the section's first item at the top of the list.
                    linearLayoutManager.scrollToPositionWithOffset(mIndexer.getPositionForSection(mCurrentSection), 0);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mIsIndexing) {
                    if (contains(ev.getX(), ev.getY())) {
                        mCurrentSection = getSectionByPoint(ev.getY());

                        if (hasSectionIndexer()) {
                            linearLayoutManager.scrollToPositionWithOffset(mIndexer.getPositionForSection(mCurrentSection), 0);
                        }
                        return true;
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mIsIndexing) {
                    mIsIndexing = false;
                    mCurrentSection = -1;
                }
                if (mState == STATE_SHOWN) {
                    setState(STATE_HIDING);
                }
                break;
        }
        return false;
    }

    /**
     * The bar spans the full height minus a margin at top and bottom, flush against the right
     * edge. The rectangle is rebuilt on every size change.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mListViewWidth = w;
        mListViewHeight = h;
        mIndexbarRect = new RectF(w - mIndexbarWidth, mIndexbarMargin, w, h - mIndexbarMargin);
    }

    public void show() {
        if (mState == STATE_HIDDEN)
            setState(STATE_SHOWING);
        else if (mState == STATE_HIDING)
            setState(STATE_SHOWN);
    }

    public void hide() {
        if (mState == STATE_SHOWN)
            setState(STATE_HIDING);
    }

    /**
     * Assigns the state directly, skipping setState's range check and its alpha reset, then posts
     * the fade step with no delay.
     */
    public void hide(int state) {
        this.mState = state;
        fade(0);
    }

    /**
     * Values outside 0..3 are ignored. Entering HIDDEN or SHOWN removes any pending fade step,
     * while the two fade states preset the alpha that the Runnable steps from.
     */
    private void setState(int state) {
        if (state < STATE_HIDDEN || state > STATE_HIDING)
            return;

        mState = state;
        switch (mState) {
            case STATE_HIDDEN:
                // Cancel any fades in progress
                mHandler.removeCallbacks(mFadeRunnable);
                break;
            case STATE_SHOWING:
                // Reset alpha for fading in
                mAlphaRate = 0;
                break;
            case STATE_SHOWN:
                // Cancel any fade in progress
                mHandler.removeCallbacks(mFadeRunnable);
                break;
            case STATE_HIDING:
                // Reset alpha for fading out
                mAlphaRate = 1;
                break;
        }
    }

    /**
     * Any x at or right of the bar's left edge counts as inside, together with y within the bar's
     * vertical span.
     */
    public boolean contains(float x, float y) {
        return x >= mIndexbarRect.left && y >= mIndexbarRect.top && y <= mIndexbarRect.top + mIndexbarRect.height();
    }

    /**
     * Touches in the top margin clamp to the first section and touches in the bottom margin clamp
     * to the last. For example, in a 540px bar with 10px margins and 26 sections, a y 45px below
     * the margin gives 45/20, truncated to section 2.
     */
    private int getSectionByPoint(float y) {
        if (mSections == null || mSections.length == 0)
            return 0;
        if (y < mIndexbarRect.top + mIndexbarMargin)
            return 0;
        if (y >= mIndexbarRect.top + mIndexbarRect.height() - mIndexbarMargin)
            return mSections.length - 1;
        return (int) ((y - mIndexbarRect.top - mIndexbarMargin) / ((mIndexbarRect.height() - 2 * mIndexbarMargin) / mSections.length));
    }

    private void fade(long delay) {
        mHandler.postDelayed(mFadeRunnable, delay);
    }

    /**
     * mCurrentSection must already be a valid index. The result is true only when that section's
     * label also appears in the indexer's own section list, so labels with no matching section
     * cause no scrolling.
     */
    private boolean hasSectionIndexer() {
        if (mIndexer == null || mSections == null || mSections.length == 0)
            return false;
        String sel = String.valueOf(mSections[mCurrentSection]);
        return (sel != null) && mIndexer.getSections().indexOf(sel) != -1;
    }

    /**
     * Adapters that are not section indexers, including null, leave the current indexer and labels
     * unchanged.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (adapter instanceof SectionAdapter.SectionIndexer) {
            mIndexer = (SectionAdapter.SectionIndexer) adapter;
            mSections = (String[]) mIndexer.getIndexSectionList();
        }
    }
}
