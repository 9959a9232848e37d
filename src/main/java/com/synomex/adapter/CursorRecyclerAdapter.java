/*
 * Adapts a database Cursor to a RecyclerView. The cursor is the only data, and mDataValid records
 * whether one is set. Every read first moves that one shared cursor to the requested row, so a
 * returned Cursor is only good until the next read. New data goes through swapCursor, which
 * refreshes the whole list, or changeCursor, which also closes the old cursor. Filtering ends in
 * changeCursor with the query provider's result.
 */
package com.synomex.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

/**
 * RecyclerView adapter over a Cursor. Each row is bound with the cursor moved to its position.
 * Filtering runs the query provider and swaps in the cursor it returns.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements Filterable {

    private Cursor mCursor;
    private boolean mDataValid;
    /**
     * Index of the "_id" column, or -1 when there is no cursor or no such column; getItemId then
     * returns NO_ID.
     */
    private int mRowIdColumn;
    private FilterQueryProvider mFilterQueryProvider;
    private CursorFilter mCursorFilter;

    public CursorRecyclerAdapter(Cursor cursor) {
        init(cursor);
    }

    private void init(Cursor cursor) {
        mCursor = cursor;
        mDataValid = cursor != null;
        mRowIdColumn = mDataValid ? cursor.getColumnIndex("_id") : -1;
    }

    public abstract void onBindViewHolderCursor(VH holder, Cursor cursor);

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        // An invalid position throws, rather than binding the cursor while it is left on some
        // other row.
        if (!mDataValid || !mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolderCursor(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mDataValid ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is that row's _id value, e.g. position 3 whose _id is 42 gives 42, which keeps
        // ids stable when rows shift.
        if (mDataValid && mRowIdColumn != -1 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * The cursor moved to the position, or null when there is no such row.
     */
    public Cursor getItem(int position) {
        // Returns the adapter's own cursor moved to the row; a later getItem or bind moves it
        // again.
        if (mDataValid && mCursor.moveToPosition(position)) {
            return mCursor;
        }
        return null;
    }

    /**
     * Replaces the cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Replaces the cursor and returns the old one without closing it.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Same cursor: nothing changes and null comes back, so changeCursor does not close the
        // cursor still in use.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        // init also recomputes mRowIdColumn, so the new cursor may have a different column layout.
        init(newCursor);
        notifyDataSetChanged();
        return oldCursor;
    }

    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        mFilterQueryProvider = filterQueryProvider;
    }

    @Override
    public Filter getFilter() {
        if (mCursorFilter == null) {
            mCursorFilter = new CursorFilter();
        }
        return mCursorFilter;
    }

    private class CursorFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on a worker thread; with no provider the current cursor is returned, which
            // publishResults then ignores as unchanged.
            Cursor cursor = mFilterQueryProvider != null ? mFilterQueryProvider.runQuery(constraint) : mCursor;
            FilterResults results = new FilterResults();
            results.count = cursor != null ? cursor.getCount() : 0;
            results.values = cursor;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Cursor newCursor = (Cursor) results.values;
            // Runs on the UI thread; a null result keeps the current cursor, and a new one
            // replaces it and closes the old one.
            if (newCursor != null && newCursor != mCursor) {
                changeCursor(newCursor);
            }
        }
    }
}
