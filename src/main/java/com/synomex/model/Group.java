/*
 * Keeps a chat group and its member list in step with the app's content provider, using a Group
 * table for the group row and a GroupMember table whose groupRefId column holds the group's
 * groupId. Server JSON enters through processGroupData, which lets GroupManager parse it and then
 * removes, saves or updates the stored group before adding activity messages. Reads run the other
 * way: a cursor row is copied into ContentValues, getGroupField maps the columns back to fields,
 * and getGroupMembers then loads the member rows. Most static queries are scoped by the current
 * user's orgID or member rows, and several results are broadcast so that lists refresh. Instances
 * also travel between components as Parcelables, and they compare and hash by groupId alone.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.R;
import com.synomex.database.Tables;
import com.synomex.delegate.ICacheable;
import com.synomex.delegate.IFavouriteItem;
import com.synomex.fragment.SelectPeopleFragment;
import com.synomex.model.dto.Organization;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutable field holders with no validation. Because equality and hashing use only
 * groupId, the LinkedHashSet built in getAllGroups keeps one entry per groupId, in the order the
 * cursor returns the rows.
 */
public class Group implements Parcelable, ICacheable {
    private static final String TAG = Group.class.getSimpleName();

    /**
     * Stays -1 until save parses the inserted row's id from the returned URI, or getGroupField
     * copies it from the _ID column.
     */
    public int id = -1;
    public String groupId;
    public String name;
    public String adminUserId;
    public String phoneNumber;
    public String orgId;
    public String createdAt;
    public String imageUpdateDate;
    public String profilePicPath;
    /**
     * Null until a caller sets it or getGroupMembers loads it. getGroupMemberNameList,
     * getGroupMemberIdList and saveMember iterate it without a null check, so it must be set
     * before any of those calls.
     */
    public ArrayList<Member> groupMembers;
    public String allowTransmissionType;
    /**
     * Not written to the database or the parcel. Admin checks in this class use isGroupAdmin(),
     * which works it out from adminUserId.
     */
    public boolean isGroupAdmin;
    public boolean isAcknowledge;
    public boolean isPublic;
    public String groupProfileKey;
    public String updateGroupProfileKey;
    public String updateGroupProfileThumb;
    public String groupProfileThumbURL;
    /**
     * Passed through both the parcel and the database. getGroupField turns a null column into 0.
     */
    public long lastUpdateGroupProfileDate;
    public boolean isMuteNotification;
    /**
     * Read by isMuteForInterval: 0, 1 and 2 select a mute window, 3 is muted with no time check,
     * and cancelMute and a null column both give -1.
     */
    public int muteForTimeType;
    /**
     * Epoch milliseconds when the mute began. isMuteForInterval subtracts it from
     * System.currentTimeMillis().
     */
    public long startMuteTime;
    /**
     * Stored as the integer 1 or 0. getGroupField and isFavorite treat only 1 as true.
     */
    public boolean isFavorite;
    /**
     * Not stored. processGroupData reads it from freshly parsed server data, and true removes the
     * whole group from the database.
     */
    public boolean isDeleted;

    public Group() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Returns 0 for an empty or null groupId, so unsaved groups all share one hash bucket.
        // This matches equals, which also looks only at groupId.
        return Utility.isEmpty(groupId) ? 0 : groupId.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Group) {
            Group group = (Group) obj;
            // Requires this group's groupId to be non-null. Two groups with the same groupId are
            // equal even when every other field differs.
            return groupId.equals(group.groupId);
        } else {
            // Any non-Group argument, and null, falls back to Object identity, which returns
            // false.
            return super.equals(obj);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here must match createFromParcel read for read, or every later field
        // shifts. isPublic, isAcknowledge, isMuteNotification, isFavorite, isDeleted and
        // isGroupAdmin are not written, so a received copy has them all false.
        parcel.writeInt(id);
        parcel.writeString(orgId);
        parcel.writeString(groupId);
        parcel.writeString(adminUserId);
        parcel.writeString(phoneNumber);
        parcel.writeString(name);
        parcel.writeString(createdAt);
        parcel.writeString(imageUpdateDate);
        parcel.writeString(profilePicPath);
        parcel.writeString(allowTransmissionType);
        parcel.writeString(groupProfileKey);
        parcel.writeString(updateGroupProfileKey);
        parcel.writeString(updateGroupProfileThumb);
        parcel.writeString(groupProfileThumbURL);
        parcel.writeLong(lastUpdateGroupProfileDate);
        parcel.writeLong(startMuteTime);
        parcel.writeInt(muteForTimeType);
        // The member list goes last, so that each Member's own parcel format only affects the
        // bytes after the group's scalar fields.
        parcel.writeTypedList(groupMembers);
    }

    /**
     * Android finds this static field by its name, CREATOR, when it rebuilds a Group from a
     * Parcel.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {

        @Override
        public Group createFromParcel(Parcel source) {
            Group group = new Group();
            group.id = source.readInt();
            group.orgId = source.readString();
            group.groupId = source.readString();
            group.adminUserId = source.readString();
            group.phoneNumber = source.readString();
            group.name = source.readString();
            group.createdAt = source.readString();
            group.imageUpdateDate = source.readString();
            group.profilePicPath = source.readString();
            group.allowTransmissionType = source.readString();
            group.groupProfileKey = source.readString();
            group.updateGroupProfileKey = source.readString();
            group.updateGroupProfileThumb = source.readString();
            group.groupProfileThumbURL = source.readString();
            group.lastUpdateGroupProfileDate = source.readLong();
            group.startMuteTime = source.readLong();
            group.muteForTimeType = source.readInt();
            // A fresh list is created before reading, so a rebuilt group has a non-null
            // groupMembers list for readTypedList to fill.
            group.groupMembers = new ArrayList<>();
            source.readTypedList(group.groupMembers, Member.CREATOR);
            return group;
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * Compares the signed-in user's id with adminUserId on each call, so it reflects the stored
     * admin rather than the unused field. A null adminUserId returns false.
     */
    public boolean isGroupAdmin() {
        AuthenticatedUser authUser = AuthenticatedUser.currentUser();
        if (adminUserId == null) {
            return false;
        } else {
            return authUser.getUserId().equals(adminUserId);
        }

    }

    /**
     * Saves this group and its members into the database.
     *
     * @param context - Application context
     * @return id of the group which is being saved.
     */
    public int save(Context context) {
        // Stays -1 when the save is skipped, when the provider returns no URI, or when an
        // exception is caught and logged.
        int returnValue = -1;
        try {
            // The only case skipped is a guest user with a public group. A guest saving a
            // non-public group, or a regular user saving any group, goes ahead.
            if (!AuthenticatedUser.currentUser().isGuestUser() || !isPublic) {
                ContentResolver cResolver = context.getContentResolver();
                // Save the group.
                Uri uriGroup = cResolver.insert(Tables.GroupTableModel.CONTENT_URI,
                        getContentValues());

                if (uriGroup != null) {
                    // Takes the new row id from the last path segment of the returned URI. For
                    // example, a URI ending in 42 sets id to 42. A segment that is not a number
                    // throws, and the catch then returns -1.
                    id = Integer.valueOf(uriGroup.getLastPathSegment());

                    // save group members...
                    bulkGroupMemberInsert(context, groupId, groupMembers);

                    // A public group the user has not joined is not added to the recent chats.
                    if ((isPublic && !isGroupAdmin()) && !hasJoined()) {
                        // Returns the real row id, and the group and its members are already
                        // stored. Only the recent-chat entry is skipped.
                        return id;
                    }
                    // Runs only for non-public groups, admins of public groups, or public groups
                    // the user has joined, as checked just above.
                    RecentChatMessage.updateRecentChatMessage(context, this, false);

                }
                // Also reached when uriGroup is null. id then still holds its previous value,
                // which is -1 for a new object.
                returnValue = id;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }
        return returnValue;
    }

    /**
     * Builds but does not apply the operations. The caller passes them to applyBatch. The group
     * operation comes first, and each member gets an update or an insert depending on
     * member.isMemberExist(). Choosing insert or update costs one query on the group table.
     */
    public ArrayList<ContentProviderOperation> buildGroupOperationList() {
        ArrayList<ContentProviderOperation> oprs = new ArrayList<>();
        // isGroupExist matches on groupId only, so a row with the same groupId in another
        // organization also counts as existing and gets an update.
        if (isGroupExist(groupId))
            oprs.add(newUpdate());
        else
            oprs.add(newInsert());
        oprs.addAll(buildGroupMemberOperationList());
        return oprs;
    }

    private ArrayList<ContentProviderOperation> buildGroupMemberOperationList() {
        ArrayList<ContentProviderOperation> memberOpr = new ArrayList<>();

        // A null member list adds no member operations, so the batch then touches only the group
        // row.
        if (groupMembers != null) {
            // save group members...
            for (Member member : groupMembers) {
                // Stamps each member with this groupId before its operation is built. This changes
                // the Member objects in groupMembers.
                member.groupId = groupId;
                if (member.isMemberExist())
                    memberOpr.add(member.newUpdate());
                else
                    memberOpr.add(member.newInsert());
            }
        }

        return memberOpr;
    }

    public ContentProviderOperation newInsert() {
        return android.content.ContentProviderOperation
                .newInsert(Tables.GroupTableModel.CONTENT_URI)
                .withValues(getContentValues())
                .build();
    }

    /**
     * Updates every row whose groupId matches, whatever its orgID, and overwrites all columns that
     * getContentValues supplies.
     */
    public ContentProviderOperation newUpdate() {
        return android.content.ContentProviderOperation
                .newUpdate(Tables.GroupTableModel.CONTENT_URI)
                .withSelection("groupId =?",
                        new String[]{groupId})
                .withValues(getContentValues())
                .build();
    }

    /**
     * Deletes only the group row. Member rows, which are keyed by groupRefId, are left in place;
     * removeGroupFromDB deletes both.
     */
    public ContentProviderOperation newDelete() {
        return android.content.ContentProviderOperation
                .newDelete(Tables.GroupTableModel.CONTENT_URI)
                .withSelection("groupId =?",
                        new String[]{groupId})
                .build();
    }

    /**
     * Reads only the first row that matches the current user's orgID and groupId. It returns false
     * when there is no row, when the column is not 1, or on any exception.
     */
    public static boolean isFavorite(Context context, String groupId) {
        boolean isFavorite = false;
        Cursor cursor = null;
        try {

            String selectionCriteria = "orgID =? AND groupId =?";
            String[] selectionCriteriaArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(), groupId};

            cursor = context.getContentResolver().query(Tables.GroupTableModel.CONTENT_URI,
                    null, selectionCriteria, selectionCriteriaArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                int anInt = cursor.getInt(cursor.getColumnIndex("isFavorite"));
                if (anInt == 1)
                    isFavorite = true;
                else
                    isFavorite = false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isFavorite;
    }

    /**
     * Writes value unchanged into isFavorite. Readers in this class treat only 1 as a favourite.
     * Returns true when at least one row in the current user's organization was updated.
     */
    public static boolean updateFavorite(Context context, String groupId, int value) {

        try {
            String selectionCriteria = "orgID =? AND groupId =?";
            String[] selectionCriteriaArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(), groupId};

            ContentValues values = new ContentValues();
            values.put("isFavorite", value);

            int result = context.getContentResolver().update(Tables.GroupTableModel.CONTENT_URI, values, selectionCriteria, selectionCriteriaArgs);
            if (result > 0) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the values for insert and update. isPublic and isAcknowledge are stored as the
     * strings "true" or "false", so queries must filter them with Boolean.toString. Mute and
     * favourite flags are stored as 1 or 0. profilePicPath and id are left out: the provider
     * assigns the row id, and the picture path is written only by
     * updateGroupProfilePictureDateAndPath.
     */
    private ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("groupName", name);
        contentValues.put("groupId", groupId);
        contentValues.put("createdAt", createdAt);
        contentValues.put("imageUpdateDate", imageUpdateDate);
        contentValues.put("adminUserId", adminUserId);
        contentValues.put("allowedTransmissionMediumTypes",
                allowTransmissionType);
        contentValues.put("orgID", orgId);
        // Stored as text here. getGroupField reads it back with ContentValues.getAsBoolean, which
        // parses the string.
        contentValues.put("isPublic", Boolean.toString(isPublic));
        contentValues.put("isAcknowledge", Boolean.toString(isAcknowledge));
        contentValues.put("groupProfileThumbURL", groupProfileThumbURL);
        contentValues.put("groupProfileKey", groupProfileKey);
        contentValues.put("updateGroupProfileKey", updateGroupProfileKey);
        contentValues.put("updateGroupProfileThumbnail", updateGroupProfileThumb);

        contentValues.put("lastUpdateGroupProfileDate", lastUpdateGroupProfileDate);
        contentValues.put("isMuteNotification", (isMuteNotification ? 1 : 0));
        contentValues.put("muteForTimeType", muteForTimeType);
        contentValues.put("startMuteTime", startMuteTime);
        contentValues.put("isFavorite", (isFavorite ? 1 : 0));
        return contentValues;
    }

    /**
     * Updates the details of the group like name, admin, ... and, for a non-public group,
     * its members. If the current user was removed from the group, the group is removed
     * from the database instead.
     */
    public void update(Context context) {
        // Any exception from the batch or the broadcast is printed and logged, not thrown, so the
        // caller cannot tell whether the update was applied.
        try {
            ContentResolver cResolver = context.getContentResolver();

            ArrayList<ContentProviderOperation> oprs = new ArrayList<>();
            // The group row update is queued first, so it runs before any member operations in the
            // same batch.
            oprs.add(newUpdate());
            // Public groups keep their member rows unchanged here. A null member list also skips
            // the member step, so only the group row changes.
            if (!isPublic && groupMembers != null) {
                // Checked before any member operations are built, so removal takes priority. When
                // the current user is no longer a member, the whole group, its members, its recent
                // chat entry and its history are deleted instead of updated.
                if (Member.hasMeRemovedFromGroup(groupMembers)) {
                    removeGroupFromDB(context, groupId);

                    // Returning here skips applyBatch and the people/group broadcast.
                    return;
                }
                oprs.addAll(buildGroupMemberOperationList());
            }
            // The content provider authority is given as a literal string here, separate from the
            // CONTENT_URI constants the other methods use.
            cResolver.applyBatch("com.gwcc.database", oprs);
            // Send broadcast
            ChatManager.sendBroadcastPeopleGroupUpdate(context);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }

    }

    /**
     * Inserts every member in a single bulkInsert call. Duplicates are removed first, so the array
     * has exactly one ContentValues per distinct userId and no null entries. A null list inserts
     * nothing.
     */
    private void bulkGroupMemberInsert(Context context, String groupId, ArrayList<Member> groupMembers) {
        if (groupMembers != null) {

            // Dedupes only the list being inserted. Members already stored for this group are not
            // checked here.
            ArrayList<Member> list = removeDuplicates(groupMembers);

            ContentResolver contentProvider = context.getContentResolver();
            ContentValues[] contentValues = new ContentValues[list.size()];

            for (int i = 0; i < list.size(); i++) {

                Member member = list.get(i);

                // This is necessary to add this group id. Otherwise member can't
                // be deleted based on group.
                member.groupId = groupId;

                ContentValues values = member.buildContentValues();
                contentValues[i] = values;
            }

            contentProvider.bulkInsert(
                    Tables.GroupMemberTableModel.CONTENT_URI,
                    contentValues);
        }
    }

    /**
     * Keeps the first member seen for each userId and drops later ones, so member order is kept.
     * For example, a list of A, B and then A again gives A, B. A null userId counts as one key, so
     * only the first member with a null id survives. Each contains call scans the list, so the
     * cost grows with the square of the list size.
     */
    public ArrayList<Member> removeDuplicates(List<Member> groupMembers) {

        ArrayList<Member> newMemberList = new ArrayList<Member>();

        ArrayList<String> removeDupList = new ArrayList<String>();

        for (Member member : groupMembers) {

            if (!removeDupList.contains(member.userId)) {
                newMemberList.add(member);
                removeDupList.add(member.userId);
            }
        }
        return newMemberList;
    }

    // This method will get along with group member details...
    public static Group getGroupInfo(String targetId) {

        Cursor cursor = null;
        Group group = null;
        try {
            String[] optionSelectionArgs = null;
            String selectionCriteria = "groupId =?";
            // String.valueOf turns a null targetId into the text "null", so the query then matches
            // only a group whose id is that text.
            optionSelectionArgs = new String[]{String.valueOf(targetId)};

            Context context = App.getInstance().getApplicationContext();
            cursor = context.getContentResolver().query(
                    Tables.GroupTableModel.CONTENT_URI, null, selectionCriteria,
                    optionSelectionArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ContentValues map = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, map);
                    group = getGroupField(map);
                    group.getGroupMembers(App.getInstance().getApplicationContext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtility.printErrorMessage(TAG, ex);

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return group;
    }

    /**
     * Reads the row the cursor is already on and does not move or close it. The caller positions
     * the cursor and closes it. Loads every active member of the group.
     */
    public static Group getGroup(Cursor cursor) {
        ContentValues map = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, map);
        Group group = getGroupField(map);
        group.getGroupMembers(App.getInstance().getApplicationContext());
        return group;
    }

    // Loads the group with at most groupMemberLimit members.
    public static Group getGroup(Cursor cursor, int groupMemberLimit) {
        ContentValues map = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, map);
        Group group = getGroupField(map);
        group.getGroupMembers(App.getInstance().getApplicationContext(), groupMemberLimit);
        return group;
    }


    /**
     * Rejects a null context up front. Otherwise it lists the groups in which the signed-in user
     * has a member row.
     */
    public static Set<Group> getAllGroups(Context context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        String userId = AuthenticatedUser.currentUser().getUserId();
        return Group.getAllGroups(context, userId);
    }

    /**
     * Returns the groups of the current organization where senderId has a member row, each with
     * all of its active members loaded. An empty set comes back when the signed-in user has no org
     * or user id, and a partly filled set if an exception interrupts the loop.
     */
    public static Set<Group> getAllGroups(Context context, String senderId) {
        Set<Group> groupSet = new LinkedHashSet<Group>();
        Cursor cursor = null;

        try {
            if (AuthenticatedUser.currentUser().getOrgID() == null
                    || AuthenticatedUser.currentUser().getUserId() == null) {
                return groupSet;
            }
            cursor = getGroupCursor(context, senderId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues map = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, map);
                        Group group = getGroupField(map);
                        group.getGroupMembers(App.getInstance().getApplicationContext());
                        // getGroupField always returns a new object, so this null check does not
                        // filter anything. A group whose groupId is already in the set is not
                        // added again.
                        if (group != null)
                            groupSet.add(group);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return groupSet;
    }

    /**
     * Collects the groupId of every stored group in the current organization. It returns null, not
     * an empty array, when the query finds no rows, and a partly filled array if a read fails part
     * way.
     */
    public static JSONArray getAllGroupsIds(Context context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }

        JSONArray groupIdsArr = new JSONArray();
        Cursor cursor = null;
        try {
            String[] projection = {"groupId"};

            String selectionCriteria = "orgID =?";
            String[] optionSelectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID()};

            cursor = context.getContentResolver().query(
                    Tables.GroupTableModel.CONTENT_URI, projection, selectionCriteria,
                    optionSelectionArgs, null);

            // On a new cursor, which sits before the first row, moveToNext moves to the first row,
            // just as moveToFirst would. The loop below therefore starts at row one.
            if (cursor == null || !cursor.moveToNext()) {
                return null;
            }

            do {
                String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                groupIdsArr.put(groupId);
            } while (cursor.moveToNext());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return groupIdsArr;
    }

    /**
     * Maps table columns back to fields, with a few renamed columns: groupName becomes name,
     * groupProfilePic becomes profilePicPath, and updateGroupProfileThumbnail becomes
     * updateGroupProfileThumb. The row must contain _ID, isPublic, isAcknowledge,
     * isMuteNotification and isFavorite with values, because these are unboxed directly. members
     * and isDeleted are not set here.
     */
    public static Group getGroupField(ContentValues map) {
        Group group = new Group();
        group.id = map.getAsInteger(BaseColumns._ID);
        group.orgId = map.getAsString("orgID");
        group.name = map.getAsString("groupName");
        group.groupId = map.getAsString("groupId");
        group.imageUpdateDate = map.getAsString("imageUpdateDate");
        group.createdAt = map.getAsString("createdAt");
        group.adminUserId = map.getAsString("adminUserId");
        group.profilePicPath = map.getAsString("groupProfilePic");
        group.allowTransmissionType = map
                .getAsString("allowedTransmissionMediumTypes");
        group.isPublic = map.getAsBoolean("isPublic");
        group.isAcknowledge = map.getAsBoolean("isAcknowledge");

        group.groupProfileKey = map.getAsString("groupProfileKey");
        group.updateGroupProfileKey = map.getAsString("updateGroupProfileKey");
        group.updateGroupProfileThumb = map.getAsString("updateGroupProfileThumbnail");

        Long lastUpdateGroupProfileDate = map.getAsLong("lastUpdateGroupProfileDate");
        // A null date column becomes 0 instead of failing when the Long is unboxed.
        group.lastUpdateGroupProfileDate = lastUpdateGroupProfileDate == null ? 0 : lastUpdateGroupProfileDate;
        group.groupProfileThumbURL = map.getAsString("groupProfileThumbURL");
        // Only the integer 1 counts as muted. 0 or any other value gives false.
        group.isMuteNotification = map.getAsInteger("isMuteNotification") == 1;
        Integer anInt = map.getAsInteger("muteForTimeType");
        // A null column becomes -1, the same "no timed mute" value that cancelMute writes.
        group.muteForTimeType = anInt == null ? -1 : anInt;
        Long aLong = map.getAsLong("startMuteTime");
        group.startMuteTime = aLong == null ? 0 : aLong;
        group.isFavorite = map.getAsInteger("isFavorite") == 1;
        return group;
    }

    /**
     * Deletes everything stored for a group, in this order: guest users' messages, the group row,
     * its member rows, the recent-chat record, and then the chat history. If one step throws, the
     * later steps are skipped and the exception is reported to KinsisLog and logged.
     */
    public static void removeGroupFromDB(Context context, String targetId) {
        try {
            // Remove messages of guest users of this group
            Message.removeAllGuestUsersMessagesOfGroup(targetId);

            String selectionCriteria = "groupId =?";
            String[] selectionArgs = new String[]{targetId};

            // Matches on groupId alone, so a group row with the same id in any organization is
            // removed.
            int rowdelete = context.getContentResolver().delete(
                    Tables.GroupTableModel.CONTENT_URI, selectionCriteria, selectionArgs);

            LogUtility.printInfoMessage(TAG + ": Group :: removeGroup :: Deleted row Id :" + rowdelete);

            // Member rows point to their group through groupRefId, which holds the groupId string.
            // That is why the same targetId argument is reused.
            selectionCriteria = "groupRefId =?";

            context.getContentResolver().delete(
                    Tables.GroupMemberTableModel.CONTENT_URI, selectionCriteria, selectionArgs);

            RecentChatMessage.removeRecentChatRecordForTargetId(targetId);
            Message.deleteSelectedUsersChatHistoryFromDB(context, targetId, true);
        } catch (Exception ex) {
            KinsisLog.sendExceptionLog("Group :: removeGroupFromDB : Exception = " + ex.getMessage());
            ex.printStackTrace();
            LogUtility.printErrorMessage(TAG, ex);
        }
    }

    /**
     * Handles leaving a group. For a public group, only the current user's member row, mute
     * settings, recent chat and history are removed, and the group row stays listed. A non-public
     * group is removed completely. An empty id or an unknown group does nothing and sends no
     * broadcast.
     */
    public static void removeGroupOrLeaveBroadcastFromDB(Context context, String targetId) {
        try {
            if (!TextUtils.isEmpty(targetId)) {
                Group group = Group.getGroupInfo(targetId);

                if (group != null) {
                    if (group.isPublic) {
                        // Removes only the current user's member row. After this, hasJoined
                        // returns false once the members are loaded again.
                        group.removeMemberFromGroupInLocalDB(context, AuthenticatedUser.currentUser().getUserId());
                        // cancelMute writes the whole group row back through update. For a public
                        // group that means only the group row changes, and update sends its own
                        // people/group broadcast.
                        group.cancelMute(context);
                        RecentChatMessage.removeRecentChatRecordForTargetId(targetId);
                        Message.deleteSelectedUsersChatHistoryFromDB(context, targetId, true);

                        // Update list fragment
                        Intent refreshListIntent = new Intent("${applicationId}.ACTION_REFRESH_LIST");
                        App.getInstance().getApplicationContext().sendBroadcast(refreshListIntent);
                    } else {
                        // Non-public groups go through the full removal, which also deletes the
                        // other members' rows.
                        removeGroupFromDB(context, targetId);
                    }

                    // Sent for both the public and non-public branches, after the local changes
                    // are made.
                    ChatManager.sendBroadcastPeopleGroupUpdate(context);
                }
            }
        } catch (Exception ex) {
            KinsisLog.sendExceptionLog("Group :: removeGroupOrLeaveBroadcastFromDB : Exception = " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Deletes this group's member row for memberId and returns the number of rows deleted, which
     * is 0 if the member was not stored. It has no try/catch, so provider exceptions reach the
     * caller.
     */
    public int removeMemberFromGroupInLocalDB(Context context, String memberId) {

        String selectionCriteria = "groupRefId=? AND memberId=?";
        String[] selectionArgs = new String[]{groupId, memberId};

        int rowdelete = context.getContentResolver().delete(
                Tables.GroupMemberTableModel.CONTENT_URI, selectionCriteria, selectionArgs);

        LogUtility.printInfoMessage(TAG + ": Group :: removeMemberFromGroupInLocalDB :: Deleted row Id :" + rowdelete);

        return rowdelete;
    }

    /**
     * Returns the imageUpdateDate column of the first row that matches groupId. Returns null when
     * there is no row, when the column is null, or on error.
     */
    public static String getGroupProfilePhotoUpdateDate(Context context,
                                                        String groupId) {
        String groupProfilePhotoUpdateDate = null;
        Cursor cursor = null;
        try {
            String selectionCriteria = "groupId =?";
            String[] selectionCriteriaArgs = new String[]{groupId};

            cursor = context.getContentResolver().query(Tables.GroupTableModel.CONTENT_URI,
                    null, selectionCriteria, selectionCriteriaArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    groupProfilePhotoUpdateDate = cursor
                            .getString(cursor
                                    .getColumnIndex("imageUpdateDate"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return groupProfilePhotoUpdateDate;
    }

    /**
     * Reads adminUserId from the stored row through the application context. Returns null when the
     * group is not stored or the query fails.
     */
    public static String getGroupAdminId(String targetId) {
        String groupAdminId = null;
        Cursor cursor = null;
        try {
            String selectionCriteria = "groupId =?";
            String[] selectionCriteriaArgs = new String[]{targetId};

            Context context = App.getInstance().getApplicationContext();
            cursor = context.getContentResolver().query(Tables.GroupTableModel.CONTENT_URI,
                    null, selectionCriteria, selectionCriteriaArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    groupAdminId = cursor.getString(cursor
                            .getColumnIndex("adminUserId"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return groupAdminId;
    }

    /**
     * Unlike the other single-column readers, this one defaults to an empty string, so callers get
     * "" for an unknown group. A stored null name is still returned as null.
     */
    public static String getGroupNameFromDB(Context context, String groupId) {
        String groupName = "";

        Cursor cursor = null;
        try {
            String selectionCriteria = "groupId =?";
            String[] selectionCriteriaArgs = new String[]{groupId};

            cursor = context.getContentResolver().query(Tables.GroupTableModel.CONTENT_URI,
                    null, selectionCriteria, selectionCriteriaArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    groupName = cursor.getString(cursor
                            .getColumnIndex("groupName"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return groupName;
    }

    /**
     * True when at least one group row has this groupId, in any organization. A failed query also
     * gives false, so callers such as processGroupData then treat the group as new.
     */
    public static boolean isGroupExist(String groupId) {

        boolean isExist = false;
        Cursor cursor = null;
        try {
            String selectCriteria = "groupId= ?";
            String[] selectionArgs = new String[]{groupId};

            Context context = App.getInstance().getApplicationContext();
            cursor = context.getContentResolver().query(Tables.GroupTableModel.CONTENT_URI,
                    null, selectCriteria, selectionArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    isExist = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)

                cursor.close();
        }
        return isExist;
    }

    /**
     * Writes this object's own imageUpdateDate and profilePicPath to its stored row.
     */
    public boolean updateGroupProfilePictureDateAndPath() {
        return updateGroupProfilePictureDateAndPath(groupId, imageUpdateDate, profilePicPath);
    }

    /**
     * Updates only the picture date and the local file path, the one place where groupProfilePic
     * is written. Returns true when at least one row changed.
     */
    public static boolean updateGroupProfilePictureDateAndPath(String groupId,
                                                               String imageUpdateDate, String filePath) {
        try {
            String selectCriteria = "groupId= ?";
            String[] selectionArgs = new String[]{groupId};

            ContentValues values = new ContentValues();
            values.put("imageUpdateDate", imageUpdateDate);
            values.put("groupProfilePic", filePath);

            Context context = App.getInstance().getApplicationContext();
            int result = context.getContentResolver().update(Tables.GroupTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
            if (result > 0) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Renames every row with this groupId and leaves the other columns unchanged. Returns false
     * when no row matched or the update threw.
     */
    public static boolean updateGroupName(String groupId, String groupName) {
        try {
            String selectCriteria = "groupId =?";
            String[] selectionArgs = new String[]{groupId};

            ContentValues values = new ContentValues();
            values.put("groupName", groupName);

            Context context = App.getInstance().getApplicationContext();

            int result = context.getContentResolver().update(Tables.GroupTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
            if (result > 0) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Saves each member of the given group that has a non-null userId. Members without an id are
     * skipped. group.groupMembers must be non-null, and a failure on one member stops the loop for
     * all that follow.
     */
    public void saveMember(Context context, JSONObject jsonObject, Group group) {
        try {
            for (Member member : group.groupMembers) {
                if (member.userId != null) {
                    member.save(context);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Changes only adminUserId. The number of updated rows is not returned, and errors are just
     * printed.
     */
    public static void updateGroupAdminUserId(String groupId, String adminUserId) {
        try {
            String selectCriteria = "groupId= ?";
            String[] selectionArgs = new String[]{groupId};

            ContentValues values = new ContentValues();
            values.put("adminUserId", adminUserId);

            Context context = App.getInstance().getApplicationContext();
            context.getContentResolver().update(Tables.GroupTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Partial update: only a non-null name, a non-null imageUpdateDate and a non-empty
     * transmission type are written, so fields the server left out keep their stored values.
     * Returns the number of updated rows, or -1 when an exception is caught.
     */
    public int updateGroupNameOrProfileImageDate() {
        try {
            // Selection criteria
            String selectCriteria = "groupId= ?";
            String[] selectionArgs = new String[]{groupId};

            ContentValues values = new ContentValues();
            if (name != null)
                values.put("groupName", name);

            if (imageUpdateDate != null)
                values.put("imageUpdateDate", imageUpdateDate);

            if (!TextUtils.isEmpty(allowTransmissionType))
                values.put("allowedTransmissionMediumTypes", allowTransmissionType);

            Context context = App.getInstance().getApplicationContext();
            return context.getContentResolver().update(Tables.GroupTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Applies one group payload from the server. The group is removed when it exists locally,
     * lists the current user as removed and is not public, or when the server flags it as deleted.
     * Otherwise, if the user is still a member or the group is public, a new group is saved and an
     * existing one updated. For example, if the group exists, the user was removed and the group
     * is public, it is not removed, and the public check sends it to update.
     */
    public static void processGroupData(JSONObject jsonObject) throws JSONException {

        Group group = GroupManager.parseGroupInfoResponse(jsonObject);
        // Computed before any database change, because it decides both the removal and whether the
        // group is saved at all.
        boolean hasMeRemovedFromGroup = Member.hasMeRemovedFromGroup(group.groupMembers);

        boolean isGroupExist = isGroupExist(group.groupId);

        // A new non-public group that already lists the current user as removed fails both this
        // test and the else-if below, so nothing is stored and no activity messages are added.
        boolean isGroupRemoved = ((isGroupExist && hasMeRemovedFromGroup && !group.isPublic) || group.isDeleted);

        if (isGroupRemoved) {
            removeGroupFromDB(App.getInstance().getApplicationContext(), group.groupId);
        } else if (!hasMeRemovedFromGroup || group.isPublic) {
            if (!isGroupExist) {
                // Only a newly created group has its member list filtered to active members. An
                // existing group passes the full parsed list to update, where the member
                // operations handle each entry.
                group.groupMembers = Member.getActiveMembers(group.groupMembers);
                int id = group.save(App.getInstance().getApplicationContext());
                /* Add group activity for creation of group */
                if (id > 0) {
                    addGroupInvitedNotificationMessage(group, jsonObject);
                }
            }
            else {
                // update may itself remove the group, when it is non-public and the current user
                // was removed. Activity messages are still added after that.
                group.update(App.getInstance().getApplicationContext());
                addGroupInvitedNotificationMessage(group, jsonObject);
            }
        }
    }

    /**
     * Turns each entry of the payload's "activity" array into a notification message for the
     * group. A payload without that key does nothing, and an entry that GroupActivity cannot parse
     * is skipped.
     */
    public static void addGroupInvitedNotificationMessage(Group group, JSONObject jsonObject)
            throws JSONException {
        if (jsonObject.has("activity")) {
            JSONArray jsonArray = jsonObject.getJSONArray("activity");
            if (jsonArray != null) {
                // Walks from the last element to the first, so messages are added in reverse array
                // order. For a three-entry array the order is index 2, then 1, then 0.
                for (int index = jsonArray.length() - 1; index > -1; index--) {
                    JSONObject jsonActivity = jsonArray.getJSONObject(index);
                    if (jsonActivity != null) {
                        GroupActivity groupActivity = GroupActivity.createGroupActivityObject(jsonActivity);
                        if (groupActivity != null) {
                            // When an activity names no affected user and the current user sent
                            // it, the sender is recorded as the affected user. Activities from
                            // other senders keep a null affected user.
                            if (groupActivity.getAffectedUserId() == null) {
                                if (Utility.isCurrentUser(groupActivity.getSenderID())) {
                                    groupActivity.setAffectedUserId(groupActivity.getSenderID());
                                }
                            }
                            Message.addGroupActivityNotificationMessage(group.groupId, group.name, groupActivity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the local picture path stored in groupProfilePic for the first matching row. Returns
     * null when the group or the path is absent, or on error.
     */
    public static String getGroupProfilePhotoUriFromLocalDB(Context context, String targetId) {
        String profilePhotoUri = null;
        Cursor cursor = null;
        try {
            String selectionCriteria = "groupId =?";
            String[] selectionCriteriaArgs = new String[]{targetId};

            cursor = context.getContentResolver().query(Tables.GroupTableModel.CONTENT_URI, null, selectionCriteria, selectionCriteriaArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    profilePhotoUri = cursor.getString(cursor
                            .getColumnIndex("groupProfilePic"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return profilePhotoUri;
    }


    /**
     * This method will fetch all the group members.
     *
     * @param context
     */
    private void getGroupMembers(Context context) {
        // Replaces groupMembers with members built from the active member rows. If the query
        // fails, the helper is handed a null list, and the result is whatever
        // Member.getGroupMemberList returns for null.
        groupMembers = Member
                .getGroupMemberList(getGroupMemberListFromDB(context));
    }

    private void getGroupMembers(Context context, int limit) {
        // Same as the unlimited version, but capped at limit members sorted by name.
        groupMembers = Member
                .getGroupMemberList(getGroupMemberListFromDB(context, limit));
    }

    /**
     * This method will pull out the group members corresponding to the group id
     * {@link Group#groupId}, ordered by name and limited to the given count.
     *
     * @param context - Application context
     * @param limit   - maximum number of members
     * @return List of ContentValues having group member details
     */
    @SuppressWarnings("unchecked")
    private ArrayList<ContentValues> getGroupMemberListFromDB(Context context, int limit) {
        ArrayList<ContentValues> contentValues = null;
        Cursor cursor = null;
        try {
            // Selects only live members: the row must belong to this group, isDelete must hold the
            // text "false", and deletedDate must be 0. Deleted and left members are never loaded.
            String selectionCriteria = "groupRefId =? AND isDelete =? AND deletedDate = 0";

            // isDelete is compared with the text "false", the same way getContentValues stores
            // booleans, not with the integer 0.
            String[] selArguments = new String[]{String.valueOf(groupId),
                    Boolean.toString(false)}; // "false" means user is not
            // deleted

            cursor = context.getContentResolver().query(Tables.GroupMemberTableModel.CONTENT_URI_GET_MEMBER_DETAILS,
                    null, selectionCriteria, selArguments, "name ASC LIMIT " + limit);
            // Copies the cursor rows into a list before finally closes the cursor, so the returned
            // values stay usable afterwards.
            contentValues = SynomexHelper.getContentValueFromCursor(cursor,
                    true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return contentValues;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<ContentValues> getGroupMemberListFromDB(Context context) {
        ArrayList<ContentValues> contentValues = null;
        Cursor cursor = null;
        try {
            String selectionCriteria = "groupRefId =? AND isDelete =? AND deletedDate = 0";
            String[] selArguments = new String[]{String.valueOf(groupId),
                    Boolean.toString(false)};

            // Same filter as the limited overload, but with no ordering or limit, so rows come
            // back in whatever order the provider returns them.
            cursor = context.getContentResolver().query(Tables.GroupMemberTableModel.CONTENT_URI_GET_MEMBER_DETAILS, null,
                    selectionCriteria, selArguments, null);
            contentValues = SynomexHelper.getContentValueFromCursor(cursor,
                    true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return contentValues;
    }


    /**
     * Builds a comma-separated preview of member names. Each member uses its stored name, or the
     * looked-up display name when the stored name is empty, and the current user is shown as the
     * "you" label.
     */
    public String getGroupMemberNameList() {

        StringBuilder sbMemberNameList = new StringBuilder();

        int idx;
        int size = 10;
        String name = "";
        String memberNameList = "";
        int index = 0;

        // The loop stops only when index exceeds 10, after names 0 through 10 have been added. A
        // group with 20 members therefore shows 11 names.
        for (Iterator<Member> iter = groupMembers.iterator(); iter.hasNext(); ) {
            if (index > size) {
                break;
            }

            Member member = iter.next();
            name = member.name;

            if (TextUtils.isEmpty(name)) {
                name = User.getDisplayName(App.getInstance().getApplicationContext(), member.userId);
            }

            if (Utility.isCurrentUser(member.userId)) {
                name = Utility.getResString(R.string.label_you);
            }

            sbMemberNameList.append(name);
            sbMemberNameList.append(", ");
            index++;
        }

        // Cuts the text at the last comma to drop the trailing separator. For example, "Ann, Bob,
        // " has its last comma at index 8, giving "Ann, Bob". An empty member list gives idx -1,
        // and the result stays "".
        idx = sbMemberNameList.lastIndexOf(",");
        if (idx > 0) {
            memberNameList = sbMemberNameList.substring(0, idx);
        }

        return memberNameList;
    }

    /*
   This method is used to generate list of member.
    */
    public List<String> getGroupMemberIdList() {
        List<String> listOfMemberIds = new ArrayList<String>();
        for (Member member : groupMembers) {

            // Other that authenticate user
            if (!AuthenticatedUser.currentUser().isAuthenticatedUser(
                    member.userId)) {
                listOfMemberIds.add(member.userId);
            }
        }
        return listOfMemberIds;
    }

    /**
     * A non-public group always returns false. For a public group, the result is true only when
     * the current user's id is among the currently loaded members. A limited load can leave the
     * user out, and then this returns false.
     */
    public boolean hasJoined() {
        boolean hasJoined = false;
        if (!isPublic) {
            return hasJoined;
        } else {
            if (groupMembers != null && !groupMembers.isEmpty()) {
                AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
                for (Member member : groupMembers) {
                    // Calls equals on each member's userId, so every loaded member of a public
                    // group needs a non-null userId.
                    if (member.userId.equals(authenticatedUser.getUserId())) {
                        hasJoined = true;
                        break;
                    }
                }
            }
        }
        return hasJoined;
    }

    /**
     * Returns the groups whose name contains the given search text.
     *
     * @param nameStartsWith - Text to be contained in the group name
     * @return List of matching groups, or null if none
     */
    public static ArrayList<Group> getGroupListForMatchSearchText(String nameStartsWith) {
        ArrayList<Group> groupArrayList = null;
        Cursor cursor = null;

        try {

            Organization mOrganization = Organization.currentOrganization(App.getInstance()
                    .getApplicationContext());
            String orgId = "";

            // An organization with no id searches with orgID set to "", which matches only rows
            // stored with an empty orgID.
            if (TextUtils.isEmpty(mOrganization.getId())) {
                orgId = "";
            } else {
                orgId = mOrganization.getId();
            }

            String selectionCriteria = "orgID =?"
                    + " AND "
                    + "groupName Like ?";

            String[] secArgument = null;

            // Regular users search every stored group in the organization. The row filter below
            // then drops public groups they have not joined.
            if (!AuthenticatedUser.currentUser().isGuestUser()) {
                secArgument = new String[]{orgId, "%" + nameStartsWith + "%"};
            } else {
                // Guest users are limited in SQL to non-public groups where they have a member
                // row, so public groups never reach the filter below for them.
                selectionCriteria += " AND groupId IN (SELECT groupId FROM Groups WHERE isPublic =? AND"
                        + " groupId IN (SELECT groupRefId FROM GroupMember WHERE memberId =? ))";
                secArgument = new String[]{orgId, "%" + nameStartsWith + "%", Boolean.toString(false), AuthenticatedUser
                        .currentUser().getUserId()};
            }

            ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();

            cursor = cr.query(Tables.GroupTableModel.CONTENT_URI, null, selectionCriteria,
                    secArgument, "groupName ASC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    groupArrayList = new ArrayList<>();
                    do {
                        // Loads every active member of each matching group, which the hasJoined
                        // check below needs.
                        Group group = Group.getGroup(cursor);
                        if (group != null)
                            if (!group.isPublic || group.hasJoined())
                                groupArrayList.add(group);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return groupArrayList;
    }


    /**
     * Reads only the three mute columns of the first row that matches groupId. The group counts as
     * muted when the flag is 1, when the type is 3, or when a timed mute is still running. An
     * active timed mute gives true even when the flag is 0. An unknown group or a query error
     * gives false.
     */
    public static boolean isMuteForGroup(Context context, String groupId) {
        boolean isMuteForTempTime = false;
        Cursor cursor = null;
        try {
            String selectionCriteria = "groupId =?";
            String[] selArguments = new String[]{groupId};

            String[] projection = new String[]{"isMuteNotification", "muteForTimeType", "startMuteTime"};

            cursor = context.getContentResolver().query(Tables.GroupTableModel.CONTENT_URI,
                    projection, selectionCriteria, selArguments, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int anInt = cursor.getInt(cursor.getColumnIndex("isMuteNotification"));
                    if (anInt == 1)
                        isMuteForTempTime = true;
                    else
                        isMuteForTempTime = false;

                    int muteForTimeType = cursor.getInt(cursor.getColumnIndex("muteForTimeType"));
                    long startMuteTime = cursor.getLong(cursor.getColumnIndex("startMuteTime"));
                    // Type 3 is treated as muted with no time check. Other types go through
                    // isMuteForInterval.
                    if (muteForTimeType == 3 || isMuteForInterval(muteForTimeType, startMuteTime)) {
                        isMuteForTempTime = true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isMuteForTempTime;
    }

    /**
     * Types 0, 1 and 2 pick a window, and any other type gives a window of 0. For example, type 0
     * started two hours ago has 7,200,000 ms elapsed, which is less than 28,800,000, so it returns
     * true. After cancelMute, with type -1 and start 0, the elapsed time is at least 0, so it
     * returns false. A startMuteTime in the future always counts as muted.
     */
    public static boolean isMuteForInterval(int muteForTimeType, long startMuteTime) {
        long muteInterval = 0;
        if (muteForTimeType == 0) {
            muteInterval = 28800000L; // 8 hours
        } else if (muteForTimeType == 1) {
            muteInterval = 604800000L; // 1 week
        } else if (muteForTimeType == 2) {
            muteInterval = 31449600000L; // 52 weeks
        }

        long curentTime = System.currentTimeMillis();
        // Returns true while the elapsed time is strictly less than the window. At exactly the
        // window length it returns false.
        return !((curentTime - startMuteTime) >= muteInterval);
    }

    /**
     * Returns true when the given id has a member row in at least one stored group, in any
     * organization. It does not check whether that id belongs to a guest. A query error returns
     * false.
     */
    public static boolean hasGuestUserInGroups(String guestUserId) {
        boolean is_GuestUser = false;
        Cursor cursor = null;
        try {
            String selectionCriteria = "groupId IN (SELECT groupRefId FROM GroupMember WHERE memberId =?)";
            String[] selArguments = new String[]{guestUserId};

            Context context = App.getInstance().getApplicationContext();

            cursor = context.getContentResolver().query(Tables.GroupTableModel.CONTENT_URI,
                    null, selectionCriteria, selArguments, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    is_GuestUser = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return is_GuestUser;
    }

    /**
     * Clears the timed mute in memory and then writes the whole group back through update.
     * isMuteNotification is left unchanged. For a non-public group with members loaded, update
     * also syncs member rows and may remove the group if the current user is no longer a member.
     */
    public void cancelMute(Context context) {
        this.muteForTimeType = -1;
        this.startMuteTime = 0;
        update(context);
    }

    /**
     * Returns the current organization's groups that have isFavorite equal to 1, each wrapped as a
     * FavouriteItem with all its members loaded. CursorLoader.loadInBackground runs the query on
     * the calling thread. No rows give an empty list, not null.
     */
    public static ArrayList<IFavouriteItem> getAllFavouriteGroupOrBroadcast(Context context) {
        ArrayList<IFavouriteItem> groupArrayList = null;
        Cursor c = null;

        try {
            groupArrayList = new ArrayList<IFavouriteItem>();

            String selectionCriteria = "orgID =? AND isFavorite = 1";
            String[] selArguments = new String[]{AuthenticatedUser.currentUser()
                    .getOrgID()};

            CursorLoader groupLoader = new CursorLoader(context,
                    Tables.GroupTableModel.CONTENT_URI, null, selectionCriteria,
                    selArguments, null);

            c = groupLoader.loadInBackground();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Group group = Group.getGroup(c);
                        groupArrayList.add(new FavouriteItem(group));
                    }
                    while (c.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return groupArrayList;

    }


    /**
     * Loads either all public groups of the organization or the non-public groups the
     * current user is a member of, and builds the list of data from them.
     *
     * @param context  - Application context
     * @param isPublic - boolean flag to determine for which type of list(Group/Broadcast)
     *                 need to fetch the data from db/cursor.
     * @return List of group
     */
    public static ArrayList<UserInfo> getAllGroupOrBroadcast(Context context, boolean isPublic) {
        ArrayList<UserInfo> groupArrayList = null;
        Cursor c = null;

        try {
            groupArrayList = new ArrayList<>();

            String selectionCriteria = "isPublic =? AND orgID =?";
            String[] selArguments = new String[]{Boolean.toString(isPublic), AuthenticatedUser.currentUser()
                    .getOrgID()};

            // Public groups are listed for the whole organization whether or not the user joined
            // them, so hasJoined on each entry tells a caller whether the user is a member.
            if (isPublic) {
                selArguments = new String[]{Boolean.toString(isPublic),
                        AuthenticatedUser.currentUser().getOrgID()};
            } else {
                selectionCriteria += " AND groupId IN (SELECT GroupMember.groupRefId "
                        + "FROM GroupMember WHERE GroupMember.memberId =?)";
                selArguments = new String[]{Boolean.toString(isPublic),
                        AuthenticatedUser.currentUser().getOrgID(), AuthenticatedUser
                        .currentUser().getUserId()};
            }

            // Sorts with LOWER(groupName), so names are ordered without regard to case. For
            // example, "alpha" comes before "Beta".
            CursorLoader groupLoader = new CursorLoader(context,
                    Tables.GroupTableModel.CONTENT_URI, null, selectionCriteria,
                    selArguments, "LOWER(groupName) Asc");

            c = groupLoader.loadInBackground();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // Loads every active member, because getGroupMemberNameList and hasJoined
                        // below both read groupMembers.
                        Group group = Group.getGroup(c);
                        if (group != null) {

                            UserInfo userInfo = new UserInfo();
                            userInfo.userId = group.groupId;
                            userInfo.isGroup = true;
                            userInfo.groupId = group.groupId;
                            userInfo.name = group.name;
                            userInfo.status = group.getGroupMemberNameList();
                            userInfo.profileThumbURL = group.groupProfileThumbURL;
                            userInfo.isGroupAdmin = group.isGroupAdmin();
                            userInfo.isPublic = group.isPublic;
                            userInfo.photoUri = group.profilePicPath;
                            userInfo.hasJoined = group.hasJoined();
                            userInfo.startMuteTime = group.startMuteTime;
                            userInfo.muteForTimeType = group.muteForTimeType;
                            groupArrayList.add(userInfo);
                        }
                    }
                    while (c.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return groupArrayList;
    }

    /**
     * Lists summaries of the groups the current user belongs to in the current organization,
     * sorted by name without regard to case. A null context throws. Missing org or user ids give
     * an empty list.
     */
    public static ArrayList<UserInfo> getAllGroupsDetails(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }

        Cursor c = null;
        ArrayList<UserInfo> userInfoMinList = new ArrayList<>();

        try {
            if (AuthenticatedUser.currentUser().getOrgID() == null
                    || AuthenticatedUser.currentUser().getUserId() == null) {
                return userInfoMinList;
            }

            String selectionCriteria = "orgID =? AND groupId IN (SELECT GroupMember.groupRefId "
                    + "FROM GroupMember WHERE GroupMember.memberId =?)";

            String[] secArgument = new String[]{AuthenticatedUser.currentUser().getOrgID(),
                    AuthenticatedUser.currentUser().getUserId()};

            // Guest users only see non-public groups
            if (AuthenticatedUser.currentUser().isGuestUser()) {
                // Guest users get the extra isPublic = "false" condition and a third argument in
                // matching order, so they see only non-public groups.
                selectionCriteria += " AND isPublic =?";
                secArgument = new String[]{AuthenticatedUser.currentUser().getOrgID(),
                        AuthenticatedUser.currentUser().getUserId(), Boolean.toString(false)};
            }

            c = context.getContentResolver().query(Tables.GroupTableModel.CONTENT_URI,
                    null, selectionCriteria, secArgument, "LOWER(groupName) Asc");

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Group group = Group.getGroup(c);
                        if (group != null) {
                            UserInfo userInfo = new UserInfo();
                            userInfo.userId = group.groupId;
                            userInfo.isGroup = true;
                            userInfo.groupId = group.groupId;

                            userInfo.isFavorite = group.isFavorite;

                            userInfo.name = group.name;
                            userInfo.status = group.getGroupMemberNameList();
                            userInfo.profileThumbURL = group.groupProfileThumbURL;
                            userInfoMinList.add(userInfo);
                        }
                    }
                    while (c.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return userInfoMinList;

    }

    /**
     * Creates a map from the starting char of the group name to the list of groups whose
     * name starts with it ("#" for names not starting with a letter), sorted by
     * SelectPeopleFragment.SORT_BY_NAME_FIELD.
     *
     * @param cursor
     * @return
     */
    public static TreeMap<String, ArrayList<Group>> getAllGroupsIndexedMapListFromCursor(Cursor cursor) {
        Map<String, ArrayList<Group>> groupMap = new LinkedHashMap<String, ArrayList<Group>>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Here limit is the number of group member detail.
                    Group group = getGroup(cursor, 10);

                    if (group != null) {
                        String key;
                        if (Utility.isEmpty(group.name))
                            key = "";
                        else
                            key = String.valueOf(group.name.charAt(0))
                                    .toLowerCase();

                        // Character.isLetter accepts letters from any script, so a name such as
                        // "Ébène" gets its own key "é", not "#".
                        if (TextUtils.isEmpty(key) || !Character.isLetter(key.charAt(0)))
                            key = "#";

                        /**
                         * Map consist with key & its associated list
                         * containing all the Group whose first
                         * character of group name is same
                         */

                        if (groupMap.containsKey(key)) {
                            /**
                             * Add Group to the list of the key
                             */
                            groupMap.get(key).add(group);
                        } else {
                            /**
                             * Add list of Group to the map with key & add
                             * current Group to the list
                             */
                            ArrayList<Group> infoList = new ArrayList<>();
                            infoList.add(group);
                            groupMap.put(key, infoList);
                        }
                    }

                } while (cursor.moveToNext());
            }
        }

        /**
         * TreeMap to store values of the map
         */

        TreeMap<String, ArrayList<Group>> groupTreeMap = new TreeMap<>(SelectPeopleFragment.SORT_BY_NAME_FIELD);

        /**
         * Copy all data from the map into TreeMap
         */
        groupTreeMap.putAll(groupMap);

        return groupTreeMap;
    }

    /**
     * Returns an open cursor over the current organization's groups in which senderId has a member
     * row. The caller must close it. It may be null when the provider returns no cursor.
     */
    public static Cursor getGroupCursor(Context context, String senderId) {
        String selectionCriteria = "orgID =? AND groupId IN (SELECT GroupMember.groupRefId "
                + "FROM GroupMember WHERE GroupMember.memberId =?)";

        String[] secArgument = new String[]{AuthenticatedUser.currentUser().getOrgID(),
                senderId};

        return context.getContentResolver().query(Tables.GroupTableModel.CONTENT_URI,
                null, selectionCriteria, secArgument, null);
    }

    /**
     * This method is responsible to fetch details of group members from DB.
     *
     * @return List of UserInfo object.
     */
    public ArrayList<UserInfo> getGroupMemberDatails() {
        ArrayList<UserInfo> memberList = new ArrayList<>();

        // The cast works because getGroupMemberIdList builds an ArrayList, so the null check below
        // never fails.
        ArrayList<String> arrayList = (ArrayList<String>) getGroupMemberIdList();
        if (arrayList != null) {
            for (String userId : arrayList) {
                UserInfo userInfo = UserInfo.getUserInfoByTarget(userId);
                if (userInfo != null) {
                    memberList.add(userInfo);
                }
            }
        }

        return memberList;
    }
}
