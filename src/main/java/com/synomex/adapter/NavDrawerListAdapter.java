/*
 * Drives the navigation drawer rows from its own copy of the NavigationDrawerItem list. The
 * constructor and toggleList both copy the given items, so changes to a caller's list appear only
 * through toggleList, which also refreshes the view.
 */
package com.synomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synomex.model.NavigationDrawerItem;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer: the item's icon followed by its title.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Never null; the constructor and toggleList only fill or clear it.
     */
    private final ArrayList<NavigationDrawerItem> navDrawerItems = new ArrayList<>();

    public NavDrawerListAdapter(Context context, ArrayList<NavigationDrawerItem> navDrawerItems) {
        this.context = context;
        // A null list gives an empty drawer.
        if (navDrawerItems != null) {
            this.navDrawerItems.addAll(navDrawerItems);
        }
    }

    /**
     * Replaces the rows with the given items; null leaves the drawer empty.
     */
    public void toggleList(ArrayList<NavigationDrawerItem> items) {
        navDrawerItems.clear();
        if (items != null) {
            navDrawerItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public NavigationDrawerItem getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with the parent's context, while context is used only for the display
            // density below.
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        NavigationDrawerItem item = getItem(position);
        TextView title = (TextView) convertView.findViewById(android.R.id.text1);
        title.setText(item.title);
        // An icon value of zero or less shows no drawable, since 0 means none for this call.
        title.setCompoundDrawablesWithIntrinsicBounds(item.icon > 0 ? item.icon : 0, 0, 0, 0);
        // 16 dp between icon and title in pixels; at density 2.0 that is 32 px.
        title.setCompoundDrawablePadding((int) (16 * context.getResources().getDisplayMetrics().density));
        return convertView;
    }
}
