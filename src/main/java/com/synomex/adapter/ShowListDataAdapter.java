/*
 * Lists groups from the group table through a cursor, and each row is turned into a Group that
 * decides what the row shows: public groups get a join button unless the user already joined or
 * administers them, and other groups show their member names. Tapping join adds the current user
 * as a member through GroupManager. On success, a message, a list refresh and the onJoined
 * callback are posted to the main thread. Filtering goes through runQuery, whose SQL depends on
 * the type set with setType: either public groups of the user's organisation, or non-public groups
 * of that organisation the user belongs to, optionally narrowed by name.
 */
package com.synomex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.service.GroupManager;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

import java.util.ArrayList;

public class ShowListDataAdapter extends CursorAdapter implements FilterQueryProvider {

    private OnBroadcastListener listener;

    public OnBroadcastListener getListener() {
        return listener;
    }

    public void setListener(OnBroadcastListener listener) {
        this.listener = listener;
    }

    /**
     * interface for Broadcast group join actions.
     */
    public interface OnBroadcastListener {
        /**
         * when user successfully join broadcast group.
         *
         * @param group joined group data.
         */
        void onJoined(Group group);
    }

    private Context context;
    private AsyncImageLoader asyncImageLoader;
    /**
     * Chooses the query in runQuery; only LIST_TYPE_DATA.BROADCAST is checked, so GROUP and the
     * default 0 both give the member-group query.
     */
    private int type;
    private View.OnClickListener joinClickListener;

    public ShowListDataAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.context = context;
        this.asyncImageLoader = new AsyncImageLoader(this.context);
        // The handler is bound to the main looper, so the join success work can touch the UI
        // whatever thread GroupManager reports on.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        final Group group = Group.getGroup(cursor, 10);

        String groupName = group.name;
        viewHolder.textView1.setText(groupName);
        // Public groups hide the member-name line; the join button appears only when the user
        // neither administers nor has joined the group.
        if (group.isPublic) {
            viewHolder.textView2.setVisibility(View.GONE);
            viewHolder.joinButton.setVisibility(
                    ((group.isGroupAdmin() || group.hasJoined()) ? View.GONE : View.VISIBLE)
            );
        } else {
            viewHolder.textView2.setText(group.getGroupMemberNameList());
            viewHolder.joinButton.setVisibility(View.GONE);
            viewHolder.textView2.setVisibility(View.VISIBLE);

        }
        // Set on every bind so a click joins the group bound to this row; it replaces the listener
        // the ViewHolder constructor installed.
        viewHolder.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinBroadcastGroup(group);
            }
        });
        // Applied on every bind, so the second line ends up with the default typeface at half
        // opacity, overriding the medium typeface set in newView.
        viewHolder.textView2.setAlpha(0.5F);
        viewHolder.textView2.setTypeface(Typeface.DEFAULT);
        asyncImageLoader.displayImage(group.groupProfileThumbURL, groupName, viewHolder.imageView);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.group_list_row_layout, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.textView1.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
        viewHolder.textView2.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        Cursor cursor = getCursor();
        // Returns the cursor itself moved to the row rather than a Group, or null when there is no
        // cursor or the position is past the last row; callers share the adapter's cursor
        // position.
        if (cursor != null && position <= cursor.getCount() - 1) {
            cursor.moveToPosition(position);
            obj = cursor;
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * click listener when user click join button.
     *
     * @param joinClickListener group joind listener.
     */
    public void setJoinClickListener(View.OnClickListener joinClickListener) {
        // Only views created after this call receive it, and bindView then replaces it on each
        // bind.
        this.joinClickListener = joinClickListener;
    }

    private void joinBroadcastGroup(final Group group) {
        final AuthenticatedUser authUser = AuthenticatedUser.currentUser();
        Member member = Member.createMemberObject(authUser.getUserId(), group.groupId);
        member.name = authUser.getName();
        // The group sent to GroupManager carries only the current user as its member list.
        group.groupMembers = new ArrayList<Member>();
        group.groupMembers.add(member);
        GroupManager.getInstance().addGroupMember(group, new GroupManager.IGroupOprCallback() {
            @Override
            public void onRequestResponseSuccess(GroupManager.GroupOperations opr) {
                // Success work is posted to the main-thread handler, while the failure message is
                // shown directly from the callback.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Utility.showMessage(context, R.string.you_join_public_group_successfully);
                        ShowListDataAdapter.this.notifyDataSetChanged();
                        ShowListDataAdapter.this.notifyDataSetInvalidated();
                        if (ShowListDataAdapter.this.listener != null) {
                            listener.onJoined(group);
                        }
                    }
                });
            }

            @Override
            public void onRequestFailed(GroupManager.GroupOperations opr) {
                Utility.showMessage(context, R.string.error_msg_failed_to_join_public_group);
            }
        });
    }

    class ViewHolder {
        ImageView imageView;
        TextView textView1;
        TextView textView2;
        Button joinButton;

        public ViewHolder(View rootView) {
            imageView = (ImageView) rootView.findViewById(R.id.profileImage);
            textView1 = (TextView) rootView.findViewById(android.R.id.text1);
            textView2 = (TextView) rootView.findViewById(android.R.id.text2);
            joinButton = (Button) rootView.findViewById(R.id.joinButton);
            joinButton.setOnClickListener(joinClickListener);
        }
    }

    private Handler handler;

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        return super.swapCursor(newCursor);
    }

    @Override
    public int getCount() {
        // Reports an empty list when no cursor is set.
        return getCursor() == null ? 0 : super.getCount();
    }

    /**
     * seting type of data that need to display.
     *
     * @param type Broadcast or Group Chat.
     */
    public void setType(int type) {
        this.type = type;
    }

    public interface LIST_TYPE_DATA {
        int GROUP = 0x01;
        int BROADCAST = 0x02;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        String selection;
        String ordId = AuthenticatedUser.currentUser().getOrgID();
        String[] selectionArgs;
        // Both branches require the user's organisation and pass isPublic as the text "true" or
        // "false".
        if (type == LIST_TYPE_DATA.BROADCAST) {
            selection = "isPublic =? AND orgID =?";
            if (!TextUtils.isEmpty(constraint)) {
                selection += " AND groupName like ?";
                // The constraint is wrapped in % so it matches anywhere in the name, and any % or
                // _ the user types acts as a LIKE wildcard; typing "ops" gives the argument
                // "%ops%".
                selectionArgs = new String[]{Boolean.toString(true), ordId, "%" + constraint + "%"};
            } else {
                selectionArgs = new String[]{Boolean.toString(true), ordId};
            }
        } else {
            selection = "isPublic =? AND orgID =?";
            if (!TextUtils.isEmpty(constraint)) {
                // Non-public groups are limited to those with a GroupMember row for the current
                // user; the selection arguments must stay in the same order as the placeholders.
                selection += " AND groupName like ? AND groupId IN ("
                        + "SELECT GroupMember.groupRefId FROM GroupMember"
                        + " WHERE GroupMember.memberId =?)";
                selectionArgs = new String[]{Boolean.toString(false), ordId, "%" + constraint + "%", AuthenticatedUser.currentUser().getUserId()};
            } else {
                selection += " AND groupId IN ("
                        + "SELECT GroupMember.groupRefId FROM GroupMember"
                        + " WHERE GroupMember.memberId =?)";
                selectionArgs = new String[]{Boolean.toString(false), ordId, AuthenticatedUser.currentUser().getUserId()};
            }
        }
        // Sorting on LOWER(groupName) orders names without regard to case.
        return context.getContentResolver().query(Tables.GroupTableModel.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                "LOWER(groupName) Asc");
    }
}
