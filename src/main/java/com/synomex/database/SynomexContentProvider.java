package com.synomex.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.synomex.BuildConfig;
import com.synomex.constant.AppConstant;
import com.synomex.dao.PostCommentDAO;
import com.synomex.dao.ReactionDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.model.Message;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.UserFieldTag;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupManager;
import com.synomex.synchronizer.GetChatMessagesV5;
import com.synomex.utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The only way to the local database. Each path of {@link Tables} names a table, a view or a join:
 * queries run on FROM, writes on WRITE (join paths write to their base table). Callers may append
 * " LIMIT n" to the sort order; it is passed on as it is.
 */
public class SynomexContentProvider extends ContentProvider {

    /** content://com.gwcc.database, built without Tables: Tables' static initialiser reads it. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + BuildConfig.AUTHORITY);

    private static final String MESSAGES = "ChatMessageView AS ChatMessage";
    private static final String MESSAGES_WITH_SENDER = MESSAGES
            + " LEFT JOIN (SELECT userId AS senderUserId, name, phoneNumber, profileThumbURL FROM User) AS Sender"
            + " ON ChatMessage.sender = Sender.senderUserId";
    private static final String CHAT_COLUMNS = "User.name AS name, User.phoneNumber AS phoneNumber,"
            + " User.profileThumbURL AS profileThumbURL, User.deletedDate AS deletedDate, Groups.groupName AS groupName,"
            + " Groups.isPublic AS isPublic, Groups.groupProfileThumbURL AS groupProfileThumbURL,"
            + " Groups.isMuteNotification AS isMuteNotification, Groups.startMuteTime AS startMuteTime,"
            + " Groups.muteForTimeType AS muteForTimeType";

    private static final Map<String, String> FROM = new HashMap<>();
    private static final Map<String, String> WRITE = new HashMap<>();
    private static final Map<String, String[]> COLUMNS = new HashMap<>();

    static {
        String[] tables = {"User", "Contact", "ChatMessageText", "ChatMessageFile", "GroupMember", "GroupActivity",
                "AuthenticateUser", "Integration", "IntegrationCommand", "IntegrationCommandParameter", "Organization",
                "ChatBG", "Reaction", "ReactionDetails", "Emoji", "OrgFieldTag", "UserFieldTag",
                "SearchHistory", "ToolbarMenu", "NotificationSettings", "UserConfig", "AppConfigs", "IntegrationFilter",
                "AppOfflineData", "AppMediaDetails"};
        for (String table : tables) {
            path(table, table, table);
        }
        path("Group", "Groups", "Groups");
        path("ChatMessage", MESSAGES, "ChatMessage");
        path("UserWithUniqueAdressBookId", "User", "User");
        path("GetValidUserList", "User", "User");
        path("GetUngroupMembers", "User", "User");
        path("IsAvailable", "RecentChatMessage", "RecentChatMessage");
        path("getUnreadMessageCount", "RecentChatMessage", "RecentChatMessage");
        path("MessageCount", "ChatMessage", "ChatMessage");
        path("GetMessageByID", MESSAGES, "ChatMessage");
        for (String join : new String[]{"ChatMessageRawQuery", "ChatMediaMessageRawQuery",
                "MessagesTableUndeliveredMessage", "MessagesTableGetLastMessage"}) {
            path(join, MESSAGES_WITH_SENDER, "ChatMessage");
        }
        path("RecentChatMessageDetails", "ChatMessageViewRecent"
                + " LEFT JOIN User ON ChatMessageViewRecent.userId = User.userId"
                + " LEFT JOIN Groups ON ChatMessageViewRecent.userId = Groups.groupId", "RecentChatMessage",
                "ChatMessageViewRecent.*, User.*, Groups.*, " + CHAT_COLUMNS);
        path("RecentChatMessageDetailsRawQuery", "RecentChatMessage"
                        + " LEFT JOIN " + MESSAGES + " ON RecentChatMessage.messageId = ChatMessage._id"
                        + " LEFT JOIN User ON RecentChatMessage.userId = User.userId"
                        + " LEFT JOIN Groups ON RecentChatMessage.groupId = Groups.groupId", "RecentChatMessage",
                "ChatMessage.*, RecentChatMessage.userId AS userId, RecentChatMessage.chatType AS chatType,"
                        + " RecentChatMessage.unreadCount AS unreadCount,"
                        + " RecentChatMessage.organizationId AS organizationId, " + CHAT_COLUMNS);
        // adminUserId is set on the admin's row only
        path("GetGroupMemberDetails", "GroupMember LEFT JOIN User ON GroupMember.memberId = User.userId"
                + " LEFT JOIN Groups ON GroupMember.groupRefId = Groups.groupId AND GroupMember.memberId = Groups.adminUserId",
                "GroupMember", "User.*, GroupMember.groupRefId, GroupMember.memberId, GroupMember.dateJoined,"
                        + " GroupMember.userName, GroupMember.userPhone, GroupMember.isDelete, Groups.adminUserId AS adminUserId");
        path("ReactionUserDetails", "ReactionDetails JOIN User ON ReactionDetails.userID = User.userId",
                "ReactionDetails");
        // a comment is listed with its writer's name and thumbnail (PostCommentDAO)
        path("PostComment", "PostComment LEFT JOIN User ON PostComment.userID = User.userId", "PostComment",
                "PostComment.*, User.name AS name, User.profileThumbURL AS profileThumbURL");
    }

    private static void path(String path, String from, String table, String... columns) {
        FROM.put(path, from);
        WRITE.put(path, table);
        if (columns.length > 0) {
            COLUMNS.put(path, columns[0].split(", *"));
        }
    }

    private static SynomexContentProvider instance;

    /** Tables written by the batch or import running on this thread; notified once it ends. */
    private final ThreadLocal<Set<String>> pending = new ThreadLocal<>();

    private SynomexDatabaseHelper helper;

    public static SynomexContentProvider getInstance() {
        return instance;
    }

    @Override
    public boolean onCreate() {
        helper = new SynomexDatabaseHelper(getContext());
        instance = this;
        return true;
    }

    private static String path(Uri uri) {
        String path = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (path == null || !FROM.containsKey(path)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return path;
    }

    @Override
    public String getType(Uri uri) {
        return Tables.CONTENT_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = path(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(FROM.get(path));
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection == null ? COLUMNS.get(path) : projection,
                selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = WRITE.get(path(uri));
        SQLiteDatabase db = helper.getWritableDatabase();
        // A chat has one recent row (userId / groupId are UNIQUE): a new one replaces it.
        long id = "RecentChatMessage".equals(table)
                ? db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                : db.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        changed(table);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean outer = begin(db);
        int count = 0;
        try {
            for (ContentValues value : values) {
                if (insert(uri, value) != null) {
                    count++;
                }
            }
            if (outer) {
                db.setTransactionSuccessful();
            }
        } finally {
            end(db, outer);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = WRITE.get(path(uri));
        int count = helper.getWritableDatabase().update(table, values, selection, selectionArgs);
        if (count > 0) {
            changed(table);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = WRITE.get(path(uri));
        int count = helper.getWritableDatabase().delete(table, selection, selectionArgs);
        if (count > 0) {
            changed(table);
        }
        return count;
    }

    /** One transaction for the whole batch; inside another batch or an import it joins that one. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean outer = begin(db);
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            if (outer) {
                db.setTransactionSuccessful();
            }
            return results;
        } finally {
            end(db, outer);
        }
    }

    /** Starts a transaction unless this thread already runs one of ours. */
    private boolean begin(SQLiteDatabase db) {
        if (pending.get() != null) {
            return false;
        }
        pending.set(new HashSet<String>());
        db.beginTransaction();
        return true;
    }

    private void end(SQLiteDatabase db, boolean outer) {
        if (!outer) {
            return;
        }
        Set<String> tables = pending.get();
        pending.remove();
        db.endTransaction();
        notifyTables(tables);
    }

    private void changed(String table) {
        Set<String> tables = pending.get();
        if (tables != null) {
            tables.add(table);
        } else {
            notifyTables(Collections.singleton(table));
        }
    }

    /** Notifies once every path that reads or writes one of the tables, so loaders on joins refresh too. */
    private void notifyTables(Set<String> tables) {
        Set<String> paths = new HashSet<>();
        for (Map.Entry<String, String> entry : FROM.entrySet()) {
            for (String table : tables) {
                if (entry.getValue().contains(table) || table.equals(WRITE.get(entry.getKey()))) {
                    paths.add(entry.getKey());
                }
            }
        }
        ContentResolver resolver = getContext().getContentResolver();
        for (String path : paths) {
            resolver.notifyChange(CONTENT_URI.buildUpon().appendPath(path).build(), null);
        }
    }

    // region bulk import

    /**
     * Imports a bulk answer ({@code syncMobileV6} saved to a file) in one SQLite transaction.
     * <p>
     * Format (the replacement server in stubs/server writes the same): ONE JSON object, UTF-8, whose
     * first byte is '{'. Dates are UTC strings "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
     * (numbers in ms are accepted too); absent keys change nothing.
     * <ul>
     * <li>"A": server date, saved as lastSyncMessageDate (the sinceDate of the next gcmV2);
     * "B": server sync time, saved as pref "sst".</li>
     * <li>"G": people. Each: "c" userId (required), "a" name, "b" email, "d" status, "l" lastSeen,
     * "e" roleId, "q" userType, "s" last-seen privacy, "f" profileThumbURL, "x" true = removed user,
     * "o" profile field tags ({"0" tag id, "1" value, "2" name}), in the long keys of the full records
     * "mNumber" phone number, "photoID" photo key, "IsFavorite" 1 = favourite, "isBlocked",
     * "alllowTransmissionTypes"; "g" unread count of the 1:1 chat, "m" its messages.</li>
     * <li>"F": groups in the short form of GroupManager.parseGroupInfoResponseSN ("b" groupId, "a" name,
     * "c" admin, "e" createdAt, "o" public, "l" deleted, "f" favourite, "p" thumb, "groupProfileImage",
     * "d" member ids) plus "g" unread count and "m" messages. A group that is deleted, or that no longer
     * lists the user and is not public, is removed locally.</li>
     * <li>"N": ids of groups left or deleted, removed locally.</li>
     * <li>gcmV2 only: "H" integration URLs [{"0": contentType, "1": url}], "J" app versions, "C" enable
     * log, "D" send log, "E" reload config, "cVer" forced-upgrade version, read by GetChatMessagesV5's
     * static parsers.</li>
     * <li>Message: "a" messageId (required), "sUID" sender, "tID" target (both required), "tT" 1 = 1:1,
     * 2 = group, "cT" content type, "m" text, "cD" created, "srDt" server received (sort date), "dDt"
     * delivered, "rDt" read, "iDel" deleted, "mentions" [user ids], "uBy" updated by, "uOn" updated on,
     * "aTID", "aRAct", "sTMT", "mScore", "mAMKey", "iID" integration id, "mMD" media {"mID", "fNm",
     * "thumb", "size", "mType", "uDt"}, "aMD" activity {"0": type, "2": affected user}, "rcts" all its
     * reactions [{"0": shortcode, "1": user, "2": display order}], "cmts" comments [{"0": commentID,
     * "1": user, "2": text, "3": created}]. A known messageId updates the stored message.</li>
     * </ul>
     * Example, one person with one message:
     * <pre>
     * {"A": "2024-05-01T10:00:00.000Z", "B": "1714557600000",
     *  "G": [{"c": "u2", "a": "Bob Baker", "b": "bob@team.example", "d": "Available", "g": 1,
     *         "m": [{"a": "m-1", "sUID": "u2", "tID": "u1", "tT": 1, "cT": 0, "m": "Hello Alice",
     *                "cD": "2024-05-01T09:58:00.000Z", "srDt": "2024-05-01T09:58:01.000Z"}]}],
     *  "F": [], "N": []}
     * </pre>
     */
    public void writeDataToDatabase(File file) throws IOException, JSONException {
        InputStream in = new FileInputStream(file);
        try {
            importData(in, false);
        } finally {
            in.close();
        }
    }

    /** Same format (getChatMessagesV3); the caller has already read the leading '{'. */
    public void writeDataToDatabase(InputStream in) throws IOException, JSONException {
        importData(new SequenceInputStream(new ByteArrayInputStream(new byte[]{'{'}), in), false);
    }

    /** Same format (gcmV2); this is the whole handling of that answer, its side effects included. */
    public void writeDataToDatabaseGcmV2(InputStream in) throws IOException, JSONException {
        importData(in, true);
    }

    private void importData(InputStream in, boolean gcm) throws IOException, JSONException {
        Context context = getContext();
        JSONObject root = new JSONObject();
        ArrayList<String[]> unread = new ArrayList<>();
        long[] firstNew = {0};
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean outer = begin(db);
        try {
            JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(in, "UTF-8")));
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                boolean entries = ("G".equals(key) || "F".equals(key)) && reader.peek() == JsonToken.BEGIN_ARRAY;
                if (!entries) {
                    root.put(key, readValue(reader));
                    continue;
                }
                root.put(key, new JSONArray());
                reader.beginArray();
                while (reader.hasNext()) {
                    Object entry = readValue(reader);
                    if (entry instanceof JSONObject) {
                        importEntry(db, (JSONObject) entry, "F".equals(key), firstNew, unread);
                    }
                }
                reader.endArray();
            }
            reader.endObject();

            JSONArray left = root.optJSONArray("N");
            for (int i = 0; left != null && i < left.length(); i++) {
                Group.removeGroupFromDB(context, left.getString(i));
            }
            RecentChatMessage.rebuildRecentMessageV3();
            for (String[] entry : unread) {
                if (entry[0] != null) {
                    RecentChatMessage.updateMessageUnreadCountV2(context, Integer.parseInt(entry[2]), entry[1]);
                } else {
                    RecentChatMessage.updateMessageUnreadCount(Integer.parseInt(entry[2]), entry[1]);
                }
            }
            if (outer) {
                db.setTransactionSuccessful();
            }
        } finally {
            end(db, outer);
        }
        afterImport(context, root, gcm, firstNew[0]);
    }

    /** Sync dates, then (gcmV2) what GetChatMessagesV5.parseAllJSONObjData does besides rows. */
    private void afterImport(Context context, JSONObject root, boolean gcm, long firstNew) throws JSONException {
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        long serverDate = date(root, "A");
        if (user != null && (gcm || serverDate > 0)) {
            user.saveLastSyncMessageDate(serverDate > 0 ? serverDate : System.currentTimeMillis());
        }
        SynomexPref pref = new SynomexPref(context);
        if (root.has("B")) {
            pref.setValue("sst", str(root, "B"));
        }
        if (!gcm) {
            return;
        }
        long now = System.currentTimeMillis();
        if (root.has("G")) {
            context.sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_PROFILE"));
            if (user != null) {
                user.saveSyncContactTime(serverDate > 0 ? serverDate : now);
            }
        }
        if (root.has("F")) {
            String since = str(root, "A");
            pref.setGroupUpdatesSinceDate(since != null ? since
                    : Utility.convertToUTCTimeZone(now, AppConstant.UTC_DATE_FORMAT));
        }
        JSONArray left = root.optJSONArray("N");
        for (int i = 0; left != null && i < left.length(); i++) {
            Intent intent = new Intent("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT");
            intent.putExtra("extra_group_unikey", left.getString(i));
            context.sendBroadcast(intent);
            ChatManager.sendBroadcastPeopleGroupUpdate(context);
        }
        ChatManager chatManager = ChatManager.getInstance(context);
        if (firstNew > 0) {
            Message message = Message.getMessageByRowID((int) firstNew);
            if (message != null) {
                chatManager.showNotificationForUnreadMessage(message, false);
            }
        }
        context.sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS"));
        chatManager.updateMessageReadDeliveryStatus();

        GetChatMessagesV5.processReloadAppConfigData(root);
        GetChatMessagesV5.saveIntegartionUrls(root);
        GetChatMessagesV5.parseIntegrationAppVersion(root);
        GetChatMessagesV5.processToEnableOrSendLog(root);
        String version = str(root, "cVer");
        if (!TextUtils.isEmpty(version)) {
            pref.setAppForceUpgradeVersionName(version);
            if (Utility.isAppForceUpgrade(context)) {
                Utility.sendBroadcastForceAppUpgrade(context);
            }
        }
    }

    /** Writes one person or group with its messages; its unread count goes to unread {group?, id, count}. */
    private void importEntry(SQLiteDatabase db, JSONObject entry, boolean isGroup, long[] firstNew,
                             ArrayList<String[]> unread) throws JSONException {
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        String org = user == null ? null : user.getOrgID();
        String me = user == null ? null : user.getUserId();
        String id = str(entry, isGroup ? "b" : "c");
        if (isGroup && id != null) {
            Group group = GroupManager.parseGroupInfoResponseSN(entry);
            boolean removed = group.groupMembers != null && !group.groupMembers.isEmpty()
                    && Member.hasMeRemovedFromGroup(group.groupMembers);
            if ((group.id != -1 && removed && !group.isPublic) || group.isDeleted) {
                Group.removeGroupFromDB(getContext(), group.groupId);
                return;
            } else if (removed && !group.isPublic) {
                return;
            } else if (group.id != -1) {
                group.update(getContext());
            } else {
                group.save(getContext());
            }
        } else if (id != null) {
            saveUser(db, entry, id, org);
        }
        JSONArray messages = entry.optJSONArray("m");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            long rowId = message == null ? -1 : saveMessage(db, message, org);
            if (rowId >= 0) {
                saveActions(message);
            }
            if (rowId > 0 && firstNew[0] == 0 && !TextUtils.equals(me, str(message, "sUID"))
                    && date(message, "rDt") == 0 && message.optInt("cT") != 6) {
                firstNew[0] = rowId;
            }
        }
        if (id != null && entry.has("g")) {
            unread.add(new String[]{isGroup ? "group" : null, id, Integer.toString(entry.optInt("g"))});
        }
    }

    private void saveUser(SQLiteDatabase db, JSONObject person, String userId, String org) {
        // "o": the person's profile field tags (group-by in the people list)
        UserFieldTag.updateOrAddUserFieldTagValuesSN(getContext(), userId, person);
        ContentValues values = new ContentValues();
        copy(person, values, "a", "name");
        copy(person, values, "b", "emailAddress");
        copy(person, values, "d", "status");
        copy(person, values, "l", "lastSeen");
        copy(person, values, "e", "roleId");
        copy(person, values, "q", "userType");
        copy(person, values, "s", "lSPrivacy");
        copy(person, values, "f", "profileThumbURL");
        copy(person, values, AppConstant.ContactIO.PARAM_PHOTO_ID, "profileKey");
        copy(person, values, AppConstant.ContactIO.PARAM_IS_FAVORITE, "isFavorite");
        copy(person, values, AppConstant.ContactIO.PARAM_IS_BLOCKED, "isBlocked");
        copy(person, values, AppConstant.ContactIO.PARAM_ALLOWED_TRANSMISSION_TYPES, "allowedTransmissionMediums");
        if (person.has(AppConstant.AuthIO.PHONE_NUMBER)) {
            // an empty number as null: the column is UNIQUE
            String phone = str(person, AppConstant.AuthIO.PHONE_NUMBER);
            values.put("phoneNumber", TextUtils.isEmpty(phone) ? null : phone);
        }
        if (person.has("x")) {
            values.put("deletedDate", person.optBoolean("x") ? System.currentTimeMillis() : 0);
        }
        if (values.size() > 0 && db.update("User", values, "userId = ?", new String[]{userId}) > 0) {
            changed("User");
            return;
        }
        values.put("userId", userId);
        values.put("orgID", org);
        values.put("isActive", Boolean.toString(true));
        if (db.insert("User", null, values) >= 0) {
            changed("User");
        }
    }

    /** Returns the row id of a new message, 0 for a known one, -1 for one without the required keys. */
    private long saveMessage(SQLiteDatabase db, JSONObject json, String org) {
        String messageId = str(json, "a");
        String sender = str(json, "sUID");
        String target = str(json, "tID");
        if (messageId == null || sender == null || target == null) {
            return -1;
        }
        int chatType = json.optInt("tT", Message.CHAT_TYPE_PERSONAL);
        long created = date(json, "cD");
        long received = date(json, "srDt");
        long sortDate = received > 0 ? received : created;

        // Only the keys present are written, so a known message keeps what the answer leaves out.
        ContentValues values = new ContentValues();
        values.put("sender", sender);
        values.put("target", target);
        if (json.has("oID")) {
            values.put("orgID", str(json, "oID"));
        }
        if (json.has("tT")) {
            values.put("chatMessageType", chatType);
            values.put("groupId", chatType == Message.CHAT_TYPE_GROUP ? target : null);
        }
        copy(json, values, "cT", "type");
        copyDate(json, values, "cD", "creationDate", null);
        copyDate(json, values, "srDt", "serverReceivedDate", null);
        copyDate(json, values, "dDt", "deliveryDate", "isDelivered");
        copyDate(json, values, "rDt", "readDate", "isRead");
        copyDate(json, values, "uOn", "updateDate", null);
        if (sortDate > 0) {
            values.put("sortDate", Long.toString(sortDate));
        }
        if (json.has("iDel")) {
            values.put("isMessageDelete", Boolean.toString(json.optBoolean("iDel")));
        }
        copy(json, values, "mentions", "mentions");
        copy(json, values, "uBy", "updatedBy");
        copy(json, values, "aTID", "actionTypeId");
        copy(json, values, "aRAct", "addedAction");
        copy(json, values, "sTMT", "sourceTransmissionMediumType");
        copy(json, values, "mScore", "messageScore");
        copy(json, values, "mAMKey", "mapAppMessageKey");
        copy(json, values, "iID", "IntegrationId");

        String[] args = {messageId};
        Cursor cursor = db.query("ChatMessage", new String[]{"_id"}, "messageId = ?", args, null, null, null);
        long known = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        changed("ChatMessage");
        if (known > 0) {
            db.update("ChatMessage", values, "_id = ?", new String[]{Long.toString(known)});
            if (json.has("m")) {
                ContentValues text = new ContentValues();
                text.put("message_content", str(json, "m"));
                db.update("ChatMessageText", text, "chatMessageRowId = ?", new String[]{Long.toString(known)});
            }
            return 0;
        }
        values.put("messageId", messageId);
        if (!values.containsKey("orgID")) {
            values.put("orgID", org);
        }
        if (!json.has("tT")) {
            values.put("chatMessageType", chatType);
        }
        values.put("isMessageDelete", Boolean.toString(json.optBoolean("iDel")));
        values.put("isRead", Boolean.toString(date(json, "rDt") > 0));
        values.put("isDelivered", Boolean.toString(date(json, "dDt") > 0));
        // A row with syncDate 0 counts as not yet sent and would be sent again.
        values.put("syncDate", Long.toString(sortDate > 0 ? sortDate : System.currentTimeMillis()));
        long rowId = db.insert("ChatMessage", null, values);
        if (rowId < 0) {
            return -1;
        }
        if (json.has("m")) {
            ContentValues text = new ContentValues();
            text.put("chatMessageRowId", rowId);
            text.put("chatMessageTextId", messageId);
            text.put("message_content", str(json, "m"));
            db.insert("ChatMessageText", null, text);
        }
        JSONObject media = json.optJSONObject("mMD");
        if (media != null) {
            ContentValues file = new ContentValues();
            file.put("chatMessageRowId", rowId);
            file.put("chatMessageFileId", messageId);
            copy(media, file, "mID", "mediaId");
            copy(media, file, "fNm", "fileName");
            copy(media, file, "thumb", "thumbnail");
            copy(media, file, "size", "contentSize");
            copy(media, file, "mType", "fileType");
            file.put("uploadedDate", Long.toString(date(media, "uDt")));
            db.insert("ChatMessageFile", null, file);
        }
        JSONObject activity = json.optJSONObject("aMD");
        if (activity != null) {
            ContentValues row = new ContentValues();
            row.put("activityMessageID", messageId);
            row.put("senderUserId", sender);
            row.put("activityType", activity.optInt("0"));
            copy(activity, row, "2", "affectedUserID");
            db.insertWithOnConflict("GroupActivity", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            changed("GroupActivity");
        }
        return rowId;
    }

    /** The message's reactions ("rcts", which replace the stored ones) and comments ("cmts"), through the DAOs' short-key paths. */
    private void saveActions(JSONObject json) throws JSONException {
        String messageId = str(json, "a");
        JSONArray reactions = json.optJSONArray("rcts");
        if (reactions != null) {
            ReactionDAO.removeAll(getContext(), messageId);
        }
        for (int i = 0; reactions != null && i < reactions.length(); i++) {
            new ReactionDAO(getContext()).updateItem(reactions.getJSONObject(i), messageId, true);
        }
        JSONArray comments = json.optJSONArray("cmts");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            new PostCommentDAO(getContext()).updateItem(comments.getJSONObject(i), messageId, true);
        }
    }

    private static void copy(JSONObject json, ContentValues values, String key, String column) {
        if (json.has(key)) {
            values.put(column, str(json, key));
        }
    }

    /** A date key as ms text; with flagColumn also "true" / "false" for whether it is set. */
    private static void copyDate(JSONObject json, ContentValues values, String key, String column, String flagColumn) {
        if (json.has(key)) {
            long date = date(json, key);
            values.put(column, Long.toString(date));
            if (flagColumn != null) {
                values.put(flagColumn, Boolean.toString(date > 0));
            }
        }
    }

    private static String str(JSONObject json, String key) {
        Object value = json.opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /** A UTC date string or a number of ms; 0 when absent or unreadable. */
    private static long date(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = str(json, key);
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat(AppConstant.UTC_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
    }

    private static Object readValue(JsonReader reader) throws IOException, JSONException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    object.put(reader.nextName(), readValue(reader));
                }
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    array.put(readValue(reader));
                }
                reader.endArray();
                return array;
            case BOOLEAN:
                return reader.nextBoolean();
            case NUMBER:
                String number = reader.nextString();
                try {
                    long value = Long.parseLong(number);
                    return value == (int) value ? (Object) (int) value : value;
                } catch (NumberFormatException e) {
                    return Double.parseDouble(number);
                }
            case NULL:
                reader.nextNull();
                return JSONObject.NULL;
            default:
                return reader.nextString();
        }
    }

    // endregion
}
