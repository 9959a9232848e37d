/*
 * A RecyclerView version of the group member list that holds the cursor itself and moves it to
 * each position when binding. Rows show the display name, the member's status text, the "~"
 * prefixed user name and an admin badge when adminUserId is set. The current user's row, found by
 * the id stored in preferences, shows "you", the signed-in user's status and thumbnail. swapCursor
 * replaces the cursor, refreshes the list and hands the old one back.
 */
package com.synomex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.UserInfo;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

public class GroupMemberRVAdapter extends RecyclerView.Adapter<GroupMemberRVAdapter.GroupMemberViewHolder> {
    Context mContext;
    AsyncImageLoader asyncImageLoader;
    /**
     * May be null; getItemCount then reports 0, so no rows are bound.
     */
    Cursor mCursor;
    private SynomexPref pref;

    public GroupMemberRVAdapter(Context context, Cursor c) {
        this.mContext = context;
        this.mCursor = c;
        pref = new SynomexPref(mContext);
        asyncImageLoader = new AsyncImageLoader(context);
    }

    @Override
    public GroupMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.participant_list_row_item, parent, false);
        GroupMemberViewHolder viewHolder = new GroupMemberViewHolder(view);
        return viewHolder;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public Object getItem(int position) {
        Cursor c = getCursor();
        // Returns the shared cursor moved to that row, or null when the cursor is null or the
        // position is past the end.
        if (c != null && position <= (c.getCount() - 1)) {
            c.moveToPosition(position);
        } else
            c = null;
        return c;
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public void onBindViewHolder(GroupMemberViewHolder holder, int position) {
        // Moves the one shared cursor, so anything else reading it sees this row afterward.
        mCursor.moveToPosition(position);
        final String userId = mCursor.getString(mCursor.getColumnIndex("memberId"));
        final String email = mCursor.getString(mCursor.getColumnIndex("userName"));
        final String adminUserId = mCursor.getString(mCursor.getColumnIndex("adminUserId"));
        UserInfo user = UserInfo.getUserInfoFromCursor(mCursor);
        String userName = user.getDisplayName(-1);
        // With no display name the status line is hidden and the "~" line takes its place.
        holder.userStatus.setVisibility(TextUtils.isEmpty(userName) ? View.GONE : View.VISIBLE);
        holder.userProfileName.setVisibility(TextUtils.isEmpty(userName) ? View.VISIBLE : View.GONE);
        holder.userText.setText(userName);
        holder.userText.setTypeface(TypefaceUtils.getRobotoMediumTypeface(mContext));
        holder.userProfileName.setTypeface(TypefaceUtils.getRobotoRegularTypeface(mContext));
        holder.userStatus.setAlpha(0.5f);
        holder.userStatus.setTypeface(Typeface.DEFAULT);
        // A missing or empty status shows as blank text.
        holder.userStatus.setText(!TextUtils.isEmpty(user.getStatus()) ? user.getStatus() : "");
        holder.userProfileName.setText(TextUtils.isEmpty(email) ? "" : String.format("~%s", email));
        holder.groupAdmin.setVisibility(TextUtils.isEmpty(adminUserId) ? View.GONE : View.VISIBLE);
        String profileThumbURL = user.getProfileThumbURL();
        // Applied last so it overrides the name, status, visibility and thumbnail set above for
        // the current user's row.
        if (null != userId && userId.equals(pref.getUserId())) {
            holder.userStatus.setText(AuthenticatedUser.currentUser().getStatus());
            holder.userText.setText(Utility.getResString(R.string.label_you));
            holder.userStatus.setVisibility(View.VISIBLE);
            holder.userProfileName.setVisibility(View.GONE);
            AuthenticatedUser currentUser = AuthenticatedUser.currentUser();
            profileThumbURL = currentUser.getProfileThumbURL();
        }
        asyncImageLoader.displayImage(profileThumbURL, userName, holder.icon);
    }

    /**
     * The same cursor returns null and changes nothing. The old cursor is returned unclosed, so
     * the caller closes it.
     */
    public Cursor swapCursor(final Cursor cursor) {
        // Passing the cursor already held returns null and does not refresh.
        if (mCursor == cursor) return null;
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Looks up each child view once when the row is created so binding only sets values.
     */
    class GroupMemberViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView userText;
        TextView userStatus;
        TextView groupAdmin;
        TextView userProfileName;

        public GroupMemberViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.profile_pic_img_view);
            userText = (TextView) itemView.findViewById(R.id.user_addr_book_name);
            userStatus = (TextView) itemView.findViewById(R.id.user_status);
            groupAdmin = (TextView) itemView.findViewById(R.id.group_admin);
            userProfileName = (TextView) itemView.findViewById(R.id.user_profile_name);
        }
    }
}
