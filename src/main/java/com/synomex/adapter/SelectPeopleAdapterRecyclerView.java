/*
 * Shows people, grouped under section keys, in a RecyclerView whose flat positions are mapped onto
 * a LinkedHashMap from section key to a list of UserInfo. getItemCount, getSection and
 * getRowInSection turn a position into a section and row by summing each section's list size in
 * key order. onBindViewHolder uses that section and row to fill the row and, when isSection is
 * set, the header above a section's first row. addListItems replaces the data and drops the filter
 * snapshot, while ArrayFilter builds filtered maps from that snapshot and swaps them into
 * userInfoMap on publish. A join button on public entries adds the current user to that group
 * through GroupManager.
 */
package com.synomex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.delegate.RecyclerItemClickListener;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.model.UserInfo;
import com.synomex.service.GroupManager;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Select People RecyclerView Adapter
 */

public class SelectPeopleAdapterRecyclerView extends RecyclerView.Adapter<SelectPeopleAdapterRecyclerView.BaseRecycleViewHolder> implements Filterable, SectionAdapter.SectionIndexer {
    public static final String TAG = SelectPeopleAdapterRecyclerView.class.getSimpleName();
    /**
     * Index letters shared with SectionAdapter; getPositionForSection and getIndexSectionList read
     * one character of it per index entry.
     */
    public static String sections = SectionAdapter.sections;
    private Context context;
    /**
     * When false, isSectionHeader returns false for every position, so no row shows a header.
     */
    private boolean isSection;
    private int mCount = -1;
    private RecyclerItemClickListener.OnItemClickListener itemClickListener;
    private Filter mFilter;
    /**
     * Guards userInfoMap and mOriginalMap between addListItems on the caller's thread and
     * performFiltering, which Filter runs on a worker thread.
     */
    private final Object lock = new Object();
    /**
     * The map currently shown, with key order as section order. After filtering it is replaced by
     * the filter's result map, so it is not always the instance created in the constructor.
     */
    Map<String, ArrayList<UserInfo>> userInfoMap = null;
    private Filter.FilterListener filterListener;
    // keep the entire collection of items
    private Map<String, ArrayList<UserInfo>> mOriginalMap = null;
    private AsyncImageLoader imageLoader;
    /**
     * Bound to the main looper so the join success callback touches views and listeners on the UI
     * thread.
     */
    private Handler handler;
    private ShowListDataAdapter.OnBroadcastListener listener;
    public SelectPeopleAdapterRecyclerView(Context context) {
        this.context = context;

        userInfoMap = new LinkedHashMap<String, ArrayList<UserInfo>>();
        imageLoader = new AsyncImageLoader(context);
        handler = new Handler(Looper.getMainLooper());

    }

    public ShowListDataAdapter.OnBroadcastListener getListener() {
        return listener;
    }

    public void setListener(ShowListDataAdapter.OnBroadcastListener listener) {
        this.listener = listener;
    }

    public RecyclerItemClickListener.OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public void setItemClickListener(RecyclerItemClickListener.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setFilterListener(Filter.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public boolean isSection() {
        return isSection;
    }

    public void setSection(boolean section) {
        isSection = section;
    }

    @Override
    public BaseRecycleViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View v = LayoutInflater.from(context).inflate(R.layout.select_people_layout_rv_adapter, viewGroup, false);
        return new BaseRecycleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final BaseRecycleViewHolder viewHolder, final int position) {

        // Resolves the flat position to a section and a row within it, so position must be below
        // getItemCount.
        final UserInfo userInfo = (UserInfo) getItem(position);
        viewHolder.profileNameTextView.setText(Utility.getValidString(userInfo.name));
        // The join button appears only for public entries the user neither administers nor has
        // joined; private entries always hide it.
        if (userInfo.isPublic) {
            viewHolder.joinButton.setVisibility((!userInfo.isGroupAdmin && !userInfo.hasJoined) ? View.VISIBLE : View.GONE);
        } else {
            viewHolder.joinButton.setVisibility(View.GONE);
        }
        // A new listener is set on every bind so a recycled holder joins the group of its current
        // row; the Group is built from the row's fields, with userId used as the group id.
        viewHolder.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Group group = new Group();
                group.groupId = userInfo.userId;
                group.name = userInfo.name;
                group.groupProfileThumbURL = userInfo.profileThumbURL;
                group.isGroupAdmin = userInfo.isGroupAdmin;
                group.isPublic = userInfo.isPublic;
                joinBroadcastGroup(group);
            }
        });
        // Groups and users with last-seen privacy active show their last-seen time; everyone else
        // shows the away label.
        viewHolder.profileStatusTextView.setText(
                (userInfo.isLastSeenPrivacyActive() || userInfo.isGroup()) ?
                        userInfo.getLastSeenTime(context) : Utility.getResString(R.string.label_away));

        this.imageLoader.displayImage(userInfo.getProfileThumbURL(), userInfo.name, viewHolder.icon);

        bindSectionHeader(viewHolder, position, isSectionHeader(position));

    }

    @Override
    public int getItemCount() {
        // Recomputed on every call: numberOfCellsBeforeSection with the section count sums the
        // rows of all sections, e.g. sections of 2 and 3 rows give 5.
        int count = -1;
        if (count < 0) {
            count = numberOfCellsBeforeSection(numberOfSections());
        }
        return count;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    public Object getItem(int position) {
        int section = getSection(position);
        return getRowItem(section, getRowInSection(position));
    }

    /**
     * Looks up the key by index in key order, then the row in that key's list.
     */
    public Object getRowItem(int section, int row) {
        return this.userInfoMap.get(getSections().get(section)).get(row);
    }

    /**
     * With sections A (2 rows) and B (3 rows), position 3 lies in section 1, and 3 minus the 2
     * cells before it gives row 1.
     */
    protected int getRowInSection(int position) {
        int section = getSection(position);
        return position - numberOfCellsBeforeSection(section);
    }

    /**
     * Copies the given entries into the current map rather than keeping the caller's map, then
     * drops the filter snapshot and redraws.
     */
    public void addListItems(Map<String, ArrayList<UserInfo>> userInfoMap) {
        synchronized (lock) {
            this.userInfoMap.clear();
            this.userInfoMap.putAll(userInfoMap);
            this.mOriginalMap = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public ArrayList<String> getSections() {
        return new ArrayList<String>(this.userInfoMap.keySet());
    }

    public int numberOfSections() {
        return getSections().size();
    }

    /**
     * Adds whole sections' row counts until the running total passes position, then steps back
     * one. With sections of 2 and 3 rows, position 3 sees totals 2 then 5, stops at section 2 and
     * returns 1; position 2 also returns 1, while position 1 returns 0.
     */
    protected int getSection(int position) {

        int cellCounter = 0;
        int section = 0;
        while ((cellCounter <= position) && (section <= numberOfSections())) {

            cellCounter += numberOfRows(section);
            section++;
        }
        return section - 1;
    }

    /**
     * True for any section whose key is non-null.
     */
    public boolean hasSectionHeaderView(int section) {

            return getSections().get(section) != null;
    }

    /**
     * Shows the header with the key capitalised, or the others label when the key is empty;
     * otherwise hides it, because recycled holders may still show a header from an earlier row.
     */
    protected void bindSectionHeader(BaseRecycleViewHolder holder, int position, boolean displaySectionHeader) {

        if (displaySectionHeader) {
            holder.header.setVisibility(View.VISIBLE);

            String sectionTitle = getSections().get(getSection(position));
            if (Utility.isEmpty(sectionTitle)) {
                sectionTitle = this.context.getResources().getString(R.string.label_others);
            } else {
                sectionTitle = SelectPeopleAdapter.getFirstCharacterAsCapital(sectionTitle);
            }
            holder.header.setText(sectionTitle);
        } else {
            holder.header.findViewById(R.id.header).setVisibility(View.GONE);
        }
    }

    @Override
    public int getPositionForSection(int sectionPosition) {

        // Takes the index letter at sectionPosition and looks for a key equal to it, so only
        // single-character keys can match; with no match it returns 0, the top of the list.
        String sel = String.valueOf(sections.charAt(sectionPosition));
        int section = getSections().indexOf(sel);

        return (section != -1) ? numberOfCellsBeforeSection(section) : 0;
    }

    protected int numberOfCellsBeforeSection(int section) {

        int count = 0;
        // Math.min caps the loop at the key count, so passing the section count yields the total
        // of all rows.
        for (int i = 0; i < Math.min(this.userInfoMap.size(), section); i++) {
            count += numberOfRows(i);
        }
        return count;
    }

    public int numberOfRows(int section) {

        String key = getSections().get(section);
        ArrayList<UserInfo> userInfos = this.userInfoMap.get(key);
        return userInfos.size();
    }

    @Override
    public Object[] getIndexSectionList() {
        // Splits the sections string into one-character strings, one per index entry.
        String[] sectionsArr = new String[this.sections.length()];
        for (int i = 0; i < this.sections.length(); i++) {
            sectionsArr[i] = "" + this.sections.charAt(i);
        }
        return sectionsArr;
    }

    /**
     * A position is a header row only if sectioning is on and it is the first cell of its section,
     * e.g. positions 0 and 2 for sections of 2 and 3 rows.
     */
    protected boolean isSectionHeader(int position) {

        boolean isSectionHeader = false;
        if (isSection) {
            int section = getSection(position);
            if (hasSectionHeaderView(section)) {
                if (numberOfCellsBeforeSection(section) == position) {
                    isSectionHeader = true;
                }
            }
        }
        return isSectionHeader;
    }

    public boolean isEmpty() {

        return getItemCount() == 0;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every filter call shares the same snapshot handling.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    /**
     * Click listeners are set once at creation but read the adapter's current itemClickListener
     * and getLayoutPosition at click time, so they stay correct after rebinding or a listener
     * change.
     */
    public class BaseRecycleViewHolder extends RecyclerView.ViewHolder {
        private TextView header;
        private TextView profileNameTextView, profileStatusTextView;
        private ImageView icon;
        Button joinButton;

        public BaseRecycleViewHolder(View view) {
            super(view);

            header = (TextView) view.findViewById(R.id.header);
            profileNameTextView = (TextView) view.findViewById(R.id.profile_name_text_view);
            profileStatusTextView = (TextView) view.findViewById(R.id.profile_status_text_view);
            icon = (ImageView) view.findViewById(R.id.profile_pic_img_view);
            joinButton = (Button)view.findViewById(R.id.joinButton);

            onProfileIconClickEvent(icon);
            onItemClickEvent(view);

        }

        private void onProfileIconClickEvent(final View view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null)
                        itemClickListener.onOtherViewClick(view, getLayoutPosition());
                }
            });

        }

        private void onItemClickEvent(final View view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(view, getLayoutPosition());
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long press is consumed only when a listener receives it; returning false
                    // otherwise lets the view handle it.
                    boolean retVal = false;
                    if (itemClickListener != null) {
                        itemClickListener.onItemLongPress(view, getLayoutPosition());
                        retVal = true;
                    }
                    return retVal;
                }
            });
        }

    }
    /**
     * Filters by name across all sections while keeping section order, starting each query from
     * the snapshot of the full data so successive queries do not narrow each other.
     */
    private class ArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            Map<String, ArrayList<UserInfo>> original;
            synchronized (lock) {
                // The first filter after addListItems copies the current map as the full set;
                // later filters reuse it even though userInfoMap then holds filtered results.
                if (mOriginalMap == null) {
                    mOriginalMap = new LinkedHashMap<>(userInfoMap);
                }
                original = mOriginalMap;
            }

            // An empty or null query restores the full data as a shallow copy, so the row lists
            // are shared with the snapshot.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    LinkedHashMap<String, ArrayList<UserInfo>> list =
                            new LinkedHashMap<>(original);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Matching is a case-insensitive substring test on the name, and users with an
                // empty name never match. A section is kept only if one of its users matches, e.g.
                // query "an" keeps "Dan" under D and drops a B section holding only "Bob".
                String prefixString = prefix.toString().toLowerCase();

                Map<String, ArrayList<UserInfo>> values = original;
                int count = values.size();

                LinkedHashMap<String, ArrayList<UserInfo>> newValues =
                        new LinkedHashMap<>(count);

                Iterator it = values.entrySet().iterator();
                Map.Entry<String, ArrayList<UserInfo>> entry;

                while (it.hasNext()) {
                    entry = (Map.Entry<String, ArrayList<UserInfo>>) it.next();
                    ArrayList<UserInfo> contactList = values.get(entry.getKey());

                    for (UserInfo contact : contactList) {

                        if (TextUtils.isEmpty(contact.getName())) {
                            continue;
                        }

                        String contactName = contact.getName().toLowerCase();

                        if (contactName.contains(prefixString)) {
                            if (newValues.containsKey(entry.getKey())) {
                                newValues.get(entry.getKey()).add(contact);
                            } else {
                                ArrayList<UserInfo> newContactList = new ArrayList<>();
                                newContactList.add(contact);
                                newValues.put(entry.getKey(), newContactList);
                            }
                            continue;
                        }
                    }

                }

                // The count is the number of sections with matches, not the number of users.
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. setFilterListener must be called before filtering, since the
            // listener is invoked here unconditionally; both branches redraw the whole list.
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
     * Puts the authenticated user as the only member in the request's member list and asks
     * GroupManager to add that member to the group. Success is posted to the main thread to show a
     * message, redraw and tell the broadcast listener if one is set; failure shows an error
     * message from the callback directly.
     */
    private void joinBroadcastGroup(final Group group) {
        AuthenticatedUser authUser = AuthenticatedUser.currentUser();
        Member member = Member.createMemberObject(authUser.getUserId(), group.groupId);
        member.name = authUser.getName();
        group.groupMembers = new ArrayList<Member>();
        group.groupMembers.add(member);
        GroupManager.getInstance().addGroupMember(group, new GroupManager.IGroupOprCallback() {
            @Override
            public void onRequestResponseSuccess(GroupManager.GroupOperations grpOprEvent) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showMessage(context, R.string.you_join_public_group_successfully);
                        notifyDataSetChanged();
                        if(listener != null){
                            listener.onJoined(group);
                        }
                    }
                });
            }

            @Override
            public void onRequestFailed(GroupManager.GroupOperations grpOprEvent) {
                Utility.showMessage(context, R.string.error_msg_failed_to_join_public_group);
            }
        });
    }
}
