/*
 * Shows a list of GroupInfoFragment.MemberContextInfo entries as plain one-line rows, each showing
 * the entry's text field.
 */
package com.synomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synomex.fragment.GroupInfoFragment;

import java.util.ArrayList;

/**
 * One text row for each action offered on a group member.
 */
public class MemberContextInfoAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Held by reference rather than copied, so later changes the caller makes to this list show up
     * on the next refresh.
     */
    private final ArrayList<GroupInfoFragment.MemberContextInfo> items;

    public MemberContextInfoAdapter(Context context, ArrayList<GroupInfoFragment.MemberContextInfo> items) {
        this.mContext = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are never called for it.
        return items == null ? 0 : items.size();
    }

    @Override
    public GroupInfoFragment.MemberContextInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform's single-line layout; its text view has the id android.R.id.text1.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).text);
        return convertView;
    }
}
