/*
 * Shows users as a sectioned, filterable Android list whose sections are the keys of a
 * LinkedHashMap from section name to users, kept in insertion order. addListItems replaces the
 * data and drops any filter snapshot. The inner filter copies the data into mOriginalMap on its
 * first pass, builds a reduced map on a worker thread, and swaps it in as userInfoMap when the
 * results publish. Section and row lookups go through getSections, so they follow whichever map is
 * shown. A public entry's join button turns the row into a Group and adds the signed-in user to it
 * through GroupManager, reporting success on the main thread to the optional listener.
 */
package com.synomex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.synomex.model.UserInfo;
import com.synomex.service.GroupManager;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelectPeopleAdapter extends SectionAdapter implements Filterable, TextGetter, SectionAdapter.SectionIndexer
{
    /**
     * Guards userInfoMap and mOriginalMap, because addListItems can run while performFiltering
     * reads them on the filter's worker thread.
     */
    private final Object lock = new Object();

    /**
     * This field is public, but publishResults replaces it after each filter, so a reference taken
     * from outside can go stale.
     */
    public Map<String, ArrayList<UserInfo>> userInfoMap = new LinkedHashMap<>();
    private Context mContext;
    public AsyncImageLoader asyncImageLoader;
    // Unfiltered copy of the data, taken on the first filter pass
    private Map<String, ArrayList<UserInfo>> mOriginalMap;
    private ShowListDataAdapter.OnBroadcastListener listener;

    public ShowListDataAdapter.OnBroadcastListener getListener()
    {
        return listener;
    }

    public void setListener(ShowListDataAdapter.OnBroadcastListener listener)
    {
        this.listener = listener;
    }

    /**
     * Called after every completed filter pass with the number of matching sections.
     * publishResults calls it without a null check, so it must be set before filtering runs.
     */
    private Filter.FilterListener filterListener;
    /**
     * Bound to the main looper so the join success handling runs on the main thread.
     */
    private Handler handler;

    public SelectPeopleAdapter(Context context)
    {
        this.mContext = context;
        this.asyncImageLoader = new AsyncImageLoader(context);
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void setFilterListener(Filter.FilterListener filterListener)
    {
        this.filterListener = filterListener;
    }

    public Context getContext()
    {
        return mContext;
    }

    @Override
    public int numberOfSections()
    {
        return getSections().size();
    }

    @Override
    public int numberOfRows(int section)
    {
        // The section index picks a key in map order. With keys ["a","b"], section 1 counts the
        // users stored under "b".
        final String key = getSections().get(section);
        ArrayList<UserInfo> userInfos = userInfoMap.get(key);
        return userInfos.size();
    }

    @Override
    public View getRowView(int section, final int position, View convertView,
                           ViewGroup parent)
    {
        // Recycled views are reused, but with no view holder every subview is looked up again on
        // each bind.
        View view = convertView;
        LayoutInflater layoutInflater;
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null)
        {
            view = layoutInflater.inflate(R.layout.favourite_item_layout, parent, false);
        }
        TextView profileNameTextView = (TextView) view.findViewById(R.id.profile_name_text_view);
        final TextView profileStatusTextView = (TextView) view.findViewById(R.id.profile_status_text_view);
        ImageView icon = (ImageView) view.findViewById(R.id.profile_pic_img_view);
        Button joinButton = (Button) view.findViewById(R.id.joinButton);
        final UserInfo userInfo = (UserInfo) getItem(position);


        profileNameTextView.setText(Utility.getValidString(userInfo.name));
        if (userInfo.isPublic)
        {
            // The join button appears only for public entries where the user is neither admin nor
            // already joined, and is hidden for all others on every bind.
            joinButton.setVisibility(userInfo.isGroupAdmin || userInfo.hasJoined ? View.GONE : View.VISIBLE);
        }
        else
        {
            joinButton.setVisibility(View.GONE);
        }

        // The listener is reset on each bind so a recycled button acts on the entry shown now.
        joinButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Builds a Group from the row for the join request, using the entry's userId as
                // the groupId and copying its name, thumbnail and flags.
                final Group group = new Group();
                group.groupId = userInfo.userId;
                group.name = userInfo.name;
                group.groupProfileThumbURL = userInfo.profileThumbURL;
                group.isGroupAdmin = userInfo.isGroupAdmin;
                group.isPublic = userInfo.isPublic;
                joinBroadcastGroup(group);
            }
        });


        // Shows the last-seen time when isLastSeenPrivacyActive returns true, and otherwise the
        // label_away string.
        profileStatusTextView.setText(userInfo.isLastSeenPrivacyActive() ? userInfo.getLastSeenTime(mContext) : Utility.getResString(R.string.label_away));

        asyncImageLoader.displayImage(userInfo.getProfileThumbURL(), userInfo.name, icon);
        return view;
    }

    @Override
    public Object getRowItem(int section, int row)
    {
        // Uses the same lookup as numberOfRows: the section picks the key in map order, and row
        // indexes that key's list.
        return userInfoMap.get(getSections().get(section)).get(row);
    }

    @Override
    public boolean hasSectionHeaderView(int section)
    {
        // A null key gets no header. An empty key still gets one, titled by the label_others
        // string.
        return getSections().get(section) != null;
    }

    @Override
    public ArrayList<String> getSections()
    {
        // Builds a new key list on every call, so it reflects the map at call time, including one
        // swapped in by a filter.
        return new ArrayList<>(userInfoMap.keySet());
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

        // Empty keys show the label_others string, and other keys are shown with their first
        // letter upper-cased, so "family" becomes "Family".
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
    public static String getFirstCharacterAsCapital(String text)
    {
        StringBuilder sb = new StringBuilder(text);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return sb.toString();
    }

    public void addListItems(Map<String, ArrayList<UserInfo>> userInfoMap)
    {
        synchronized (lock)
        {
            // Clears and refills under the lock, then drops the snapshot so the next filter pass
            // copies this new data.
            this.userInfoMap.clear();
            this.userInfoMap.putAll(userInfoMap);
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
        // sectionPosition indexes the characters of the inherited sections string, and that
        // character must equal a key exactly, including case. With sections "ABC" and position 2,
        // the key sought is "C". If no key "C" exists, indexOf is -1 and the method returns 0.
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

    @SuppressLint("DefaultLocale")
    private class ArrayFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(
                CharSequence prefix)
        {
            FilterResults results = new FilterResults();
            final Map<String, ArrayList<UserInfo>> original;
            synchronized (lock)
            {
                // The first pass after addListItems snapshots the current map, and later passes
                // reuse it, so every query starts from the full data. The copy is shallow, so its
                // keys point to the same lists as the shown map.
                if (mOriginalMap == null)
                {
                    mOriginalMap = new LinkedHashMap<>(userInfoMap);
                }
                original = mOriginalMap;
            }
            // A null or empty query restores a copy of the whole snapshot.
            if (prefix == null || prefix.length() == 0)
            {
                synchronized (lock)
                {
                    Map<String, ArrayList<UserInfo>> list = new LinkedHashMap<>(
                            original);
                    results.values = list;
                    results.count = list.size();
                }
            }
            else
            {
                // Matches a case-insensitive substring of getName(). For example, "an" keeps
                // "Anna" and "Dan" but drops "Bob". Sections left without a match disappear.
                String prefixString = prefix.toString().toLowerCase();
                final Map<String, ArrayList<UserInfo>> values = original;
                final int count = values.size();
                Map<String, ArrayList<UserInfo>> newValues = new LinkedHashMap<>(
                        count);

                for (Map.Entry<String, ArrayList<UserInfo>> entry : values
                        .entrySet())
                {
                    ArrayList<UserInfo> contactList = values
                            .get(entry.getKey());
                    for (UserInfo contact : contactList)
                    {
                        // Users with a null or empty name never match.
                        if (!TextUtils.isEmpty(contact.getName()))
                        {
                            if (contact.getName().toLowerCase().contains(prefixString))
                            {
                                // Builds new lists per section, so the snapshot's lists are never
                                // changed.
                                if (newValues.containsKey(entry.getKey()))
                                {
                                    newValues.get(entry.getKey()).add(contact);
                                }
                                else
                                {
                                    ArrayList<UserInfo> newContactList = new ArrayList<>();
                                    newContactList.add(contact);
                                    newValues.put(entry.getKey(), newContactList);
                                }
                            }
                        }
                    }
                }
                results.values = newValues;
                // count is the number of sections left, not users: three matches spread over two
                // sections give a count of 2.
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
            // LinkedHashMap, and Filter delivers results on the main thread.
            userInfoMap = (LinkedHashMap<String, ArrayList<UserInfo>>) results.values;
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
