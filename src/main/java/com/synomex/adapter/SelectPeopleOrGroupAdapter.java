/*
 * Backs a sectioned list of people and groups, built on SectionAdapter, from a LinkedHashMap that
 * maps section keys to mixed lists of UserInfo and Group objects. numberOfSections, numberOfRows,
 * getRowItem, getRowView and getSectionHeaderView all read objectMap in key order to lay out rows
 * and headers. addListItem replaces the data and clears the filter snapshot. ArrayFilter matches
 * names against that snapshot and swaps its result into objectMap, notifying observers when it
 * publishes.
 */
package com.synomex.adapter;

import android.content.Context;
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
import com.synomex.model.Group;
import com.synomex.model.UserInfo;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelectPeopleOrGroupAdapter extends SectionAdapter implements Filterable, SectionAdapter.SectionIndexer {
    /**
     * Guards objectMap and mOriginalMap between addListItem and performFiltering, which runs off
     * the UI thread.
     */
    private final Object lock = new Object();

    Context ctx;
    /**
     * Public and reassigned by the filter, so a reference taken from outside may no longer be the
     * map on screen after filtering.
     */
    public Map<String, ArrayList<Object>> objectMap;
    private Filter mFilter;

    private LayoutInflater inflater;
    private AsyncImageLoader asyncImageLoader;
    private Filter.FilterListener filterListener;

    // keep the entire collection of items
    private Map<String, ArrayList<Object>> mOriginalMap = null;

    public SelectPeopleOrGroupAdapter(Context ctx) {
        this.ctx = ctx;
        this.objectMap = new LinkedHashMap<String, ArrayList<Object>>();
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        asyncImageLoader = new AsyncImageLoader(ctx);
    }

    /**
     * Copies entries into the current map and clears the snapshot. It does not notify observers,
     * so the list redraws only when something else calls notifyDataSetChanged.
     */
    public void addListItem(Map<String, ArrayList<Object>> objectMap) {
        synchronized (lock) {
            this.objectMap.clear();
            this.objectMap.putAll(objectMap);
            this.mOriginalMap = null;
        }
    }

    public void setFilterListener(Filter.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public Context getContext() {
        return this.ctx;
    }

    @Override
    public int numberOfSections() {
        return getSections().size();
    }

    @Override
    public int numberOfRows(int section) {
        String key = getSections().get(section);
        ArrayList<Object> objects = objectMap.get(key);
        return objects.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView and its tagged ViewHolder when one is given, and inflates and tags a new
     * row only otherwise.
     */
    @Override
    public View getRowView(int section, int position, View convertView, ViewGroup parent) {
        SelectPeopleOrGroupAdapter.ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new SelectPeopleOrGroupAdapter.ViewHolder();

            convertView = inflater.inflate(R.layout.favourite_item_layout,
                    parent, false);

            viewHolder.icon = (ImageView) convertView
                    .findViewById(R.id.profile_pic_img_view);

            viewHolder.userName = (TextView) convertView
                    .findViewById(R.id.profile_name_text_view);
            viewHolder.status = (TextView) convertView
                    .findViewById(R.id.profile_status_text_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SelectPeopleOrGroupAdapter.ViewHolder) convertView.getTag();
        }

        String name = null;
        String status = null;
        String profileThumbURL = null;

        // Users show their last-seen time and groups their member name list; any other object
        // leaves name, status and thumbnail null.
        Object object = getItem(position);
        if (object instanceof  UserInfo) {
            UserInfo contact = (UserInfo) object;
            name = contact.name;
            status = contact.getLastSeenTime(ctx);
            profileThumbURL = contact.profileThumbURL;
        }else if(object instanceof  Group){
            Group group = (Group) object;
            name = group.name;
            status = group.getGroupMemberNameList();
            profileThumbURL = group.groupProfileThumbURL;
        }

        viewHolder.userName.setText(name);
        viewHolder.status.setText(status);
        asyncImageLoader.displayImage(profileThumbURL, name, viewHolder.icon);
        return convertView;
    }

    @Override
    public Object getRowItem(int section, int row) {
        return objectMap.get(getSections().get(section)).get(row);
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        // True for any section whose key is non-null.
        return getSections().get(section) != null;
    }

    @Override
    public ArrayList<String> getSections() {
        return new ArrayList<String>(this.objectMap.keySet());
    }

    @Override
    public int getRowInSection(int position) {
        return super.getRowInSection(position);
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // Inflates the header only when no view is recycled. setAllCaps(false) keeps the title's
        // own casing, and an empty key shows the others label.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.favourite_section_layout, parent, false);
        }

        TextView sectionText = (TextView) convertView.findViewById(R.id.section_text);
        sectionText.setAllCaps(false);
        String sectionTitle = getSections().get(section);
        if (Utility.isEmpty(sectionTitle)) {
            sectionTitle = this.ctx.getResources().getString(R.string.label_others);
        } else {
            sectionTitle = getFirstCharacterAsCapital(sectionTitle);
        }
        sectionText.setText(sectionTitle);
        return convertView;
    }

    /**
     * Requires a non-empty string, since charAt(0) throws otherwise, and callers check for empty
     * first; e.g. "bob" becomes "Bob".
     */
    public String getFirstCharacterAsCapital(String text) {
        StringBuilder sb = new StringBuilder(text);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return sb.toString();
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SelectPeopleOrGroupAdapter.ArrayFilter();
        }
        return mFilter;
    }

    @Override
    public int getPositionForSection(int sectionPosition) {

        // Only a key equal to the single index letter at sectionPosition matches; with none the
        // list jumps to position 0.
        String sel = String.valueOf(sections.charAt(sectionPosition));
        int section = getSections().indexOf(sel);

        return (section != -1) ? numberOfCellsBeforeSection(section) : 0;
    }

    @Override
    public Object[] getIndexSectionList() {
        // One-character strings, one per letter of the shared sections string.
        String[] sectionsArr = new String[this.sections.length()];
        for (int i = 0; i < this.sections.length(); i++) {
            sectionsArr[i] = "" + this.sections.charAt(i);
        }
        return sectionsArr;
    }

    /**
     * Stored as the row's tag so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {

        TextView userName;
        TextView status;
        ImageView icon;
    }

    /**
     * Starts each query from the full snapshot, keeps section order and drops sections with no
     * match.
     */
    private class ArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            Map<String, ArrayList<Object>> original;
            synchronized (lock) {
                // The first filter after addListItem snapshots objectMap as the full set; later
                // calls reuse it.
                if (mOriginalMap == null) {
                    mOriginalMap = new LinkedHashMap<String, ArrayList<Object>>(objectMap);
                }
                original = mOriginalMap;
            }

            // An empty or null query returns a shallow copy of the full set, restoring every item.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    LinkedHashMap<String, ArrayList<Object>> list =
                            new LinkedHashMap<String, ArrayList<Object>>(original);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Users match on getName() and groups on their name field, both by
                // case-insensitive substring; empty names and objects of other types never match.
                String prefixString = prefix.toString().toLowerCase();

                Map<String, ArrayList<Object>> values = original;
                int count = values.size();

                LinkedHashMap<String, ArrayList<Object>> newValues =
                        new LinkedHashMap<String, ArrayList<Object>>(count);

                Iterator it = values.entrySet().iterator();
                Map.Entry<String, ArrayList<Object>> entry;

                while (it.hasNext()) {
                    entry = (Map.Entry<String, ArrayList<Object>>) it.next();
                    ArrayList<Object> objectList = values.get(entry.getKey());

                    for (Object object : objectList) {
                        if(object instanceof UserInfo){
                            UserInfo contact = (UserInfo) object;

                            if (TextUtils.isEmpty(contact.getName())) {
                                continue;
                            }

                            String contactName = contact.getName().toLowerCase();

                            if (contactName.contains(prefixString)) {
                                if (newValues.containsKey(entry.getKey())) {
                                    newValues.get(entry.getKey()).add(contact);
                                } else {
                                    ArrayList<Object> newContactList = new ArrayList<Object>();
                                    newContactList.add(contact);
                                    newValues.put(entry.getKey(), newContactList);
                                }
                                continue;
                            }
                        }else if(object instanceof  Group){
                            Group group = (Group) object;
                            if (!TextUtils.isEmpty(group.name) && group.name.toLowerCase().contains(prefixString)) {
                                if (newValues.containsKey(entry.getKey())) {
                                    newValues.get(entry.getKey()).add(group);
                                } else {
                                    ArrayList<Object> newContactList = new ArrayList<Object>();
                                    newContactList.add(group);
                                    newValues.put(entry.getKey(), newContactList);
                                }
                            }

                        }
                    }

                }
                    // The count is the number of sections kept, not the number of items.
                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            @Override
            protected void publishResults (CharSequence constraint, FilterResults results){
                // setFilterListener must be called before filtering, because the listener is
                // invoked unconditionally. With no matches, observers are also told the data is
                // invalidated after being told it changed.
                objectMap = (LinkedHashMap<String, ArrayList<Object>>) results.values;
                filterListener.onFilterComplete(results.count);
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetChanged();
                    notifyDataSetInvalidated();
                }
            }
        }
}
