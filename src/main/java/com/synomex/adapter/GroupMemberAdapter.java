/*
 * Binds group member rows from a database cursor, reading the memberId, userName and adminUserId
 * columns plus a UserInfo built from the same row. newView creates a
 * MailAddressListAdpater.ContactViewHolder once per view and stores it as the tag that bindView
 * reads back. A row shows the display name, a last-seen or away line, the "~" prefixed user name
 * and an admin badge when adminUserId is set. The row whose member id equals the stored user id is
 * shown as "you", online, with the signed-in user's thumbnail.
 */
package com.synomex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.UserInfo;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

public class GroupMemberAdapter extends CursorAdapter {
    AsyncImageLoader asyncImageLoader;
    /**
     * Supplies the current user's id, compared with each row's memberId.
     */
    private SynomexPref pref;

    public GroupMemberAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        pref = new SynomexPref(context);
        asyncImageLoader = new AsyncImageLoader(context);
    }

    @Override
    public int getCount() {
        Cursor c = getCursor();
        // A null cursor counts as an empty list.
        return c == null ? 0 : c.getCount();
    }

    @Override
    public Object getItem(int position) {
        Cursor c = getCursor();
        // Returns the adapter's cursor itself, moved to that row, so a later move changes what the
        // caller holds; a null cursor or a position past the end gives null.
        if (c != null && position <= (c.getCount() - 1)) {
            c.moveToPosition(position);
        } else
            c = null;
        return c;
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        final MailAddressListAdpater.ContactViewHolder holder = (MailAddressListAdpater.ContactViewHolder) view.getTag();
        final String userId = c.getString(c.getColumnIndex("memberId"));
        final String email = c.getString(c.getColumnIndex("userName"));
        final String adminUserId = c.getString(c.getColumnIndex("adminUserId"));
        UserInfo user = UserInfo.getUserInfoFromCursor(c);
        String userName = user.getDisplayName(-1);
        String userTimeStamp;
        // When the last-seen flag is active the last-seen time is shown; otherwise the away label
        // replaces it.
        if (user.isLastSeenPrivacyActive()) {
            userTimeStamp = user.getLastSeenTime(context);
        } else {
            userTimeStamp = Utility.getResString(R.string.label_away);
        }
        // With no display name the status line is hidden and the "~" line is shown in its place.
        holder.userStatus.setVisibility(TextUtils.isEmpty(userName) ? View.GONE : View.VISIBLE);
        holder.userProfileName.setVisibility(TextUtils.isEmpty(userName) ? View.VISIBLE : View.GONE);
        holder.userText.setText(userName);
        holder.userText.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
        holder.userProfileName.setTypeface(TypefaceUtils.getRobotoRegularTypeface(context));
        holder.userStatus.setAlpha(0.5f);
        holder.userStatus.setTypeface(Typeface.DEFAULT);
        holder.userStatus.setText(userTimeStamp);
        holder.userProfileName.setText(TextUtils.isEmpty(email) ? "" : String.format("~%s", email));
        holder.groupAdmin.setVisibility(TextUtils.isEmpty(adminUserId) ? View.GONE : View.VISIBLE);
        String profileThumbURL = user.getProfileThumbURL();
        // Applied after the general binding so it overrides the name, status, visibility and
        // thumbnail for the current user's row.
        if (null != userId && userId.equals(pref.getUserId())) {
            holder.userStatus.setText(context.getResources().getString(R.string.online));
            holder.userText.setText(Utility.getResString(R.string.label_you));
            holder.userStatus.setVisibility(View.VISIBLE);
            holder.userProfileName.setVisibility(View.GONE);
            AuthenticatedUser currentUser = AuthenticatedUser.currentUser();
            profileThumbURL = currentUser.getProfileThumbURL();
        }

        // The display name goes along with the URL to the image loader.
        asyncImageLoader.displayImage(profileThumbURL, userName, holder.icon);
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.participant_list_row_item, parent, false);
        // Tags the new view with its holder before it is returned for bindView.
        initView(view);
        return view;
    }

    private void initView(View view) {
        MailAddressListAdpater.ContactViewHolder holder = new MailAddressListAdpater.ContactViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.profile_pic_img_view);
        holder.userText = (TextView) view.findViewById(R.id.user_addr_book_name);
        holder.userStatus = (TextView) view.findViewById(R.id.user_status);
        holder.groupAdmin = (TextView) view.findViewById(R.id.group_admin);
        holder.userProfileName = (TextView) view.findViewById(R.id.user_profile_name);
        view.setTag(holder);
    }
}
