/*
 * Adapts a cursor of contact rows to list views: newView inflates a row and attaches a holder with
 * its image and two text views, while bindView leaves the row as inflated. getCount and getItem
 * both tolerate a missing cursor.
 */
package com.synomex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;

public class ContactGroupsAdapter extends CursorAdapter {

    private Context context;

    public ContactGroupsAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.context = context;
    }

    public int getCount() {

        Cursor cursor = getCursor();

        // Zero when no cursor is set.
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Returns the adapter's own cursor moved to the row, not a copy, so the caller must read it
     * before the next move; a position at or past the end, say 3 with 3 rows, gives null.
     */
    public Object getItem(int position) {
        Cursor cursor = getCursor();

        if (cursor == null || position > cursor.getCount() - 1) {
            cursor = null;
        } else {
            cursor.moveToPosition(position);
        }

        return cursor;
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    @Override
    public View newView(Context context, Cursor arg1, ViewGroup viewGroup) {
        View view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_contact_list_item, viewGroup, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        MailAddressListAdpater.ContactViewHolder viewHolder = new MailAddressListAdpater.ContactViewHolder();
        viewHolder.icon = (ImageView) view.findViewById(R.id.profile_pic_img_view);
        viewHolder.userText = (TextView) view.findViewById(R.id.profile_name_text_view);
        viewHolder.userStatus = (TextView) view.findViewById(R.id.profile_status_text_view);
        view.setTag(viewHolder);
    }

}
