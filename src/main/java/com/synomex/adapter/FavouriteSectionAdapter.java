/*
 * Shows a flat list that mixes section headers and favourite rows, each row backed by a user or a
 * group. The items list is shared with the ArrayAdapter superclass and refilled in place by
 * addAllItem. getView picks a header or a row layout from isSection and fills the row from the
 * wrapped object.
 */
package com.synomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.delegate.IFavouriteItem;
import com.synomex.model.FavouriteItem;
import com.synomex.model.Group;
import com.synomex.model.SectionItem;
import com.synomex.model.UserInfo;
import com.synomex.utils.Utility;

import java.util.ArrayList;

public class FavouriteSectionAdapter extends ArrayAdapter<IFavouriteItem> {

    private ArrayList<IFavouriteItem> items;
    private LayoutInflater vi;
    public Context context;
    private TextDrawable.IBuilder mDrawableBuilder;
    private AsyncImageLoader asyncImageLoader;

    public FavouriteSectionAdapter(Context context, ArrayList<IFavouriteItem> items) {
        super(context, 0, items);
        this.context = context;
        // The same list is given to super, so clearing and refilling it here changes what the
        // ArrayAdapter holds too.
        this.items = items;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        asyncImageLoader = new AsyncImageLoader(context);
        mDrawableBuilder = TextDrawable.builder().round();
    }

    public void addAllItem(ArrayList<IFavouriteItem> itemList) {
        // Refills the shared list in place; itemList must be a different list, since passing this
        // one would clear it before copying and leave it empty.
        items.clear();
        items.addAll(itemList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public IFavouriteItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across a refill.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        IFavouriteItem iFavouriteItem = items.get(position);
        // A null item returns convertView unchanged, which may itself be null.
        if (iFavouriteItem != null) {
            if (iFavouriteItem.isSection()) {
                SectionItem sectionItem = (SectionItem) iFavouriteItem;
                // A fresh layout is inflated on every call, so a recycled view of the other kind
                // never ends up with the wrong layout.
                v = vi.inflate(R.layout.favourite_section_layout, parent, false);
                // Headers drop click and long-click handling so they do not act as rows.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                TextView sectionView = (TextView) v.findViewById(R.id.section_text);
                sectionView.setText(sectionItem.getTitle());
            } else {
                FavouriteItem favouriteItem = (FavouriteItem) iFavouriteItem;
                v = vi.inflate(R.layout.favourite_item_layout, parent, false);

                TextView profileNameTextView = (TextView) v.findViewById(R.id.profile_name_text_view);
                TextView profileStatusTextView = (TextView) v.findViewById(R.id.profile_status_text_view);
                ImageView icon = (ImageView) v.findViewById(R.id.profile_pic_img_view);
                Object object = favouriteItem.getObject();
                // Only UserInfo and Group objects are filled in; any other object leaves the row's
                // texts and image as inflated.
                if (object instanceof UserInfo) {
                    UserInfo userInfo = (UserInfo) favouriteItem.getObject();
                    profileNameTextView.setText(Utility.getValidString(userInfo.name));
                    profileStatusTextView.setText(Utility.getValidString(userInfo.status));
                    asyncImageLoader.displayImage(userInfo.getProfileThumbURL(), userInfo.name, icon);
                } else if (object instanceof Group) {
                    Group group = (Group) favouriteItem.getObject();
                    profileNameTextView.setText(Utility.getValidString(group.name));
                    // A public group shows the public label; otherwise the status line lists the
                    // members' names.
                    profileStatusTextView.setText(group.isPublic ? getContext().getResources().getString(R.string.public_group) : group.getGroupMemberNameList());
                    asyncImageLoader.displayImage(group.groupProfileThumbURL, group.name, icon);
                }
            }
        }
        return v;
    }
}
