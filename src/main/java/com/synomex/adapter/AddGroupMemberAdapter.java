/*
 * Shows people grouped under section headers as rows with a checkbox, and tracks which of them are
 * checked in a SparseBooleanArray keyed by each user's row id. The array comes from the
 * constructor and is written in place, so its owner sees every change. addListItems hands the
 * sectioned map to the superclass and then flattens a TreeMap copy of it into mAllUserList, which
 * backs the count, select-all and checked-list queries. Each checkbox change, whether from a tap
 * on the box or on its row, goes through onCheckedChanged, which stores the state and reports the
 * new checked total to the registered listener.
 */
package com.synomex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.model.TextGetter;
import com.synomex.model.UserInfo;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class AddGroupMemberAdapter extends SelectPeopleAdapter implements Filterable, TextGetter, SectionAdapter.SectionIndexer, CompoundButton.OnCheckedChangeListener {

    private OnSelectPeopleListener mOnSelectPeopleListener;
    /**
     * Row id to checked state; ids missing from the array read as false.
     */
    private SparseBooleanArray mSparseBooleanArray;
    /**
     * Sorted copy of the first map seen, made once in getAllUserListFromMap.
     */
    private Map<String, ArrayList<UserInfo>> mOriginalMap;
    private ArrayList<UserInfo> mAllUserList;

    public AddGroupMemberAdapter.OnSelectPeopleListener getOnSelectPeopleListener() {
        return mOnSelectPeopleListener;
    }

    public void setOnSelectPeopleListener(AddGroupMemberAdapter.OnSelectPeopleListener onSelectPeopleListener) {
        mOnSelectPeopleListener = onSelectPeopleListener;
    }

    public AddGroupMemberAdapter(Context context, SparseBooleanArray sparseBooleanArray) {
        super(context);
        mSparseBooleanArray = sparseBooleanArray;
    }

    @Override
    public void addListItems(Map<String, ArrayList<UserInfo>> userMap) {
        super.addListItems(userMap);
        // Flattened only after the superclass has taken the map, since getAllUserListFromMap
        // copies userInfoMap on its first run.
        mAllUserList = getAllUserListFromMap();
    }

    @Override
    public View getRowView(int section, int position, View convertView, final ViewGroup parent) {
        final ContactViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.multi_choice_participation_list_item, parent, false);
            viewHolder = new ContactViewHolder(getContext(), convertView);
        } else { // recycle existing view
            viewHolder = (ContactViewHolder) convertView.getTag();
        }
        // Set on every bind so a holder, new or recycled, always reports changes to this adapter.
        viewHolder.checkBox.setOnCheckedChangeListener(this);

        UserInfo userInfo = (UserInfo) getItem(position);
        viewHolder.userText.setText(Utility.getValidString(userInfo.name));
        viewHolder.userStatus.setText(userInfo.isLastSeenPrivacyActive() ? userInfo.getLastSeenTime(getContext()) : Utility.getResString(R.string.label_away));
        // The tag must hold this user's row id before setChecked runs: setChecked can fire
        // onCheckedChanged, which stores the state under the tag, so a recycled box still tagged
        // with the old id would write into the previous user's entry.
        viewHolder.checkBox.setTag(userInfo.getRowId());
        viewHolder.checkBox.setChecked(mSparseBooleanArray.get(userInfo.getRowId()));
        asyncImageLoader.displayImage(userInfo.getProfileThumbURL(), userInfo.name, viewHolder.icon);
        return convertView;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.favourite_section_layout, parent, false);
        }
        TextView sectionText = (TextView) v.findViewById(R.id.section_text);
        sectionText.setAllCaps(false);
        String sectionTilte = (String) getSections().get(section);
        // An empty section key is shown as the others label; any other key goes through
        // getFirstCharacterAsCapital.
        if (Utility.isEmpty(sectionTilte)) {
            sectionTilte = getContext().getResources().getString(R.string.label_others);
        } else {
            sectionTilte = getFirstCharacterAsCapital(sectionTilte);
        }
        sectionText.setText(sectionTilte);

        return v;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the row id set in getRowView; this also runs when binding changes a box's
        // state, so the count can be reported while the list scrolls.
        mSparseBooleanArray.put((Integer) buttonView.getTag(), isChecked);
        showSelectedItemCount();
    }

    private void showSelectedItemCount() {
        if (mOnSelectPeopleListener != null)
            mOnSelectPeopleListener.onSelectPeople(getCheckedItemCount());
    }

    /**
     * Counts only users in mAllUserList, so checked ids outside it are ignored; with three users
     * of whom two are checked it returns 2, and 0 before any items are added.
     */
    public int getCheckedItemCount() {
        int count = 0;
        if (mAllUserList != null) {
            for (UserInfo userInfo : mAllUserList) {
                if (mSparseBooleanArray.get(userInfo.getRowId())) {
                    ++count;
                }
            }
        }
        return count;
    }

    // get total no of user
    public int getItemCount() {
        return mAllUserList == null ? 0 : mAllUserList.size();
    }

    /**
     * Writes one state for every known user, then redraws so visible boxes pick it up; does
     * nothing before items are added.
     */
    public void updateSelectAll(boolean isCheckedSelectAll) {
        if (mAllUserList != null) {
            for (UserInfo userInfo : mAllUserList) {
                mSparseBooleanArray.put(userInfo.getRowId(), isCheckedSelectAll);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * mOriginalMap is filled only on the first call, so later calls flatten that same first
     * snapshot; TreeMap orders sections by key, so users come out section by section in key order.
     */
    private ArrayList<UserInfo> getAllUserListFromMap() {
        ArrayList<UserInfo> userInfoList = new ArrayList<UserInfo>();
        if (mOriginalMap == null) {
            mOriginalMap = new TreeMap<>();
            mOriginalMap.putAll(userInfoMap);
        }
        for (ArrayList<UserInfo> userInfos : mOriginalMap.values()) {
            userInfoList.addAll(userInfos);
        }
        return userInfoList;
    }

    /**
     * Same walk as getCheckedItemCount, keeping the checked users in mAllUserList order.
     */
    public ArrayList<UserInfo> getCheckedItemList() {
        ArrayList<UserInfo> checkedItems = new ArrayList<>();
        if (mAllUserList != null) {
            for (UserInfo userInfo : mAllUserList) {
                if (mSparseBooleanArray.get(userInfo.getRowId())) {
                    checkedItems.add(userInfo);
                }
            }
        }
        return checkedItems;
    }

    public static class ContactViewHolder {
        ImageView icon;
        TextView userText;
        TextView userStatus;
        CheckBox checkBox;

        /**
         * Looks up the row's views once and stores the holder as the row's tag for reuse in
         * getRowView.
         */
        public ContactViewHolder(Context context, View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.profile_pic_img_view);
            userText = (TextView) convertView.findViewById(R.id.profile_name_text_view);
            userStatus = (TextView) convertView.findViewById(R.id.profile_status_text_view);
            checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            userText.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
            userStatus.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
            // The status ends up at half opacity with the default typeface, since the later
            // setTypeface replaces the one set above.
            userStatus.setAlpha(0.5f);
            userStatus.setTypeface(Typeface.DEFAULT);
            // A tap anywhere on the row toggles the box, which goes through the same
            // onCheckedChanged path as tapping the box itself.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle
                    checkBox.toggle();
                }
            });
            convertView.setTag(this);
        }
    }

    /**
     * Receives the number of checked users after each checkbox change.
     */
    public interface OnSelectPeopleListener {
        void onSelectPeople(int numberSelected);
    }
}
