/*
 * Shows search suggestions as sections, each keyed by a string and holding mixed items (users,
 * groups, search history entries, operator entries), in the insertion order of a LinkedHashMap.
 * addListItems loads the sections and keeps a copy as the base for filtering. The filter from
 * getFilter picks the one section named by the typed text, keeps the items whose text contains the
 * search term, and publishResults swaps the shown map for the result. Row and header views and
 * every count come from searchSuggestionMap through getSections, so they follow whichever map was
 * published last. The lock guards the base copy, which is written both by addListItems and by the
 * filter's worker thread.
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
import com.synomex.model.HasOperatorModel;
import com.synomex.model.SearchHistory;
import com.synomex.model.UserInfo;
import com.synomex.service.SearchManager;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SearchSuggestionAdapter extends SectionAdapter implements Filterable {
    private Context mContext;
    private Filter mFilter;
    private final Object lock = new Object();
    /**
     * Map currently shown, from section name to its items, with insertion order as section order.
     * Filtering replaces this reference, so it is not always the instance created here.
     */
    public Map<String, ArrayList<Object>> searchSuggestionMap = new LinkedHashMap<String, ArrayList<Object>>();
    /**
     * Copied from searchSuggestionMap on the first filter run and replaced on each addListItems
     * call. Every filter run filters this copy.
     */
    public Map<String, ArrayList<Object>> mOriginalMap;
    private AsyncImageLoader asyncImageLoader;

    public SearchSuggestionAdapter(Context context) {
        this.mContext = context;
        this.asyncImageLoader = new AsyncImageLoader(mContext);
    }

    @Override
    public int numberOfSections() {
        // Counts keys by rebuilding the section list, so each call is linear in the number of
        // sections.
        return getSections().size();
    }

    @Override
    public int numberOfRows(int section) {
        // A section index maps to a key through getSections, which follows the map's iteration
        // order, so index 0 is the first inserted section.
        String key = getSections().get(section);
        ArrayList<Object> searchSuggestion = searchSuggestionMap.get(key);
        return searchSuggestion.size();
    }

    @Override
    public View getRowView(int section, int position, View convertView, ViewGroup parent) {
        String displayName="";
        Object object = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.history_search_item_layout, parent, false);
        }
        TextView tvName = convertView.findViewById(R.id.rd_header_text);
        ImageView historyIcon=convertView.findViewById(R.id.rd_left_icon);
        ImageView arrowIcon=convertView.findViewById(R.id.rd_right_icon);
        // Picks text and icon by runtime type. Users and groups load a thumbnail and hide the
        // arrow, while history and operator entries use the history drawable and show it. Any
        // other type keeps the empty name and shows both icons. Arrow visibility is set on every
        // branch because a recycled row may still carry the previous row's state.
        if (object instanceof UserInfo) {
            displayName = ((UserInfo) object).getName();
            asyncImageLoader.displayImage(((UserInfo) object).getProfileThumbURL(),((UserInfo) object).name, historyIcon);
            arrowIcon.setVisibility(View.GONE);
        }else if (object instanceof SearchHistory){
            displayName = ((SearchHistory) object).getSearchText();
            historyIcon.setImageResource(R.drawable.ic_history_black_24dp);
            arrowIcon.setVisibility(View.VISIBLE);
        }else if (object instanceof Group){
            displayName = ((Group) object).name;
            asyncImageLoader.displayImage(((Group) object).groupProfileThumbURL, ((Group) object).name,historyIcon);
            arrowIcon.setVisibility(View.GONE);
        }else if (object instanceof HasOperatorModel){
            displayName=((HasOperatorModel) object).getHasText();
            historyIcon.setImageResource(R.drawable.ic_history_black_24dp);
            arrowIcon.setVisibility(View.VISIBLE);
        }
        else {
            arrowIcon.setVisibility(View.VISIBLE);
            historyIcon.setVisibility(View.VISIBLE);
        }
        // Turns a null name from the model into an empty string before setText.
        if (TextUtils.isEmpty(displayName)) {
            displayName = "";
        }
        tvName.setText(displayName);

        return convertView;
    }

    public Object getRowItem(int section, int row) {
        // Reads straight from the shown map. Both indexes must be in range, or the ArrayList
        // lookups throw.
        return searchSuggestionMap.get(getSections().get(section)).get(row);
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        // A header exists for every section except one keyed by null.
        return getSections().get(section) == null ? false : true;
    }

    /**
     * Builds a fresh list of keys in map order on each call. Callers only index into it and do not
     * keep it.
     */
    public ArrayList<String> getSections() {
        ArrayList<String> sectionList = new ArrayList<String>();
        for (String key : searchSuggestionMap.keySet()) {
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
        sectionText.setAllCaps(false);
        String sectionTitle = getSections().get(section);
        // Empty titles show as blank, and others are capitalised. getFirstCharacterAsCapital reads
        // character 0, so it needs a title with at least one character.
        if (Utility.isEmpty(sectionTitle)) {
            sectionTitle = "";
        } else {
            sectionTitle = getFirstCharacterAsCapital(sectionTitle);
        }
        sectionText.setText(sectionTitle);

        return view;
    }

    private String getFirstCharacterAsCapital(String sectionTitle) {
        // Uppercases only the first character and leaves the rest alone, e.g. "recent searches"
        // becomes "Recent searches".
        StringBuilder sb = new StringBuilder(sectionTitle);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return sb.toString();
    }

    public void addListItems(Map<String, ArrayList<Object>> searchSuggestion) {
        // Fills the shown map in place and replaces the filter base with a new map of the same
        // sections. It does this under the lock shared with the filter's first-run copy. The new
        // base holds the same lists, not copies of them.
        synchronized (lock) {
            searchSuggestionMap.clear();
            searchSuggestionMap.putAll(searchSuggestion);
            mOriginalMap = new LinkedHashMap<String, ArrayList<Object>>(searchSuggestion);
        }
        // Redraws with the full new set even if a filter result was being shown.
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // A single filter instance is created lazily and reused for all later calls.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    private class ArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // If nothing was loaded through addListItems, the first run snapshots the shown map as
            // the base.
            if (mOriginalMap == null) {
                synchronized (lock) {
                    mOriginalMap = new LinkedHashMap<String, ArrayList<Object>>(searchSuggestionMap);
                }
            }

            // Null or empty text returns a copy of every base section. The count is the number of
            // sections, not items.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    Map<String, ArrayList<Object>> list = new LinkedHashMap<String, ArrayList<Object>>(mOriginalMap);
                    results.values = list;
                    results.count = list.size();
                }
                return results;
            }
            // searchString is the term matched against each item, derived by SearchManager from
            // the lower-cased text. keyName, taken from the same text, names the only section
            // searched, and all other sections are left out of the result.
            String searchString = SearchManager.getUserNameFromSearch(Utility.getValidString(prefix.toString()).toString().toLowerCase());
            String prefixString = prefix.toString().toLowerCase();

            final Map<String, ArrayList<Object>> values = mOriginalMap;
            final int count = values.size();
            final Map<String, ArrayList<Object>> newValues = new LinkedHashMap<String, ArrayList<Object>>(count);
            final String keyName= SearchManager.getOperatorFromString(prefixString);
            ArrayList<Object> searchSuggestionLocal=new ArrayList<>(values.get(keyName));
            for (Object obj : searchSuggestionLocal) {
                // Skips items whose lower-cased text lacks the search term.
                if(!SearchManager.getStringFromObject(obj).toLowerCase().contains(searchString)){
                    continue;
                }
                if (!newValues.containsKey(keyName)) {
                    ArrayList<Object> newContactList = new ArrayList<Object>();
                    newContactList.add(obj);
                    newValues.put(keyName, newContactList);
                } else {
                    // Caps the section at 5 items, but only for types other than UserInfo, Group
                    // and HasOperatorModel, and the first capped item ends the whole scan.
                    // Example: if matches H1 to H6 are SearchHistory entries followed by user U1,
                    // then H1 to H5 are added. H6 hits the cap and breaks, so U1 is never reached.
                    if(newValues.get(keyName).size()>=5 && !(obj instanceof UserInfo) && !(obj instanceof Group) && !(obj instanceof HasOperatorModel)){
                        break;
                    }
                    newValues.get(keyName).add(obj);
                }
            }
            results.values = newValues;
            // The count is 1 when the chosen section has any match and 0 otherwise.
            results.count = newValues.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. A non-empty result becomes the shown map, while an empty one
            // clears the shown map and also invalidates the list.
            if (results.count > 0) {
                searchSuggestionMap = (LinkedHashMap<String, ArrayList<Object>>) results.values;
                notifyDataSetChanged();
            } else {
                // Clearing here does not touch mOriginalMap, which is a separate map, so a later
                // empty query brings back every section.
                searchSuggestionMap.clear();
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }
        }
    }

}
