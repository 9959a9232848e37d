package com.synomex.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * List adapter whose rows carry their own section header, shown on the first row of each section.
 * As a scroll listener it asks for the next page when the list reaches its end.
 */
public abstract class PinnedSectionAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

    protected static final String TAG = PinnedSectionAdapter.class.getSimpleName();

    private int page = 1;
    private int lastRequestedCount = -1;

    public abstract View getRowView(int position, View convertView, ViewGroup parent);

    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    public abstract void configurePinnedHeader(View header, int position, int alpha);

    protected abstract void onNextPageRequested(int page);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getRowView(position, convertView, parent);
        int section = getSectionForPosition(position);
        bindSectionHeader(view, position, section >= 0 && getPositionForSection(section) == position);
        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One request per list length: the next one waits until the list has grown.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount != lastRequestedCount) {
            lastRequestedCount = totalItemCount;
            onNextPageRequested(++page);
        }
    }
}
