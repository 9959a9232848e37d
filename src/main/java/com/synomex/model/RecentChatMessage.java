/*
 * Keeps the recent-chat table in step with the ChatMessage table. refresh does the core work: for
 * one chat it finds the newest undeleted message in the user's organization, takes a stored or
 * freshly counted unread total, then updates or inserts the chat's row. The update methods derive
 * a chat id and call refresh, rebuild runs it for every chat found among the messages, and
 * getRecentUserListV2 reads the rows back as UserInfo entries. Without a signed-in user these
 * paths do nothing or return empty.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.Tables;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of the recent-chat list (table RecentChatMessage): one per person or group chat, pointing
 * at the newest message of that chat (ChatMessage._id) with the chat's unread count. userId holds
 * the chat's id (the person or the group; the list's selections test userId on every row), groupId
 * also holds it for a group.
 */
public class RecentChatMessage {

    /**
     * Written to the chatType column and matched in the selections below; any chat that is not a
     * group is written as USER.
     */
    private static final String GROUP = "group";
    private static final String USER = "user";

    private final String targetId;
    private final int unreadCount;
    private final String chatType;
    private final String orgId;

    /** The server id of the chat's newest message. */
    public String recentMessageId;
    /** The local row id of that message. */
    public long messageId;

    /**
     * recentMessageId is not set here and stays null unless a caller assigns it.
     */
    public RecentChatMessage(String targetId, int unreadCount, long messageId, String chatType, String orgId) {
        this.targetId = targetId;
        this.unreadCount = unreadCount;
        this.messageId = messageId;
        this.chatType = chatType;
        this.orgId = orgId;
    }

    /** An insert that replaces the chat's current row (userId / groupId are unique). */
    public ContentProviderOperation newInsertOrUpdate() {
        // Unlike refresh, this takes messageId and unreadCount exactly as given, with no lookup; a
        // chatType other than GROUP is stored as a person chat.
        return ContentProviderOperation.newInsert(Tables.RecentMessageTableModel.CONTENT_URI)
                .withValues(values(targetId, GROUP.equals(chatType), orgId, messageId, unreadCount)).build();
    }

    /**
     * Shared by both write paths, so a row always gets the same columns: groupId is null for a
     * person chat, and messageId is written as text.
     */
    private static ContentValues values(String targetId, boolean isGroup, String orgId, long messageId, int unreadCount) {
        ContentValues values = new ContentValues();
        values.put("organizationId", orgId);
        values.put("userId", targetId);
        values.put("groupId", isGroup ? targetId : null);
        values.put("chatType", isGroup ? GROUP : USER);
        values.put("messageId", Long.toString(messageId));
        values.put("unreadCount", unreadCount);
        return values;
    }

    /** The chat a message belongs to: the group, or the other person. */
    public static String decideUser(String sender, String target, int chatType) {
        // With current user A: a message from A to B gives B, and a message from B to A gives B.
        // With no signed-in user the sender is returned.
        if (chatType == Message.CHAT_TYPE_GROUP) {
            return target;
        }
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        return user != null && TextUtils.equals(user.getUserId(), sender) ? target : sender;
    }

    public static void updateRecentChatMessage(Message message) {
        updateRecentChatMessage(App.getInstance().getApplicationContext(), message);
    }

    /** Points the message's chat at its newest message and recounts its unread messages. */
    public static void updateRecentChatMessage(Context context, Message message) {
        boolean isGroup = message.isGroup();
        // A group's chat id is the message target as is; for a person chat the other party is
        // worked out from sender and target.
        String target = isGroup ? message.getTarget()
                : decideUser(message.getSender(), message.getTarget(), message.getChatType());
        refresh(context, target, isGroup, false);
    }

    /** Brings the group's row up to date; keepUnreadCount leaves a stored count as it is. */
    public static void updateRecentChatMessage(Context context, Group group, boolean keepUnreadCount) {
        // Unlike the message overload, which always recounts, this one lets the caller keep the
        // stored unread count.
        refresh(context, group.groupId, true, keepUnreadCount);
    }

    public static void updateRecentChatMessageCount(Context context, Message message) {
        // Does the same work as the message overload, so the unread count is always recounted from
        // the messages.
        updateRecentChatMessage(context, message);
    }

    /**
     * Sets the count on every row whose userId matches, in any organization and for person and
     * group alike; no row is created when none matches.
     */
    public static void updateMessageUnreadCount(int count, String personId) {
        ContentValues values = new ContentValues();
        values.put("unreadCount", count);
        resolver(App.getInstance().getApplicationContext()).update(Tables.RecentMessageTableModel.CONTENT_URI, values,
                "userId = ?", new String[]{personId});
    }

    public static void updateMessageUnreadCountV2(Context context, int count, String targetId) {
        ContentValues values = new ContentValues();
        values.put("unreadCount", count);
        resolver(context).update(Tables.RecentMessageTableModel.CONTENT_URI, values, "userId = ?",
                new String[]{targetId});
    }

    /**
     * Unlike the writes above, this also narrows the row by chat type and organization. No cursor
     * or no row yields 0.
     */
    public static int getMessageUnreadCount(Context context, String targetId, String orgId, boolean isGroup) {
        Cursor cursor = resolver(context).query(Tables.RecentMessageTableModel.CONTENT_URI_IS_AVAILBLE,
                new String[]{"unreadCount"}, "userId = ? AND chatType = ? AND organizationId = ?",
                new String[]{targetId, isGroup ? GROUP : USER, orgId}, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            cursor.close();
        }
        return count;
    }

    public static void deleteAllRecentMessages() {
        resolver(App.getInstance().getApplicationContext()).delete(Tables.RecentMessageTableModel.CONTENT_URI, null, null);
    }

    /**
     * Only the row of the given kind is removed; removeRecentChatRecordForTargetId below drops
     * rows of either kind.
     */
    public static void deleteSelectedRecentChatRecordFromDB(String targetId, boolean isGroup) {
        resolver(App.getInstance().getApplicationContext()).delete(Tables.RecentMessageTableModel.CONTENT_URI,
                "userId = ? AND chatType = ?", new String[]{targetId, isGroup ? GROUP : USER});
    }

    public static void removeRecentChatRecordForTargetId(String targetId) {
        resolver(App.getInstance().getApplicationContext()).delete(Tables.RecentMessageTableModel.CONTENT_URI,
                "userId = ?", new String[]{targetId});
    }

    public static void rebuildRecentMessage() {
        rebuild();
    }

    public static void rebuildRecentMessageV2() {
        rebuild();
    }

    public static void rebuildRecentMessageV3() {
        rebuild();
    }

    /**
     * Brings a row up to date for every chat of the organization that has messages; stored unread
     * counts stay, new rows count the unread messages.
     */
    private static void rebuild() {
        Context context = App.getInstance().getApplicationContext();
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        if (user == null) {
            return;
        }
        // Only sender, target and type are read, which is enough to derive each chat's id; deleted
        // messages are left out by the same test refresh uses.
        Cursor cursor = resolver(context).query(Tables.ChatMessageTableModel.CONTENT_URI,
                new String[]{"sender", "target", "chatMessageType"},
                "ChatMessage.orgID = ? AND (isMessageDelete IS NULL OR isMessageDelete = ?)",
                new String[]{user.getOrgID(), Boolean.toString(false)}, null);
        // Each chat id is kept once, in first-seen order; a later message with the same id only
        // overwrites its group flag.
        Map<String, Boolean> chats = new LinkedHashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int chatType = cursor.getInt(2);
                chats.put(decideUser(cursor.getString(0), cursor.getString(1), chatType), chatType == Message.CHAT_TYPE_GROUP);
            }
            cursor.close();
        }
        for (Map.Entry<String, Boolean> chat : chats.entrySet()) {
            // decideUser gives null when the sender or target it picks is null, and such chats are
            // skipped.
            if (chat.getKey() != null) {
                refresh(context, chat.getKey(), chat.getValue(), true);
            }
        }
    }

    /** Sets the chat's row to its newest message; does nothing for a chat without messages. */
    private static void refresh(Context context, String targetId, boolean isGroup, boolean keepUnreadCount) {
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        if (user == null || targetId == null) {
            return;
        }
        String me = user.getUserId();
        String orgId = user.getOrgID();
        // A group chat is every group message sent to the group id. A person chat is every
        // non-group message between the user and targetId in either direction, hence the four
        // placeholders.
        String chat = isGroup ? "target = ? AND chatMessageType = " + Message.CHAT_TYPE_GROUP
                : "((sender = ? AND target = ?) OR (sender = ? AND target = ?)) AND chatMessageType != "
                + Message.CHAT_TYPE_GROUP;
        String selection = chat + " AND ChatMessage.orgID = ? AND (isMessageDelete IS NULL OR isMessageDelete = ?)";
        // Argument order follows the placeholders: the chat part first, then orgID, then the
        // "false" text that isMessageDelete is compared with.
        String[] args = isGroup ? new String[]{targetId, orgId, Boolean.toString(false)}
                : new String[]{me, targetId, targetId, me, orgId, Boolean.toString(false)};

        ContentResolver resolver = resolver(context);
        // LIMIT 1 is appended to the sort order so only the newest message's _id comes back.
        Cursor cursor = resolver.query(Tables.ChatMessageTableModel.CONTENT_URI, new String[]{"_id"}, selection, args,
                "sortDate DESC LIMIT 1");
        long newest = cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        if (cursor != null) {
            cursor.close();
        }
        // 0 marks that no message was found. The method then returns before any write, so a chat
        // without messages keeps whatever row it has.
        if (newest == 0) {
            return;
        }
        Integer unread = null;
        if (keepUnreadCount) {
            cursor = resolver.query(Tables.RecentMessageTableModel.CONTENT_URI_IS_AVAILBLE, new String[]{"unreadCount"},
                    "userId = ?", new String[]{targetId}, null);
            if (cursor != null) {
                // Without a stored row, unread stays null, so a chat seen for the first time is
                // counted even when keepUnreadCount is true.
                unread = cursor.moveToFirst() ? cursor.getInt(0) : null;
                cursor.close();
            }
        }
        if (unread == null) {
            // The count reuses the chat selection and adds readDate = 0 plus one more placeholder,
            // sender != ?. Its value, the user's own id, goes last to match, so messages the user
            // sent never count as unread.
            String[] unreadArgs = new String[args.length + 1];
            System.arraycopy(args, 0, unreadArgs, 0, args.length);
            unreadArgs[args.length] = me;
            cursor = resolver.query(Tables.ChatMessageTableModel.CONTENT_URI_MESSAGE_COUNT, new String[]{"count(*)"},
                    selection + " AND readDate = 0 AND type != 6 AND sender != ?", unreadArgs, null);
            unread = cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues values = values(targetId, isGroup, orgId, newest, unread);
        // Updates first and inserts only when no row has this userId, so each chat keeps a single
        // row. The update matches by userId alone, across organizations.
        if (resolver.update(Tables.RecentMessageTableModel.CONTENT_URI, values, "userId = ?",
                new String[]{targetId}) == 0) {
            resolver.insert(Tables.RecentMessageTableModel.CONTENT_URI, values);
        }
    }

    /** The recent chats, newest first, as people and groups. */
    public static ArrayList<UserInfo> getRecentUserListV2(Context context) {
        ArrayList<UserInfo> list = new ArrayList<>();
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        if (user == null) {
            return list;
        }
        // Rows of the user's organization only, ordered by sortDate descending so the most recent
        // chat comes first.
        Cursor cursor = resolver(context).query(Tables.RecentMessageTableModel.CONTENT_URI_RAW_QUERY,
                new String[]{"RecentChatMessage.userId", "RecentChatMessage.groupId"}, "organizationId = ?",
                new String[]{user.getOrgID()}, "sortDate DESC");
        if (cursor == null) {
            return list;
        }
        while (cursor.moveToNext()) {
            UserInfo userInfo = null;
            // A non-null groupId marks a group row. Its details come from Group, and a group that
            // can no longer be found is left out of the list.
            if (!cursor.isNull(1)) {
                Group group = Group.getGroupInfo(cursor.getString(1));
                if (group != null) {
                    userInfo = new UserInfo();
                    userInfo.userId = group.groupId;
                    userInfo.isGroup = true;
                    userInfo.groupId = group.groupId;
                    userInfo.name = group.name;
                    userInfo.profileThumbURL = group.groupProfileThumbURL;
                    userInfo.isGroupAdmin = group.isGroupAdmin();
                    userInfo.isPublic = group.isPublic;
                    userInfo.photoUri = group.profilePicPath;
                    userInfo.hasJoined = group.hasJoined();
                    userInfo.startMuteTime = group.startMuteTime;
                    userInfo.muteForTimeType = group.muteForTimeType;
                }
            } else if (!TextUtils.equals(user.getUserId(), cursor.getString(0))) {
                userInfo = UserInfo.getUserInfoByTarget(cursor.getString(0));
            }
            if (userInfo != null) {
                list.add(userInfo);
            }
        }
        cursor.close();
        return list;
    }

    private static ContentResolver resolver(Context context) {
        return context.getContentResolver();
    }
}
