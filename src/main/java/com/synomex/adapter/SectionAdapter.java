package com.synomex.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter made of sections. Each section shows an optional header cell followed by its rows,
 * all flattened into one list. getRowView gets the flat list position, so getItem(position) there
 * returns the row item.
 */
public abstract class SectionAdapter extends BaseAdapter {

    /**
     * The letters of the side index. Section keys are lower case letters, with "#" for the rest.
     */
    public static String sections = "abcdefghijklmnopqrstuvwxyz#";

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    /**
     * Implemented by adapters that feed a side index bar.
     */
    public interface SectionIndexer {
        ArrayList<String> getSections();

        int getPositionForSection(int sectionIndex);

        Object[] getIndexSectionList();
    }

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract View getRowView(int section, int position, View convertView, ViewGroup parent);

    public Object getRowItem(int section, int row) {
        return null;
    }

    public boolean hasSectionHeaderView(int section) {
        return false;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Cells of one section: its header, when it has one, plus its rows.
     */
    private int cellsInSection(int section) {
        return numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0);
    }

    /**
     * The flat position where the section starts, which is its header cell when it has one.
     */
    public int numberOfCellsBeforeSection(int section) {
        int count = 0;
        for (int i = 0; i < Math.min(section, numberOfSections()); i++) {
            count += cellsInSection(i);
        }
        return count;
    }

    /**
     * The section that holds the flat position, or -1 past the end.
     */
    public int getSection(int position) {
        int sectionCount = numberOfSections();
        int start = 0;
        for (int i = 0; i < sectionCount; i++) {
            int cells = cellsInSection(i);
            if (position >= start && position < start + cells) {
                return i;
            }
            start += cells;
        }
        return -1;
    }

    /**
     * The row index inside its section for a flat position, or -1 for a header cell or a position
     * past the end.
     */
    public int getRowInSection(int position) {
        int section = getSection(position);
        if (section < 0) {
            return -1;
        }
        int row = position - numberOfCellsBeforeSection(section);
        if (hasSectionHeaderView(section)) {
            row--;
        }
        return row;
    }

    private boolean isHeader(int position) {
        int section = getSection(position);
        return section >= 0 && hasSectionHeaderView(section)
                && position == numberOfCellsBeforeSection(section);
    }

    @Override
    public int getCount() {
        int count = 0;
        int sectionCount = numberOfSections();
        for (int i = 0; i < sectionCount; i++) {
            count += cellsInSection(i);
        }
        return count;
    }

    /**
     * The row item at the flat position; null for header cells.
     */
    @Override
    public Object getItem(int position) {
        int row = getRowInSection(position);
        return row < 0 ? null : getRowItem(getSection(position), row);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSection(position);
        if (isHeader(position)) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getRowView(section, position, convertView, parent);
    }
}
