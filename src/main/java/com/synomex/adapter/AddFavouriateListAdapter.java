/*
 * Shows contacts grouped into sections (the map keys, in insertion order) as one flat RecyclerView
 * list, each row with a checkbox that marks the contact as a favourite. Flat positions are mapped
 * to a section and row by summing section sizes: getSection, getRowInSection and
 * numberOfCellsBeforeSection all walk userInfoMap through getSections. Tapping a row or its
 * checkbox updates the UserInfo and fires a FavouriteClientEvent. ArrayFilter snapshots the full
 * map into mOriginalMap on first use; each query builds a new map that publishResults installs as
 * userInfoMap, and addListItem clears the snapshot so the next filter starts from the new data.
 */
package com.synomex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.fragment.ContactInfoFragment;
import com.synomex.model.UserInfo;
import com.synomex.synchronizer.FavouriteClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AddFavouriateListAdapter extends RecyclerView.Adapter<AddFavouriateListAdapter.BaseRecycleViewHolder> implements IWebSocketClientEvent, Filterable, SectionAdapter.SectionIndexer {

    private Context context;
    /**
     * Section key to contacts; its key order fixes the section order and drives all position math,
     * and filtering replaces it as a whole.
     */
    Map<String, ArrayList<UserInfo>> userInfoMap = new LinkedHashMap<>();
    private ArrayList<UserInfo> userInfoList;
    private AsyncImageLoader imageLoader;
    private boolean isSection;
    /**
     * Fast-scroll index letters; index i stands for the i-th character here.
     */
    public static String sections = "abcdefghijklmnopqrstuvwxyz#";
    private HashMap<String, Boolean> checkedItems = new HashMap<>();
    private Filter mFilter;
    /**
     * Unfiltered snapshot for filtering; null until the first filter run and reset by addListItem.
     */
    private Map<String, ArrayList<UserInfo>> mOriginalMap;
    /**
     * Guards mOriginalMap between the filter's worker thread and addListItem.
     */
    private final Object lock = new Object();
    private Filter.FilterListener filterListener;

    public void setFilterListener(Filter.FilterListener listener) {
        filterListener = listener;
    }

    public boolean isSection() {
        return isSection;
    }

    public void setSection(boolean section) {
        isSection = section;
    }

    public AddFavouriateListAdapter(Context mContext) {
        this.context = mContext;
        userInfoList = new ArrayList<UserInfo>();
        imageLoader = new AsyncImageLoader(mContext);
    }

    @Override
    public BaseRecycleViewHolder onCreateViewHolder(ViewGroup viewGroup, int arg1) {
        View v = LayoutInflater.from(context).inflate(R.layout.multi_choice_participation_list_item, viewGroup, false);
        BaseRecycleViewHolder holder = new BaseRecycleViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final BaseRecycleViewHolder viewHolder, int position) {
        final UserInfo userInfo = (UserInfo) getItem(position);
        String subText = null;
        // Private or group entries show the status when there is no last-seen value and the
        // formatted last-seen time otherwise; all others show the fixed away label.
        if (userInfo.isLastSeenPrivacyActive() || userInfo.isGroup()) {
            if (TextUtils.isEmpty(userInfo.getLastseen())) {
                subText = userInfo.status;
            } else {
                subText = userInfo.getLastSeenTime(context);
            }
        } else {
            subText = Utility.getResString(R.string.label_away);
        }

        viewHolder.tvDisplayName.setText(Utility.getValidString(userInfo.name));
        viewHolder.tvSubLine.setText(Utility.getValidString(subText));
        // The tag carries the bound contact, so the row click listener, set once in the holder,
        // acts on whichever contact is bound now.
        viewHolder.checkBox.setTag(userInfo);
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = viewHolder.checkBox.isChecked();
                // The checkbox has already toggled itself when onClick runs, so isChecked is the
                // new state.
                callFavouriteApiForUser(userInfo, isChecked);
            }
        });
        // setChecked does not call the click listener, so binding a row never sends a request.
        viewHolder.checkBox.setChecked(userInfo.isFavorite);
        imageLoader.displayImage(userInfo.getProfileThumbURL(), userInfo.name, viewHolder.ivAvatar);
        bindSectionHeader(viewHolder, position, isSectionHeader(position));
    }

    private boolean isChecked(String userId) {
        return checkedItems.get(userId) != null ? checkedItems.get(userId) : false;
    }

    @Override
    public int getItemCount() {
        // Recomputed on each call as the total row count, by asking for the cells before a section
        // index equal to the section count.
        int mCount = -1;
        if (mCount < 0) {
            mCount = numberOfCellsBeforeSection(numberOfSections());
        }
        return mCount;
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    public Object getItem(int position) {
        int section = getSection(position);
        return getRowItem(section, getRowInSection(position));
    }

    /**
     * Section index to key (via a fresh key list), then key to list, then row; an index out of
     * range throws.
     */
    public Object getRowItem(int section, int row) {
        return userInfoMap.get(getSections().get(section)).get(row);
    }

    protected int getRowInSection(int position) {
        int section = getSection(position);
        // With sections of 3 and 2 contacts, position 4 is in section 1 with 3 cells before it, so
        // its row is 1.
        int row = position - numberOfCellsBeforeSection(section);
        return row;
    }

    /**
     * The snapshot is cleared under the lock first, so the next filter copies this data rather
     * than the old list.
     */
    public void addListItem(Map<String, ArrayList<UserInfo>> contactMap) {
        synchronized (lock) {
            mOriginalMap = null;
        }
        userInfoMap.clear();
        userInfoMap.putAll(contactMap);
        notifyDataSetChanged();
    }

    @Override
    public ArrayList<String> getSections() {
        return new ArrayList<String>(userInfoMap.keySet());
    }

    public int numberOfSections() {
        return getSections().size();
    }

    /**
     * Adds section sizes until the running total passes the position; with sizes 3 and 2, position
     * 2 stops after section 0 and gives 0, and position 3 goes on past section 1 and gives 1.
     */
    protected int getSection(int position) {

        int cellCounter = 0;
        int section = 0;

        while (cellCounter <= position && section <= numberOfSections()) {
            cellCounter += numberOfRows(section);
            section++;
        }
        return section - 1;
    }

    public boolean hasSectionHeaderView(int section) {
        return getSections().get(section) != null;
    }

    protected void bindSectionHeader(BaseRecycleViewHolder holder,
                                     int position,
                                     boolean displaySectionHeader) {

        // The title is the section key, with an empty key shown as the "others" label and any
        // other key first-letter capitalised by SelectPeopleAdapter.
        if (displaySectionHeader) {
            holder.header.setVisibility(View.VISIBLE);
            String sectionTitle = getSections().get(getSection(position));
            holder.header.setText(Utility.isEmpty(sectionTitle) ? context.getResources().getString(R.string.label_others) : SelectPeopleAdapter.getFirstCharacterAsCapital(sectionTitle));
        } else {
            holder.header.findViewById(R.id.header).setVisibility(View.GONE);
        }
    }

    @Override
    public int getPositionForSection(int sectionPosition) {
        String sel = String.valueOf(sections.charAt(sectionPosition));

        int section = getSections().indexOf(sel);

        return section != -1 ? numberOfCellsBeforeSection(section) : 0;

    }

    /**
     * The flag is stored on the model before the request is built, and nothing in this adapter
     * reverts it if the request fails.
     */
    public void callFavouriteApiForUser(UserInfo contact, boolean isFavorite) {
        boolean isGroup = contact.isGroup() ? true : false;
        contact.setIsFavorite(isFavorite);
        callFavouriteWebApi((isFavorite) ? 1 : 0, contact, isGroup ? 1 : 0);
    }

    private void callFavouriteWebApi(int isFavourite, UserInfo contact, int isGroup) {
        String id;
        // Groups are sent by group id and people by user id.
        if (contact.isGroup()) {
            id = contact.getGroupId();
        } else {
            id = contact.getUserId();
        }
        FavouriteClientEvent favouriteEvent;
        try {
            favouriteEvent = new FavouriteClientEvent(context, id, isFavourite, isGroup);
            favouriteEvent.setListener(this);
            favouriteEvent.fire();
        } catch (Exception e) {
            LogUtility.printErrorMessage(ContactInfoFragment.class.getSimpleName(), e);
            Utility.showMessage(context, e.getMessage());
        }
    }

    public class BaseRecycleViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDisplayName, tvSubLine, header;
        private ImageView ivAvatar;
        private CheckBox checkBox;

        public BaseRecycleViewHolder(View itemView) {
            super(itemView);
            tvDisplayName = (TextView) itemView.findViewById(R.id.profile_name_text_view);
            tvSubLine = (TextView) itemView.findViewById(R.id.profile_status_text_view);
            header = (TextView) itemView.findViewById(R.id.header);
            ivAvatar = (ImageView) itemView.findViewById(R.id.profile_pic_img_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            checkBox.setButtonDrawable(R.drawable.favouriate_chk_box_style);
            checkBox.setAlpha(0.54f);
            checkBox.setPadding(0, 0, 20, 0);

            // A tap anywhere on the row toggles the checkbox by hand and sends the same request as
            // the checkbox's own listener.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    checkBox.toggle();
                    boolean isChecked = checkBox.isChecked();
                    callFavouriteApiForUser((UserInfo) checkBox.getTag(), isChecked);
                }
            });
        }
    }

    /**
     * Sums the sizes of the sections before the index, capped at the map size, so passing the
     * section count gives the total row count.
     */
    protected int numberOfCellsBeforeSection(int section) {
        int count = 0;
        for (int i = 0; i < Math.min(userInfoMap.size(), section); i++) {
            count += numberOfRows(i);
        }
        return count;
    }

    public int numberOfRows(int section) {
        String key = getSections().get(section);
        ArrayList<UserInfo> userInfos = userInfoMap.get(key);
        return userInfos.size();
    }

    @Override
    public Object[] getIndexSectionList() {
        // One single-letter string per index character, 27 in all.
        String[] sectionsArr = new String[sections.length()];
        for (int i = 0; i < sections.length(); i++) {
            sectionsArr[i] = "" + sections.charAt(i);
        }
        return sectionsArr;
    }

    private Boolean isSameChar(UserInfo prev, UserInfo curr) {
        return Character.toLowerCase(getChar(prev)) == Character.toLowerCase(getChar(curr)) ? true : false;
    }

    private char getChar(UserInfo userInfo) {
        return !TextUtils.isEmpty(userInfo.name) ? userInfo.name.charAt(0) : '#';
    }

    // method to id section header
    private boolean isSectionHeader(int position) {
        // A header is shown only when sectioning is on and the position is the first cell of its
        // section.
        return (!isSection) ? false : (hasSectionHeaderView(getSection(position)) && numberOfCellsBeforeSection(getSection(position)) == position) ? true : false;
    }

    @Override
    public Filter getFilter() {
        // Created lazily once and reused.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    private class ArrayFilter extends Filter {


        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults filterResults = new FilterResults();
            // The snapshot is taken only once, so later queries search the full data rather than a
            // previous filtered result.
            if (mOriginalMap == null) {
                synchronized (lock) {
                    mOriginalMap = new LinkedHashMap<>(userInfoMap);
                }
            }

            // An empty query restores a copy of the snapshot; count here and below is the number
            // of sections, not contacts.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    Map<String, ArrayList<UserInfo>> list = new LinkedHashMap<>(mOriginalMap);
                    filterResults.values = list;
                    filterResults.count = list.size();
                }
            } else {
                String prefixString = prefix.toString().toLowerCase();

                Map<String, ArrayList<UserInfo>> values = mOriginalMap;
                int count = values.size();
                Map<String, ArrayList<UserInfo>> newValues = new LinkedHashMap<>(count);

                for (Map.Entry<String, ArrayList<UserInfo>> entry : values.entrySet()) {
                    ArrayList<UserInfo> contactList = values.get(entry.getKey());
                    for (UserInfo contact : contactList) {
                        // Case-insensitive substring match on the name, not a prefix match;
                        // matches keep their original section keys and sections without matches
                        // are dropped, so "an" keeps "Dan" under "d" and "Anna" under "a".
                        if (!TextUtils.isEmpty(contact.getName()) && contact.getName().toLowerCase().contains(prefixString)) {
                            if (newValues.containsKey(entry.getKey())) {
                                newValues.get(entry.getKey()).add(contact);
                            } else {
                                ArrayList<UserInfo> newContactList = new ArrayList<>();
                                newContactList.add(contact);
                                newValues.put(entry.getKey(), newContactList);
                            }
                        }
                    }
                }

                filterResults.values = newValues;
                filterResults.count = newValues.size();
            }
            return filterResults;
        }

        //Invoked in the UI thread to publish the filtering results in the user interface.
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swapping the live map makes every position method use the filtered data; the
            // listener receives the section count.
            userInfoMap = (LinkedHashMap<String, ArrayList<UserInfo>>) results.values;
            filterListener.onFilterComplete(results.count);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Results of favourite requests are ignored.
     */
    @Override
    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {

    }
}
