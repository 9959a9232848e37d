/*
 * Shows groups as a sectioned, filterable Android list whose sections are the keys of a
 * LinkedHashMap from section name to groups, kept in the map's insertion order. addListItems
 * replaces the data and drops any filter snapshot. The inner filter copies the data into
 * mOriginalMap on its first pass, builds a reduced map on a worker thread, and swaps that map in
 * as groupInfoMap when the results publish. Row and section lookups all go through getSections, so
 * positions follow whichever map is currently shown. A row's join button adds the signed-in user
 * to the group through GroupManager and reports success on the main thread to the optional
 * listener.
 */
package com.synomex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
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
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.model.TextGetter;
import com.synomex.service.GroupManager;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelectGroupAdapter extends SectionAdapter implements Filterable, TextGetter, SectionAdapter.SectionIndexer
{
    /**
     * Guards groupInfoMap and mOriginalMap, because addListItems can run while performFiltering
     * reads them on the filter's worker thread.
     */
    private final Object lock = new Object();
    /**
     * When false, the join button stays hidden even for public groups the user could join.
     */
    private boolean canShownJoinButton = true;

    public void setCanShownJoinButton(boolean canShownJoinButton)
    {
        this.canShownJoinButton = canShownJoinButton;
    }

    public interface LIST_TYPE_DATA
    {
        int GROUP = 1, BROADCAST = 2;
    }

    /**
     * Maps each section key to its groups. publishResults replaces this map outright after a
     * filter, so a reference held elsewhere goes stale.
     */
    Map<String, ArrayList<Group>> groupInfoMap = new LinkedHashMap<>();
    private AsyncImageLoader asyncImageLoader;
    private Context mContext;
    // Unfiltered copy of the data, taken on the first filter pass
    Map<String, ArrayList<Group>> mOriginalMap;
    /**
     * Bound to the main looper so the join success handling, which refreshes the list and shows a
     * message, runs on the main thread.
     */
    private Handler handler;
    private ShowListDataAdapter.OnBroadcastListener listener;

    public ShowListDataAdapter.OnBroadcastListener getListener()
    {
        return listener;
    }

    public void setListener(ShowListDataAdapter.OnBroadcastListener listener)
    {
        this.listener = listener;
    }

    public SelectGroupAdapter(Context context)
    {

        this.mContext = context;
        asyncImageLoader = new AsyncImageLoader(context);
        this.handler = new Handler(Looper.getMainLooper());
    }


    /**
     * Called after every completed filter pass with the number of sections that matched.
     * publishResults calls it without a null check, so it must be set before filtering runs.
     */
    private Filter.FilterListener filterListener;

    public void setFilterListener(Filter.FilterListener filterListener)
    {
        this.filterListener = filterListener;
    }


    @Override
    public int numberOfSections()
    {

        return getSections().size();
    }


    @Override
    public int numberOfRows(int section)
    {

        // The section index picks a key from the fresh key list, in map order. For example, with
        // keys ["a","b"], section 1 reads the list stored under "b".
        String key = getSections().get(section);
        ArrayList<Group> group = groupInfoMap.get(key);
        return group.size();
    }


    @Override
    public View getRowView(int section, int position, View convertView,
                           ViewGroup parent)
    {

        GroupViewHolder viewHolder;
        // A view holder is built only for a newly inflated view, and recycled views reuse theirs.
        // Every visibility, text and listener below must therefore be reset on each bind.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.group_list_row_layout, parent, false);
            viewHolder = new GroupViewHolder(convertView);
            viewHolder.textView1.setTypeface(TypefaceUtils.getRobotoMediumTypeface(mContext));
            viewHolder.textView2.setTypeface(TypefaceUtils.getRobotoMediumTypeface(mContext));


            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }

        final Group group = (Group) getItem(position);
        viewHolder.textView1.setVisibility(View.VISIBLE);
        viewHolder.textView1.setText(group.name);


        // Public groups show no subtitle and offer the button only to a user who is neither admin
        // nor already joined. Private groups show their member names instead and never show the
        // button.
        if (group.isPublic)
        {
            viewHolder.textView2.setVisibility(View.GONE);
            if (canShownJoinButton)
            {
                viewHolder.joinButton.setVisibility(group.isGroupAdmin() || group.hasJoined() ? View.GONE : View.VISIBLE);
            } else
            {
                viewHolder.joinButton.setVisibility(View.GONE);
            }
        }
        else
        {
            viewHolder.textView2.setText(group.getGroupMemberNameList());
            viewHolder.joinButton.setVisibility(View.GONE);
            viewHolder.textView2.setVisibility(View.VISIBLE);
        }

        // The listener is set on every bind so that a recycled button joins the group shown now,
        // not one bound earlier.
        viewHolder.joinButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                joinBroadcastGroup(group);
            }
        });

        // The subtitle style is reapplied on each bind because the view may be recycled, and it
        // ends up the same for every row.
        viewHolder.textView2.setAlpha((float) 0.5);
        viewHolder.textView2.setTypeface(Typeface.DEFAULT);

        asyncImageLoader.displayImage(group.groupProfileThumbURL, group.name, viewHolder.imageView);

        return convertView;
    }


    @Override
    public Object getRowItem(int section, int row)
    {

        // Uses the same key lookup as numberOfRows: the section picks the key in map order, and
        // row indexes that key's list.
        return groupInfoMap.get(getSections().get(section)).get(row);
    }

    @Override
    public boolean hasSectionHeaderView(int section)
    {

        // A null key gets no header. An empty key still gets one, titled by the label_others
        // string in getSectionHeaderView.
        return getSections().get(section) != null;
    }

    @Override
    public ArrayList<String> getSections()
    {

        // Builds a new key list on every call, so it reflects the map at call time, including a
        // map swapped in by a filter.
        return new ArrayList<>(groupInfoMap.keySet());
    }

    @Override
    public int getRowInSection(int position)
    {

        return super.getRowInSection(position);
    }

    @Override
    public View getSectionHeaderView(int section, View convertView,
                                     ViewGroup parent)
    {

        View view = convertView;
        if (view == null)
        {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.favourite_section_layout, parent, false);
        }
        TextView sectionText = (TextView) view.findViewById(R.id.section_text);

        sectionText.setAllCaps(false);


        String sectionTitle = getSections().get(section);


        // Empty keys get the label_others string. Any other key is shown with its first letter
        // upper-cased, so "friends" becomes "Friends".
        if (Utility.isEmpty(sectionTitle))
        {
            sectionTitle = mContext.getResources().getString(
                    R.string.label_others);

        }
        else
        {
            sectionTitle = getFirstCharacterAsCapital(sectionTitle);
        }
        sectionText.setText(sectionTitle);
        return view;
    }

    /**
     * Needs a non-empty string, since charAt(0) fails on "". getSectionHeaderView calls it only
     * after the empty check.
     */
    private String getFirstCharacterAsCapital(String text)
    {

        StringBuilder sb = new StringBuilder(text);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return sb.toString();
    }

    public void addListItems(Map<String, ArrayList<Group>> groupMap)
    {

        synchronized (lock)
        {
            // Clears and refills under the lock, then drops the snapshot so the next filter pass
            // copies this new data rather than the previous set.
            groupInfoMap.clear();
            groupInfoMap.putAll(groupMap);
            mOriginalMap = null;
        }
        notifyDataSetChanged();
    }

    private Filter mFilter;


    @Override
    public Filter getFilter()
    {

        // Creates one filter lazily and reuses it for every query.
        if (mFilter == null)
        {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }


    @Override
    public String getTextFromAdapter(int pos)
    {

        // Resolves the flat position to a section index through getSection and returns that
        // section's key.
        return getSections().get(getSection(pos));
    }

    @Override
    public int getPositionForSection(int sectionPosition)
    {

        // sectionPosition indexes the characters of the inherited sections string, and that one
        // character must equal a key exactly, including case. With sections "ABC" and position 1,
        // the key sought is "B". A map with keys ["A","C"] gives indexOf -1, so the method returns
        // 0.
        String sel = String.valueOf(sections.charAt(sectionPosition));

        int section = getSections().indexOf(sel);
        int idx = 0;
        if (section != -1)
        {
            idx = numberOfCellsBeforeSection(section);
        }
        return idx;
    }

    @Override
    public Object[] getIndexSectionList()
    {

        // Makes one index entry per character of sections, each stored as a one-character string.
        String[] sectionsArr = new String[sections.length()];

        for (int i = 0; i < sections.length(); i++)
        {
            sectionsArr[i] = "" + sections.charAt(i);
        }
        return sectionsArr;
    }

    /**
     * Caches the row's subviews so recycled rows skip the findViewById lookups.
     */
    public static class GroupViewHolder
    {
        public GroupViewHolder(View rootView)
        {

            imageView = (ImageView) rootView.findViewById(R.id.profileImage);
            textView1 = (TextView) rootView.findViewById(R.id.txtTitle);
            textView2 = (TextView) rootView.findViewById(R.id.txtSubTitle);
            joinButton = (Button) rootView.findViewById(R.id.joinButton);
        }

        ImageView imageView;
        TextView textView1, textView2;
        Button joinButton;

    }

    @SuppressLint("DefaultLocale")
    private class ArrayFilter extends Filter
    {
        /**
         * Runs on the filter's worker thread. The first pass after addListItems snapshots the
         * current map, and later passes reuse that snapshot, so both narrowing and widening a
         * query start from the full data. The snapshot is a shallow copy: its keys point to the
         * same lists as the shown map.
         */
        @Override
        protected FilterResults performFiltering(
                CharSequence prefix)
        {

            FilterResults results = new FilterResults();

            Map<String, ArrayList<Group>> original;
            synchronized (lock)
            {
                if (mOriginalMap == null)
                {
                    mOriginalMap = new LinkedHashMap<>(groupInfoMap);
                }
                original = mOriginalMap;
            }

            // A null or empty query restores a copy of the whole snapshot.
            if (prefix == null || prefix.length() == 0)
            {
                synchronized (lock)
                {
                    Map<String, ArrayList<Group>> list = new LinkedHashMap<>(
                            original);
                    results.values = list;
                    results.count = list.size();
                }
            }
            else
            {
                // Matches a case-insensitive substring anywhere in the name. For example, "ro"
                // keeps both "Rock Fans" and "Heroes". Sections with no match are dropped, and
                // matching groups keep their original order.
                String prefixString = prefix.toString().toLowerCase();

                final Map<String, ArrayList<Group>> values = original;
                final int count = values.size();
                Map<String, ArrayList<Group>> newValues = new LinkedHashMap<>(
                        count);

                for (Map.Entry<String, ArrayList<Group>> entry : values
                        .entrySet())
                {

                    ArrayList<Group> groupList = values
                            .get(entry.getKey());

                    for (Group group : groupList)
                    {

                        // Groups with a null or empty name never match.
                        if (!TextUtils.isEmpty(group.name))
                        {

                            if (group.name.toLowerCase().contains(prefixString))
                            {

                                // Builds new lists per section, so filtering never changes the
                                // snapshot's lists.
                                if (newValues.containsKey(entry.getKey()))
                                {
                                    newValues.get(entry.getKey()).add(group);

                                }
                                else
                                {

                                    ArrayList<Group> newGroupList = new ArrayList<>();

                                    newGroupList.add(group);

                                    newValues.put(entry.getKey(), newGroupList);

                                }
                            }

                        }

                    }
                }
                results.values = newValues;
                // count is the number of sections left, not groups: two matches in one section
                // give a count of 1.
                results.count = newValues.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results)
        {

            // Swaps in the result map. The cast holds because performFiltering always stores a
            // LinkedHashMap, and Filter delivers results on the main thread, where rows are bound.
            groupInfoMap = (LinkedHashMap<String, ArrayList<Group>>) results.values;
            filterListener.onFilterComplete(results.count);

            // Both branches refresh the list, and an empty result also invalidates the data set.
            if (results.count > 0)
            {
                notifyDataSetChanged();
            }
            else
            {
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }

        }
    }

    /**
     * Replaces the group's member list with a single member built from the signed-in user, then
     * asks GroupManager to add that member.
     */
    private void joinBroadcastGroup(final Group group)
    {

        AuthenticatedUser authUser = AuthenticatedUser.currentUser();

        final Member member = Member.createMemberObject(authUser.getUserId(),
                group.groupId);
        member.name = authUser.getName();
        group.groupMembers = new ArrayList<>();

        group.groupMembers.add(member);

        GroupManager.getInstance().addGroupMember(group, new GroupManager.IGroupOprCallback()
        {
            @Override
            public void onRequestResponseSuccess(GroupManager.GroupOperations groupOperations)
            {
                // Success is posted to the main looper before the message, the list refresh and
                // the listener call.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Utility.showMessage(mContext,
                                R.string.you_join_public_group_successfully);
                        notifyDataSetChanged();
                        notifyDataSetInvalidated();
                        if (listener != null)
                        {
                            listener.onJoined(group);
                        }
                    }
                });


            }

            @Override
            public void onRequestFailed(GroupManager.GroupOperations groupOperations)
            {
                // Shows the failure message directly, without going through the handler.
                Utility.showMessage(mContext,
                        R.string.error_msg_failed_to_join_public_group);
            }
        });

    }

}
