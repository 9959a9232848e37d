/*
 * Shows contacts grouped into sections in a RecyclerView by flattening a map of section key to
 * contact list into one run of positions, where each section with a non-null key gets a header
 * cell followed by its rows. The position helpers walk the sections in map order to turn an
 * adapter position into a section index and a row, and the item count is cached until the data
 * changes. New data arrives through addListItems. The filter matches contact names against a
 * snapshot of that data and swaps the filtered map into userInfoMap, with one lock guarding both
 * maps between the filter's worker thread and the UI thread.
 */
package com.synomex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.model.TextGetter;
import com.synomex.model.UserInfo;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelectPeopleRecyclerAdatpter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TextGetter, Filterable {

    private final static int TYPE_ITEM = 0;
    private final static int TYPE_HEADER = 1;

    /**
     * Guards userInfoMap and mOriginalMap, which are read and replaced both from performFiltering
     * on the filter's worker thread and from the UI thread.
     */
    private final Object lock = new Object();

    private Context mContext;
    private AsyncImageLoader asyncImageLoader;
    private Filter.FilterListener filterListener;
    private Filter mFilter;
    // Copy of the unfiltered map, taken the first time the filter runs.
    // userInfoMap then only holds the filtered values.
    Map<String, ArrayList<UserInfo>> mOriginalMap;
    /**
     * Cached result of getItemCount, where -1 marks it stale; addListItems and publishResults
     * reset it so the next count walks the sections again.
     */
    private int mCount = -1;
    /**
     * Section key to rows, iterated in insertion order; that order fixes section indices and
     * flattened positions, and a null key marks a section drawn without a header.
     */
    Map<String, ArrayList<UserInfo>> userInfoMap = new LinkedHashMap<>();

    public SelectPeopleRecyclerAdatpter(Context context) {
        this.mContext = context;
        this.asyncImageLoader = new AsyncImageLoader(context);
    }

    public void setFilterListener(Filter.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public int numberOfSections() {
        return getSections().size();
    }

    public int numberOfRows(int section) {
        String key = getSections().get(section);
        ArrayList<UserInfo> userInfos = userInfoMap.get(key);
        return userInfos.size();
    }

    @Override
    public int getItemCount() {
        // Counting the cells before a section index equal to the section count gives all cells;
        // with sections "a" (2 rows) and "b" (1 row), both with headers, that is 3 + 2 = 5.
        if (mCount < 0) {
            mCount = numberOfCellsBeforeSection(numberOfSections());
        }
        return mCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseRecycleViewHolder baseRecycleViewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        switch (viewType) {
            case TYPE_ITEM:
                baseRecycleViewHolder = new PeopleHolder(inflater.inflate(R.layout.favourite_item_layout, parent, false));
                break;
            case TYPE_HEADER:
                baseRecycleViewHolder = new HeaderHolder(inflater.inflate(R.layout.favourite_section_layout, parent, false));
                break;
            // Unknown view types fall back to the row layout.
            default:
                baseRecycleViewHolder = new PeopleHolder(inflater.inflate(R.layout.favourite_item_layout, parent, false));
        }

        return baseRecycleViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Headers are bound with the section index, while rows get the adapter position, which
        // PeopleHolder maps back to a contact through getItem.
        if (viewHolder instanceof HeaderHolder) {
            ((HeaderHolder) viewHolder).bindView(getSection(position));
        } else if (viewHolder instanceof PeopleHolder) {
            ((PeopleHolder) viewHolder).bindView(position);
        }
    }

    public Object getRowItem(int section, int row) {
        return userInfoMap.get(getSections().get(section)).get(row);
    }

    public boolean hasSectionHeaderView(int section) {
        // Only a null key means no header; an empty key still gets one, which HeaderHolder labels
        // with the "others" string.
        return getSections().get(section) != null;
    }

    public ArrayList<String> getSections() {
        // Builds a fresh list from the key set on every call, so each position lookup copies the
        // keys, and indices follow the map's insertion order.
        return new ArrayList<>(userInfoMap.keySet());
    }

    private String getFirstCharacterAsCapital(String string) {
        StringBuilder stringBuilder = new StringBuilder(string);
        // Assumes a non-empty string; HeaderHolder calls it only after its empty check.
        stringBuilder.setCharAt(0, Character.toUpperCase(stringBuilder.charAt(0)));
        return stringBuilder.toString();
    }

    public void addListItems(Map<String, ArrayList<UserInfo>> userInfoMap) {
        synchronized (lock) {
            // Copies the entries into the current map rather than keeping the caller's map, and
            // dropping the snapshot makes the next filter start from this new data.
            this.userInfoMap.clear();
            this.userInfoMap.putAll(userInfoMap);
            this.mOriginalMap = null;
        }
        // Reset before notifying so getItemCount recounts for the new data.
        mCount = -1;
        notifyDataSetChanged();
    }

    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    public String getTextFromAdapter(int pos) {
        // Returns the key of the section that contains the position, whether the position is a
        // header or a row.
        return getSections().get(getSection(pos));
    }

    public class PeopleHolder extends BaseRecycleViewHolder {

        TextView profileNameTextView, profileStatusTextView;
        ImageView icon;

        public PeopleHolder(View itemView) {
            super(itemView);
            profileNameTextView = (TextView) itemView.findViewById(R.id.profile_name_text_view);
            profileStatusTextView = (TextView) itemView.findViewById(R.id.profile_status_text_view);
            icon = (ImageView) itemView.findViewById(R.id.profile_pic_img_view);
        }

        public void bindView(int position) {
            UserInfo userInfo = (UserInfo) getItem(position);
            profileNameTextView.setText(Utility.getValidString(userInfo.name));
            profileStatusTextView.setText(Utility.getValidString(userInfo.status));
            asyncImageLoader.displayImage(userInfo.getProfileThumbURL(), userInfo.name, icon);
        }
    }

    public class HeaderHolder extends BaseRecycleViewHolder {

        TextView sectionText;

        public HeaderHolder(View itemView) {
            super(itemView);
            sectionText = (TextView) itemView.findViewById(R.id.section_text);
            sectionText.setAllCaps(false);
        }

        public void bindView(int section) {
            String sectionTitle = getSections().get(section);
            // Empty titles show the "others" label; other titles get their first letter
            // upper-cased and the rest left unchanged.
            if (Utility.isEmpty(sectionTitle)) {
                sectionTitle = mContext.getResources().getString(R.string.label_others);
            } else {
                sectionTitle = getFirstCharacterAsCapital(sectionTitle);
            }
            sectionText.setText(sectionTitle);
        }
    }

    public class BaseRecycleViewHolder extends RecyclerView.ViewHolder {

        public BaseRecycleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * At a header position getRowInSection returns -1, so this must only be called for row
     * positions.
     */
    public final Object getItem(int position) {
        int section = getSection(position);
        return getRowItem(section, getRowInSection(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the flattened position, so it changes whenever new data or a filter shifts
        // cells.
        return position;
    }

    // returns section at <code>position</code>
    protected int getSection(int position) {
        // Adds whole section sizes, headers included, until the running total passes the position,
        // then steps back one. With sections of 3 and 2 cells, position 3 sees totals 3 then 5 and
        // returns section 1, while position 2 stops after the first section and returns 0.
        int cellCounter = 0;
        int section = 0;
        for (; cellCounter <= position && section <= numberOfSections(); section++) {
            cellCounter += numberOfCellsInSection(section);
        }
        return section - 1;
    }

    // returns row in section or -1 if header cell
    protected int getRowInSection(int position) {
        int section = getSection(position);
        // Offset inside the section; subtracting one for the header makes the header cell -1 and
        // the first row 0. In the example above, position 4 gives 4 - 3 = 1, and removing the
        // header gives row 0.
        int row = position - numberOfCellsBeforeSection(section);
        if (hasSectionHeaderView(section)) return row - 1;
        return row;
    }

    protected boolean isSectionHeader(int position) {
        int section = getSection(position);
        // A position is a header only if its section has one and it is that section's first cell;
        // position 3 is the header of section 1 because three cells precede it.
        return hasSectionHeaderView(section) && numberOfCellsBeforeSection(section) == position;
    }

    // returns total number of cells before a section
    protected int numberOfCellsBeforeSection(int section) {
        int cells = 0;
        // Capping at the section count lets getItemCount pass numberOfSections() to get the total
        // without reading past the last section.
        for (int i = 0; i < Math.min(numberOfSections(), section); i++) {
            cells += numberOfCellsInSection(i);
        }
        return cells;
    }

    // returns total number of cells in section, include header
    private int numberOfCellsInSection(int section) {
        int rows = numberOfRows(section);
        if (hasSectionHeaderView(section)) rows++;
        return rows;
    }

    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            Map<String, ArrayList<UserInfo>> original;
            synchronized (lock) {
                // The first filter snapshots the full data, and every later filter matches against
                // this snapshot, so widening a query brings back rows an earlier one hid; the copy
                // is shallow and shares its row lists with the live map.
                if (mOriginalMap == null) {
                    mOriginalMap = new LinkedHashMap<>(userInfoMap);
                }
                original = mOriginalMap;
            }

            // An empty query restores a copy of the whole snapshot.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    Map<String, ArrayList<UserInfo>> list = new LinkedHashMap<String, ArrayList<UserInfo>>(original);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // The match is case-insensitive and may fall anywhere in the name, not only at its
                // start; contacts with empty names never match.
                String prefixString = prefix.toString().toLowerCase();

                Map<String, ArrayList<UserInfo>> values = original;
                int count = values.size();

                // Sections keep their snapshot order and appear only if at least one contact
                // matched, each with a new list holding just the matches.
                Map<String, ArrayList<UserInfo>> newValues = new LinkedHashMap<String, ArrayList<UserInfo>>(count);

                for (Map.Entry<String, ArrayList<UserInfo>> entry : values.entrySet()) {
                    ArrayList<UserInfo> contactList = values.get(entry.getKey());
                    for (UserInfo contact : contactList) {
                        if (!TextUtils.isEmpty(contact.getName()) && contact.getName().toLowerCase().contains(prefixString)) {
                            if (newValues.containsKey(entry.getKey())) {
                                newValues.get(entry.getKey()).add(contact);
                            } else {
                                ArrayList<UserInfo> newContactList = new ArrayList<UserInfo>();
                                newContactList.add(contact);
                                newValues.put(entry.getKey(), newContactList);
                            }
                        }
                    }
                }
                results.values = newValues;
                // The count is the number of sections kept, not the number of matching contacts.
                results.count = newValues.size();
            }
            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            synchronized (lock) {
                // Both branches of performFiltering build a LinkedHashMap, so the cast holds, and
                // the view now reads the filtered map.
                userInfoMap = (LinkedHashMap<String, ArrayList<UserInfo>>) results.values;
            }
            mCount = -1;
            // Called unconditionally, so setFilterListener must be called before any filter
            // completes.
            filterListener.onFilterComplete(results.count);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public final int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }
}
