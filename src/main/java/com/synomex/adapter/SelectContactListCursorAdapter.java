/*
 * Shows user rows from a content provider cursor and builds the filtered user query in runQuery.
 * runQuery chooses the URI, selection and arguments from three cases: a guest current user, a
 * non-guest user, and a non-guest user with groupId set, which returns only users not yet in that
 * group. Typed text adds a name LIKE match in each case. newView inflates a row and attaches a
 * ContactViewHolder, and bindView fetches that holder from the tag and fills it from the cursor's
 * current row. getItem moves the shared cursor and returns it, so its columns must be read before
 * the cursor moves again.
 */
package com.synomex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.dto.RolePermissions;
import com.synomex.utils.TypefaceUtils;

public class SelectContactListCursorAdapter extends CursorAdapter implements FilterQueryProvider {
    private AsyncImageLoader asyncImageLoader;
    private boolean showValidUser;
    /**
     * When non-empty and the current user is not a guest, runQuery returns only users who are not
     * members of this group.
     */
    private String groupId;

    public SelectContactListCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        asyncImageLoader = new AsyncImageLoader(context);
    }

    public SelectContactListCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        asyncImageLoader = new AsyncImageLoader(context);
    }

    public void showValidUser(boolean isShow) {
        showValidUser = isShow;
    }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        // A missing cursor counts as zero rows.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        Cursor cursor = getCursor();
        // Positions past the last row return null instead of a cursor.
        if (cursor == null || position > cursor.getCount() - 1) {
            return null;
        }
        // Returns the adapter's one cursor moved to this row, not a copy; the next getItem call
        // moves it again.
        cursor.moveToPosition(position);
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.select_contact_list_item, parent, false);
        // The holder stores itself as the view's tag, which bindView relies on.
        ContactViewHolder holder = new ContactViewHolder(view);
        holder.userText.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
        // bindView sets the status typeface back to the default on each bind, so this medium
        // typeface on the status is replaced once the row is bound.
        holder.userStatus.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
        return view;
    }


    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        ContactViewHolder holder = (ContactViewHolder) view.getTag();

        cursor.getString(cursor.getColumnIndex("userId"));
        String phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
        String userAdressBookName = cursor.getString(cursor.getColumnIndex("adressBookContactName"));
        String userName = cursor.getString(cursor.getColumnIndex("name"));
        String contactName = cursor.getString(cursor.getColumnIndex("contactName"));
        cursor.getInt(cursor.getColumnIndex("AddressbookRecordId"));
        String userStatus = cursor.getString(cursor.getColumnIndex("status"));
        // parseBoolean gives true only for the text "true" in any letter case. Null or any other
        // value hides the online marker.
        boolean bOnlineUser = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isOnline")));

        // The name passed to the image loader falls back in order: address book name, contact
        // name, name, phone number. E.g. with empty address book and contact names and the name
        // "Sam", it becomes "Sam".
        if (TextUtils.isEmpty(userAdressBookName))
            userAdressBookName = contactName;

        if (TextUtils.isEmpty(userAdressBookName))
            userAdressBookName = userName;

        if (TextUtils.isEmpty(userAdressBookName))
            userAdressBookName = phoneNumber;

        String thumbURL = cursor.getString(cursor.getColumnIndex("profileThumbURL"));

        // The text shown is the raw name column, not the fallback name above.
        holder.userText.setText(userName);

        holder.userStatus.setText(userStatus);

        // The status is drawn at half opacity.
        holder.userStatus.setAlpha(0.5f);
        holder.userStatus.setTypeface(Typeface.DEFAULT);

        holder.connectionStatus.setVisibility(bOnlineUser ? View.VISIBLE : View.GONE);
        asyncImageLoader.displayImage(thumbURL, userAdressBookName, holder.icon);
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {

        Uri uri;
        String selection;
        String[] selectionArgs;

        uri = Tables.UserTableModel.CONTENT_URI;
        // Base clause used only in the group case. Its two placeholders take the org id and the
        // current user's id.
        String whereClause = "deletedDate = 0 AND orgID =? AND userId !=?";

        if (AuthenticatedUser.currentUser().isGuestUser()) {

            selection = Tables.UserTableModel.getUserQuerySelectionForGuest();

            // Text appends a LIKE match wrapped in %, so "an" matches any name containing it. Its
            // argument goes last to line up with the appended placeholder.
            if (!TextUtils.isEmpty(constraint)) {
                String nameFilter = " AND name like ?";
                selection += nameFilter;

                selectionArgs = new String[]{
                        AuthenticatedUser.currentUser().getOrgID(),
                        AuthenticatedUser.currentUser().getUserId(),
                        Boolean.toString(false),
                        AuthenticatedUser.currentUser().getUserId(),
                        "%" + constraint + "%"};
            } else {
                selectionArgs = new String[]{
                        AuthenticatedUser.currentUser().getOrgID(),
                        AuthenticatedUser.currentUser().getUserId(),
                        Boolean.toString(false),
                        AuthenticatedUser.currentUser().getUserId()};
            }

        } else {

            selection = Tables.UserTableModel.getUserQuerySelection();

            if (!TextUtils.isEmpty(constraint)) {
                String nameFilter = " AND name like ?";
                selection += nameFilter;

                selectionArgs = new String[]{
                        AuthenticatedUser.currentUser().getOrgID(),
                        AuthenticatedUser.currentUser().getUserId(),
                        String.valueOf(RolePermissions.ROLE_ID_GUEST),
                        Boolean.toString(false),
                        AuthenticatedUser.currentUser().getUserId(),
                        "%" + constraint + "%"};
            } else {
                selectionArgs = new String[]{
                        AuthenticatedUser.currentUser().getOrgID(),
                        AuthenticatedUser.currentUser().getUserId(),
                        String.valueOf(RolePermissions.ROLE_ID_GUEST),
                        Boolean.toString(false),
                        AuthenticatedUser.currentUser().getUserId()};
            }
            // The group case replaces the selection, arguments and URI built just above. It is
            // reached only on the non-guest path, so guests ignore groupId.
            if (!TextUtils.isEmpty(groupId)) {

                uri = Tables.GroupMemberTableModel.CONTENT_URI_GET_UNGROUP_MEMBERS;
                String noOFExsitingMember = "userId NOT IN (SELECT memberId FROM GroupMember WHERE groupRefId =?)";

                String roleCondition = " AND roleId != 100 AND " + Tables.UserTableModel.NO_JARVIS_OR_SUPPORT_USER_CLAUSE;
                if (!TextUtils.isEmpty(constraint)) {

                    String nameFilter = " AND name like ?";
                    // Placeholder order is org id, user id, name pattern, then the group id for
                    // the subquery, and the argument array follows it. Example: the constraint
                    // "jo" gives the arguments orgID, userId, "%jo%", groupId.
                    selection = whereClause + roleCondition + nameFilter + " AND " + noOFExsitingMember;

                    selectionArgs = new String[]{
                            AuthenticatedUser.currentUser().getOrgID(),
                            AuthenticatedUser.currentUser().getUserId(),
                            "%" + constraint + "%",
                            groupId
                    };

                } else {
                    // Without text there are three placeholders: org id, user id and group id.
                    selection = whereClause + roleCondition + " AND " + noOFExsitingMember;
                    selectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(),
                            AuthenticatedUser.currentUser().getUserId(),
                            groupId
                    };

                }
            }
        }


        // Sorts by lower-cased name, so "adam" comes before "Bob" regardless of letter case.
        return App.getInstance().getApplicationContext().getContentResolver().query(uri, null, selection, selectionArgs, "LOWER(name) ASC");

    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }


    /**
     * Holds a row's child views. newView creates one per inflated row, and it is reused on every
     * bind through the view tag.
     */
    public static class ContactViewHolder {
        public ImageView icon;
        public TextView userText;
        public TextView userStatus;
        public CheckBox checkBox;
        public TextView connectionStatus;
        public ImageView chatIcon;

        public ContactViewHolder(View convertView) {
            initView(convertView);
        }

        private void initView(View convertView) {

            icon = (ImageView) convertView.findViewById(R.id.profile_pic_img_view);
            userText = (TextView) convertView.findViewById(R.id.profile_name_text_view);
            userStatus = (TextView) convertView.findViewById(R.id.profile_status_text_view);
            chatIcon = (ImageView) convertView.findViewById(R.id.chatIcon);
            connectionStatus = (TextView) convertView.findViewById(R.id.connection_status);

            // bindView reads the holder back from this tag.
            convertView.setTag(this);
        }
    }

}
