/*
 * Lists contacts grouped into named sections; addListItems loads them and the filter from
 * getFilter narrows them by name. The filter snapshots userInfoMap the first time it runs after
 * each load and matches every section's contacts against the typed text on the worker thread.
 * publishResults then replaces userInfoMap with the matches and reports the section count to the
 * listener given to setFilterListener. Counts, rows and headers all read userInfoMap through
 * getSections, so they show whatever was published last.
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
import com.synomex.model.UserInfo;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelectContactListAdapter extends SectionAdapter implements Filterable {
    private Context mContext;
    private Filter mFilter;
    private final Object lock = new Object();
    /**
     * Told the number of sections with matches after each filter run. It must be set before any
     * result is published, because publishResults calls it with no null check.
     */
    private Filter.FilterListener filterListener;
    Map<String, ArrayList<UserInfo>> userInfoMap = new LinkedHashMap<String, ArrayList<UserInfo>>();
    /**
     * Filter base. addListItems sets it to null, the next filter run sets it to a copy of
     * userInfoMap, and later runs reuse that copy until the next load.
     */
    Map<String, ArrayList<UserInfo>> mOriginalMap;
    private AsyncImageLoader asyncImageLoader;

    public SelectContactListAdapter(Context context) {
        this.mContext = context;
        this.asyncImageLoader = new AsyncImageLoader(context);
    }

    public void setFilterListener(Filter.FilterListener filterListener){
        this.filterListener=filterListener;
    }
    @Override
    public int numberOfSections() {
        return getSections().size();
    }

    @Override
    public int numberOfRows(int section) {
        String key = getSections().get(section);
        ArrayList<UserInfo> userInfos = userInfoMap.get(key);
        return userInfos.size();
    }

    @Override
    public View getRowView(int section, int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            view = layoutInflater.inflate(R.layout.favourite_item_layout, parent, false);
        }
        TextView profileNameTextView = view.findViewById(R.id.profile_name_text_view);
        TextView profileStatusTextView = view.findViewById(R.id.profile_status_text_view);
        ImageView icon = view.findViewById(R.id.profile_pic_img_view);

        UserInfo userInfo = (UserInfo) getItem(position);
        profileNameTextView.setText(Utility.getValidString(userInfo.name));
        profileStatusTextView.setText(Utility.getValidString(userInfo.status));
        asyncImageLoader.displayImage(userInfo.getProfileThumbURL(), userInfo.name, icon);

        return view;
    }

    public Object getRowItem(int section, int row) {
        return userInfoMap.get(getSections().get(section)).get(row);
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        // True for every section whose key is not null.
        return getSections().get(section) == null ? false : true;
    }

    public ArrayList<String> getSections() {
        ArrayList<String> sectionList = new ArrayList<String>();
        for (String key : userInfoMap.keySet()) {
            sectionList.add(key);
        }
        return sectionList;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.favourite_section_layout, parent, false);
        }
        TextView sectionText = view.findViewById(R.id.section_text);
        sectionText.setBackgroundColor(mContext.getResources().getColor(R.color.likes_section_bg));
        sectionText.setAllCaps(false);
        String sectionTitle = getSections().get(section);
        // An empty key is titled with the label_others string, and other keys are capitalised,
        // e.g. "colleagues" becomes "Colleagues".
        if (Utility.isEmpty(sectionTitle)) {
            sectionTitle = mContext.getResources().getString(R.string.label_others);
        } else {
            sectionTitle = getFirstCharacterAsCapital(sectionTitle);
        }
        sectionText.setText(sectionTitle);

        return view;
    }

    /**
     * Needs at least one character, since it replaces character 0.
     */
    private String getFirstCharacterAsCapital(String sectionTitle) {
        StringBuilder sb = new StringBuilder(sectionTitle);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return sb.toString();
    }

    public void addListItems(Map<String, ArrayList<UserInfo>> userInfo) {
        // Replaces the contents in place and drops the filter base under the lock. The next filter
        // run then rebuilds the base from the new contacts instead of the previous load.
        synchronized (lock) {
            this.userInfoMap.clear();
            this.userInfoMap.putAll(userInfo);
            this.mOriginalMap = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    private class ArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            final Map<String, ArrayList<UserInfo>> snapshot;
            // The base is created and read under the lock shared with addListItems. The rest of
            // the run uses the local reference, so a concurrent load that nulls the field does not
            // affect it.
            synchronized (lock) {
                if (mOriginalMap == null) {
                    mOriginalMap = new LinkedHashMap<String, ArrayList<UserInfo>>(userInfoMap);
                }
                snapshot = mOriginalMap;
            }

            // Null or empty text returns a copy of all sections.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    Map<String, ArrayList<UserInfo>> list = new LinkedHashMap<String, ArrayList<UserInfo>>(snapshot);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String prefixString = prefix.toString().toLowerCase();

                final Map<String, ArrayList<UserInfo>> values = snapshot;
                final int count = values.size();
                final Map<String, ArrayList<UserInfo>> newValues = new LinkedHashMap<String, ArrayList<UserInfo>>(count);

                // Each section keeps its position and is added only when at least one contact
                // matches. Example: text "An" becomes "an", so "Joanna" and "Andrew" match and
                // "Bob" does not, and a section holding only Bob is dropped.
                for (Map.Entry<String, ArrayList<UserInfo>> entry : values.entrySet()) {
                    ArrayList<UserInfo> contactList = values.get(entry.getKey());
                    for (UserInfo contact : contactList) {
                        // Contacts with an empty or null name never match.
                        if (!TextUtils.isEmpty(contact.getName())) {
                            if (contact.getName().toLowerCase().contains(prefixString)) {
                                if (!newValues.containsKey(entry.getKey())) {
                                    ArrayList<UserInfo> newContactList = new ArrayList<UserInfo>();
                                    newContactList.add(contact);
                                    newValues.put(entry.getKey(), newContactList);
                                } else {
                                    newValues.get(entry.getKey()).add(contact);
                                }
                            }
                        }
                    }
                }
                results.values = newValues;
                // The count is the number of non-empty sections, not of contacts.
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Always replaces the shown map, even with an empty one, and notifies the listener
            // before redrawing. A zero count also invalidates the list.
            userInfoMap = (LinkedHashMap<String, ArrayList<UserInfo>>) results.values;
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
