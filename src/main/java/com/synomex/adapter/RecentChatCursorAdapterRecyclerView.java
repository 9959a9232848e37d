/*
 * Binds recent-chat rows from a database cursor into a RecyclerView list, one row per user or
 * group conversation, and supplies the cursor that replaces it when the user searches. Each bind
 * reads the row's columns and picks a read or unread look through getItemViewType. It then builds
 * the preview text and overlays live typing status, delivery ticks, the picture and the mute icon.
 * Theme colors come from the user captured at construction, while runQuery reads the current user
 * on every call. Row and picture taps pass through the ViewHolder to the listener that is set at
 * the moment of the tap.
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
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.ForwardActionActivity;
import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.database.Tables;
import com.synomex.delegate.RecyclerItemClickListener;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Message;
import com.synomex.model.User;
import com.synomex.model.UserChatStatusStore;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

/**
 * Implements FilterQueryProvider so a filter can supply a new cursor from runQuery when the search
 * text changes.
 */
public class RecentChatCursorAdapterRecyclerView extends CursorRecyclerAdapter<RecentChatCursorAdapterRecyclerView.ChatMemberViewHolder> implements FilterQueryProvider {
    private Context mContext;
    /**
     * One loader per adapter, shared by every row's picture.
     */
    private AsyncImageLoader asyncImageLoader;
    /**
     * May be null; each click handler reads it at tap time, so setting it after holders exist
     * still takes effect.
     */
    private RecyclerItemClickListener.OnItemClickListener itemClickListener;
    /**
     * Captured once in the constructor, so the typing color and unread badge follow this user's
     * theme until the adapter is recreated.
     */
    private AuthenticatedUser authenticatedUser;
    public RecyclerItemClickListener.OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public void setItemClickListener(
            RecyclerItemClickListener.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public RecentChatCursorAdapterRecyclerView(Context context, Cursor c) {
        super(c);
        mContext = context;
        asyncImageLoader = new AsyncImageLoader(mContext);
        authenticatedUser = AuthenticatedUser.currentUser();
    }

    /**
     * Returns 0 (unread look) when the row's unreadCount is above zero and 1 otherwise; e.g.
     * unreadCount 3 gives 0 and unreadCount 0 gives 1. Inside ForwardActionActivity every row is
     * 1, and any failure reading the column is logged and also falls back to 1, so a bad row still
     * renders in the read style.
     */
    @Override
    public int getItemViewType(int position) {
        int layout;
        if (!(mContext instanceof ForwardActionActivity)) {
            try {
                Cursor cursor = getItem(position);
                int unreadCount = cursor
                        .getInt(cursor
                                .getColumnIndex("unreadCount"));
                layout = unreadCount > 0 ? 0 : 1;
            } catch (Exception e) {
                LogUtility.printDebugMessage("Logging :: " + e.getMessage());
                KinsisLog.sendExceptionLog(e.getMessage());
                layout = 1;
            }
        } else {
            layout = 1;
        }
        return layout;
    }

    /**
     * ListView-style alias of getItemCount, so isEmpty is true exactly when the adapter reports no
     * rows.
     */
    public int getCount() {
        return getItemCount();
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * Both view types inflate the same layout; the type only changes styling during bind.
     */
    @Override
    public RecentChatCursorAdapterRecyclerView.ChatMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.recent_chat_list_item, parent,
                false);
        return new RecentChatCursorAdapterRecyclerView.ChatMemberViewHolder(view);
    }

    /**
     * Reads every column from the cursor at its current position, so the raw recent-message query
     * must supply each column name used here.
     */
    @Override
    public void onBindViewHolderCursor(RecentChatCursorAdapterRecyclerView.ChatMemberViewHolder holder, Cursor cursor) {
        Typeface typefaceForText = Typeface.DEFAULT;
        String stringPrimaryText = "";
        String stringPrimaryThumb = "";
        int textColor;
        int lastMessageTextColor = android.R.color.black;
        // Reuses getItemViewType so the read/unread styling below agrees with the type reported to
        // the RecyclerView.
        int type = getItemViewType(cursor.getPosition());
        int lastMessageType = cursor.getInt(cursor
                .getColumnIndex("type"));
        int msgActionType = cursor.getInt(cursor
                .getColumnIndex("actionTypeId"));
        String contactName = cursor.getString(cursor
                .getColumnIndex("name"));
        String groupName = cursor.getString(cursor
                .getColumnIndex("groupName"));
        String userId = cursor.getString(cursor.getColumnIndex("userId"));
        String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
        String phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
        String chatType = cursor.getString(cursor.getColumnIndex("chatType"));
        String sender = cursor.getString(cursor.getColumnIndex("sender"));
        String messageId = cursor.getString(cursor
                .getColumnIndex("messageId"));
        String sortDate = cursor.getString(cursor
                .getColumnIndex("sortDate"));
        // An empty sortDate becomes 0 instead of reaching parseLong; a non-numeric value would
        // still throw.
        long timeStampText = TextUtils.isEmpty(sortDate) ? 0 : Long.parseLong(sortDate);
        boolean isPublic = Boolean.parseBoolean(cursor.getString(cursor
                .getColumnIndex("isPublic")));
        long startMuteTime = cursor
                .getLong(cursor.getColumnIndex("startMuteTime"));

        int muteForTimeType = cursor.getInt(cursor
                .getColumnIndex("muteForTimeType"));

        // A row counts as a group chat only when groupId is non-empty; this decides which
        // thumbnail column is read and is passed on to the tick lookup.
        boolean isGroupChat = TextUtils.isEmpty(groupId) ? false : true;

        boolean isMessageDeleted = Boolean.parseBoolean(cursor
                .getString(cursor.getColumnIndex("isMessageDelete")));
        // groupId wins over userId, so typing status is looked up per group for group rows.
        String currentChatId = getTargetId(userId, groupId);
        // fall back to the phone number when there is no contact name; group chats show the group name
        contactName = TextUtils.isEmpty(contactName) ? phoneNumber : contactName;
        // chatType must be non-null here; any value other than "user" shows groupName.
        contactName = chatType.equals("user") ? contactName : groupName;
        holder.userText.setText(contactName);
        String lastMessageText;
        // Types 0, 6, 8, 9 and 11 show the stored message_content; every other type shows a fixed
        // label from Message.getMessageTypeText.
        if (lastMessageType == 0 || lastMessageType == 6
                || lastMessageType == 8 || lastMessageType == 9 || lastMessageType == 11) {
            lastMessageText = cursor.getString(cursor
                    .getColumnIndex("message_content"));
        } else {
            lastMessageText = Message.getMessageTypeText(lastMessageType);
        }

        // Type 0 with actionTypeId 0 goes through getTextFromHTML with the application context,
        // everything else through fromHtml; either way the result is flattened to a String and
        // then shortened by truncate. Empty text stays empty.
        lastMessageText = TextUtils.isEmpty(lastMessageText) ? "" : (lastMessageType == 0 && msgActionType == 0 ?
                Utility.getTextFromHTML(App.getInstance().getApplicationContext(), lastMessageText).toString():
                Utility.fromHtml(lastMessageText).toString());
        lastMessageText = Utility.truncate(lastMessageText);
        // In groups, a message from someone other than the current user gets the sender's display
        // name in front; e.g. display name "X" and text "hi" become "X : hi". Own messages and
        // empty previews get no prefix.
        if (chatType.equals("group")
                && !TextUtils.isEmpty(sender)) {
            String messageSender = User.getDisplayName(mContext, sender);
            if (!Utility.isCurrentUser(sender)&& !TextUtils.isEmpty(lastMessageText)) {
                if(!chatType.equals("user")) {
                    lastMessageText = String
                            .format("%s : %s", messageSender, lastMessageText);
                }
            }
        }

        // A deleted last message leaves the preview blank while the row itself stays.
        lastMessageText = (lastMessageText == null || isMessageDeleted) ? ""
                : lastMessageText;
        holder.lastMessageText.setText(lastMessageText);
        // The time is formatted from sortDate, so a row with no sortDate is formatted from 0.
        holder.timestamp.setText(String.valueOf(SynomexHelper.convertSimpleDayFormatForRecentActivity(timeStampText)));

        // Type 0 uses bold text, black_alpha_eighty_seven and a themed badge holding the unread
        // count; type 1 uses regular text, black_alpha_fifty and hides the badge.
        switch (type) {
            case 0: {
                textColor = R.color.black_alpha_eighty_seven;
                lastMessageTextColor = textColor;
                typefaceForText = Typeface.DEFAULT_BOLD;
                holder.msgCountText.setVisibility(View.VISIBLE);

                int unreadCount = cursor
                        .getInt(cursor
                                .getColumnIndex("unreadCount"));
                holder.msgCountText.setText(String.valueOf(unreadCount));
                holder.msgCountText.setBackgroundResource(getUnreadCountResource());
                break;
            }

            case 1: {
                textColor = R.color.black_alpha_fifty;
                lastMessageTextColor = textColor;
                typefaceForText = Typeface.DEFAULT;
                holder.msgCountText.setVisibility(View.GONE);
                break;
            }

            default: {
                textColor = android.R.color.black;
                break;
            }
        }

        // Show the typing status in place of the last message
        if (UserChatStatusStore.isUserTyping(currentChatId)) {
            // Runs after the read/unread switch so typing styling overrides it, and the typing
            // text replaces the preview set earlier.
            textColor = getTypingColorCode();
            lastMessageTextColor = textColor;
            typefaceForText = Typeface.DEFAULT;
            String typingText = UserChatStatusStore
                    .getUserTypingText(currentChatId).toString();
            holder.lastMessageText.setText(typingText);
        }

        // Only the preview and timestamp take the chosen color and typeface; the name keeps the
        // Roboto medium face set in the holder.
        holder.lastMessageText.setTextColor(mContext.getResources()
                .getColor(lastMessageTextColor));
        holder.lastMessageText.setTypeface(typefaceForText);
        holder.timestamp.setTextColor(mContext.getResources().getColor(
                lastMessageTextColor));
        holder.timestamp.setTypeface(typefaceForText);

        // The type icon is resolved with isMailType false and the indicator is then hidden on
        // every bind.
        int messageSymbolResId = getMessageSymbolResId(lastMessageType, false);
        holder.msgAckIndicator.setImageResource(messageSymbolResId);
        holder.msgAckIndicator.setVisibility(View.GONE);

        String syncDateLong = cursor.getString(cursor.getColumnIndex("syncDate"));
        // Each status date turns an empty column into "0" before parsing, so a message with no
        // delivery or read date yet still maps to a status drawable.
        syncDateLong = TextUtils.isEmpty(syncDateLong) ? "0" : syncDateLong;
        long syncDate = Long.parseLong(syncDateLong);

        String deliveryDateLong = cursor.getString(cursor.getColumnIndex("deliveryDate"));
        deliveryDateLong = TextUtils.isEmpty(deliveryDateLong) ? "0" : deliveryDateLong;
        long deliveryDate = Long.parseLong(deliveryDateLong);

        String readDateLong = cursor.getString(cursor.getColumnIndex("readDate"));
        readDateLong = TextUtils.isEmpty(readDateLong) ? "0" : readDateLong;
        long readDate = Long.parseLong(readDateLong);

        // The drawable depends on which of the sync, delivery and read dates are set and on
        // whether the chat is a group.
        int msgStatusResid = SynomexHelper.getMessageStatusResId(syncDate, deliveryDate, readDate, isGroupChat);

        // Ticks show only on the current user's own messages that are not type 6 and not deleted.
        boolean showTick = Utility.isCurrentUser(sender) && lastMessageType != 6 && !isMessageDeleted;

        holder.msgDeliveryIcon.setVisibility(showTick ? View.VISIBLE : View.GONE);
        holder.msgDeliveryIcon.setImageResource(msgStatusResid);

        // To set the profile Pic or group pic
        String primaryPicURL;
        // Group rows use groupProfileThumbURL and user rows profileThumbURL; the display name goes
        // to the loader together with the URL.
        if (isGroupChat){
            primaryPicURL = cursor.getString(cursor
                    .getColumnIndex("groupProfileThumbURL"));
        }else{
            primaryPicURL = cursor.getString(cursor
                    .getColumnIndex("profileThumbURL"));
        }

        stringPrimaryText = contactName;
        stringPrimaryThumb = primaryPicURL;
        /**
         * If it is group chat show group image instead of user image
         */
        asyncImageLoader.displayImage(
                stringPrimaryThumb, stringPrimaryText,
                holder.profilePic);

        /**
         * To hide delivery status and message count in forward message.
         */
        if (mContext instanceof ForwardActionActivity) {
            // Runs after the tick and badge were set, so in the forward screen both end up hidden
            // whatever the row's state.
            holder.msgDeliveryIcon.setVisibility(View.GONE);
            holder.msgCountText.setVisibility(View.GONE);
        }

        // The mute icon shows when muteForTimeType is 3 or when Group.isMuteForInterval returns
        // true for this type and startMuteTime.
        boolean showMuteIcon = muteForTimeType == 3 || Group.isMuteForInterval(muteForTimeType,startMuteTime);
        holder.groupMuteIcon.setVisibility(showMuteIcon ? View.VISIBLE : View.GONE);

    }

    /**
     * Maps the captured user's theme to its secondary color; any theme not listed, THEME_DARK_BLUE
     * included, keeps color_secondary_primary_300.
     */
    private int getTypingColorCode() {
        int color = R.color.color_secondary_primary_300;
        switch (authenticatedUser.getThemeId()){
            case AuthenticatedUser.THEME_GREEN:
                color = R.color.color_green_secondary;
                break;
            case AuthenticatedUser.THEME_RED:
                color = R.color.color_red_secondary;
                break;
            case AuthenticatedUser.THEME_CYNA:
                color = R.color.color_cyna_secondary;
                break;
            case AuthenticatedUser.THEME_PURPLE:
                color = R.color.color_purple_secondary;
                break;
            case AuthenticatedUser.THEME_BLUE:
                color = R.color.color_blue_secondary;
                break;
            case AuthenticatedUser.THEME_PINK:
                color = R.color.color_pink_secondary;
                break;
            case AuthenticatedUser.THEME_YELLOW:
                color = R.color.color_yellow_secondary;
                break;
            case AuthenticatedUser.THEME_DARK:
                color = R.color.color_dark_secondary;
                break;

        }
        return color;
    }

    /**
     * Unlike the typing color, THEME_DARK_BLUE has its own case here (text_box_bg); any theme not
     * listed keeps blue_text_box_bg.
     */
    private int getUnreadCountResource() {
        int resId = R.drawable.blue_text_box_bg;
        switch (authenticatedUser.getThemeId()){
            case AuthenticatedUser.THEME_GREEN:
                resId = R.drawable.text_green_box_bg;
                break;
            case AuthenticatedUser.THEME_RED:
                resId = R.drawable.text_red_box_bg;
                break;
            case AuthenticatedUser.THEME_CYNA:
                resId = R.drawable.text_cyna_box_bg;
                break;
            case AuthenticatedUser.THEME_PURPLE:
                resId = R.drawable.text_purple_box_bg;
                break;
            case AuthenticatedUser.THEME_BLUE:
                resId = R.drawable.text_blue_box_bg;
                break;
            case AuthenticatedUser.THEME_PINK:
                resId = R.drawable.text_pink_box_bg;
                break;
            case AuthenticatedUser.THEME_YELLOW:
                resId = R.drawable.text_yellow_box_bg;
                break;
            case AuthenticatedUser.THEME_DARK:
                resId = R.drawable.text_dark_box_bg;
                break;
            case AuthenticatedUser.THEME_DARK_BLUE:
                resId = R.drawable.text_box_bg;
                break;
        }
        return resId;
    }

    /**
     * Returns a non-empty groupId, otherwise userId, which may itself be null or empty.
     */
    private String getTargetId(String userId, String groupId) {
        return !TextUtils.isEmpty(groupId) ? groupId : userId;
    }

    /**
     * Types 0, 1, 2, 5 and 7 get fixed icons; any other type gets the mail icon when isMailType is
     * true and the chat message icon otherwise.
     */
    private int getMessageSymbolResId(int lastMessageType, boolean isMailType) {

        int messageTypeDrawableId = R.drawable.ic_chat_message;
        switch (lastMessageType) {
            case 0:
                messageTypeDrawableId = R.drawable.ic_chat_message;
                break;
            case 1:
                messageTypeDrawableId = R.drawable.ic_image;
                break;
            case 2:
                messageTypeDrawableId = R.drawable.ic_chat_video;
                break;
            case 5:
                messageTypeDrawableId = R.drawable.ic_chat_audio;
                break;
            case 7:
                messageTypeDrawableId = R.drawable.ic_chat_file;
                break;
            default:
                if (isMailType) {
                    messageTypeDrawableId = R.drawable.ic_mail_message;
                }
                break;
        }
        return messageTypeDrawableId;
    }

    /**
     * For messages from other users with a non-empty serverReceivedDate that date wins; otherwise
     * sortDate is used and an empty sortDate gives 0. E.g. an incoming row with serverReceivedDate
     * "1700" returns 1700 whatever its sortDate.
     */
    private long getLastMessageTime(Cursor cursor) {
        String sourceId = cursor.getString(cursor
                .getColumnIndex("sender"));

        String sortDate = cursor.getString(cursor
                .getColumnIndex("sortDate"));

        String serverReceivedDate = cursor.getString(cursor
                .getColumnIndex("serverReceivedDate"));

        long timeStampText = TextUtils.isEmpty(sortDate) ? 0 : Long.parseLong(sortDate);

        if (!Utility.isCurrentUser(sourceId) && !TextUtils.isEmpty(serverReceivedDate)){
            timeStampText = Long.parseLong(serverReceivedDate);
        }

        return timeStampText;
    }

    /**
     * Builds the raw recent-message query for the current user's organization, leaving out the row
     * whose userId is the current user and users whose deletedDate is non-zero. Results are
     * ordered newest sortDate first.
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
        String selection = "organizationId =? AND RecentChatMessage.userId !=?AND (User.deletedDate =0 OR User.deletedDate is null)";
        String[] selectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(),
                AuthenticatedUser.currentUser().getUserId()};
        // filter by user or group name when a search text is given
        if (!TextUtils.isEmpty(constraint)) {
            // A non-empty constraint adds a LIKE on user name or group name with % on both sides;
            // e.g. "an" becomes "%an%" for both placeholders, so the argument array grows from two
            // to four in the order the ?s appear.
            selection = selection + " AND (User.name like ? OR Groups.groupName like ?)";
            selectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(),
                    AuthenticatedUser.currentUser().getUserId(),
                    "%" + constraint + "%", "%" + constraint + "%"};
        }
        return App.getInstance().getApplicationContext().getContentResolver()
                .query(Tables.RecentMessageTableModel.CONTENT_URI_RAW_QUERY, null,
                        selection, selectionArgs, "sortDate desc");
    }

    /**
     * Inner, not static, so its constructor can read mContext and its click handlers can read the
     * adapter's itemClickListener.
     */
    public class ChatMemberViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout leftContent;
        private ImageView profilePic;
        private ImageView msgAckIndicator;
        private ImageView msgDeliveryIcon;
        private TextView userText;
        private TextView lastMessageText;
        private TextView msgCountText;
        private TextView timestamp;
        private ImageView groupMuteIcon;

        public ChatMemberViewHolder(View view) {
            super(view);
            leftContent = (RelativeLayout) view.findViewById(R.id.leftContent);
            profilePic = (ImageView) view.findViewById(R.id.profile_pic_img_view);
            msgAckIndicator = (ImageView) view
                    .findViewById(R.id.msg_deliver_indicator);
            msgDeliveryIcon = (ImageView) view
                    .findViewById(R.id.delivery_icon);
            userText = (TextView) view.findViewById(R.id.profile_name_textview);
            lastMessageText = (TextView) view
                    .findViewById(R.id.last_chat_message_textview);
            msgCountText = (TextView) view
                    .findViewById(R.id.msg_count_textview);
            timestamp = (TextView) view.findViewById(R.id.timestamp_textview);
            groupMuteIcon = (ImageView) view.findViewById(R.id.group_mute_icon);
            userText.setTypeface(TypefaceUtils
                    .getRobotoMediumTypeface(mContext));
            lastMessageText.setTypeface(TypefaceUtils
                    .getRobotoMediumTypeface(mContext));
            msgCountText.setTypeface(TypefaceUtils
                    .getRobotoMediumTypeface(mContext));
            timestamp.setTypeface(TypefaceUtils
                    .getRobotoMediumTypeface(mContext));
            // Tags the row with its holder so code that only has the view can get back to the
            // holder.
            view.setTag(this);

            // Listeners are attached once per holder; each reports getLayoutPosition at tap time,
            // so a recycled holder reports the row it currently shows.
            onImageViewClickEvent(profilePic);
            onItemClickEvent(view);
        }

        /**
         * Picture taps go to onOtherViewClick, kept apart from row taps.
         */
        private void onImageViewClickEvent(View view){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onOtherViewClick(view, getLayoutPosition());
                    }
                }
            });
        }
        private void onItemClickEvent(View view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, getLayoutPosition());
                    }
                }
            });
            // Returns true, consuming the long press, only when a listener exists; with no
            // listener the press is left unhandled.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean isClickListener = false;
                    if(itemClickListener != null) {
                        itemClickListener.onItemLongPress(view,
                                getLayoutPosition());
                        isClickListener = true;
                    }
                    return isClickListener;
                }
            });
        }
    }
}
