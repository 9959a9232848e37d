/*
 * Records group events such as renames, photo changes, members joining or leaving and admin
 * changes, applies them to the locally stored group, and replaces the text of the chat message
 * that carried them with a readable notification. Activity JSON comes in two shapes: descriptive
 * keys, read by the plain methods, and numeric keys, read by the SN methods, which take group name
 * and visibility from a passed Group instead. Each method that takes a Message saves a
 * GroupActivity row through the content resolver before it builds the notification text. The
 * helpers at the bottom carry out the member and photo changes and broadcast them to the UI.
 */
package com.synomex.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.AppTrackerActivity;
import com.synomex.R;
import com.synomex.constant.AppConstant;
import com.synomex.database.Tables;
import com.synomex.delegate.ICacheable;
import com.synomex.fragment.GroupInfoFragment;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupManager;
import com.synomex.utils.FileUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity implements ICacheable {
    private String messageId;
    private String senderName;
    private String senderID;
    private String senderPhone;
    private String affectedUserId;
    /**
     * Holds ACTIVITY_TYPE_NONE when the parsed JSON had no type.
     */
    private int activityType;

    public GroupActivity() {
    }

    public String getMessageId() {
        return messageId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderID() {
        return senderID;
    }

    public String getSenderPhone() {
        return senderPhone;
    }

    public String getAffectedUserId() {
        return affectedUserId;
    }

    public int getActivityType() {
        return activityType;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public void setSenderPhone(String senderPhone) {
        this.senderPhone = senderPhone;
    }

    public void setAffectedUserId(String affectedUserId) {
        this.affectedUserId = affectedUserId;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    /**
     * Inserts the values from buildContentValues into the group activity table through the
     * application content resolver. Errors are printed, not thrown, and the method returns -1 in
     * every case, so it gives no row id.
     */
    @Override
    public int save(Context context) {
        try {
            ContentValues groupActivityTableContent = buildContentValues();
            context.getApplicationContext().getContentResolver().insert(Tables.GroupActivityTableModel.CONTENT_URI, groupActivityTableContent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    public ContentValues buildContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("activityMessageID", this.messageId);
        contentValues.put("senderUserId", this.senderID);
        contentValues.put("senderUserName", this.senderName);
        contentValues.put("senderPhone", this.senderPhone);
        contentValues.put("activityType", this.activityType);
        contentValues.put("affectedUserID", this.affectedUserId);
        return contentValues;
    }

    /**
     * Reads the nested object stored under the key named by activityObj; a missing or empty nested
     * object gives null rather than a GroupActivity with every field empty.
     */
    public static GroupActivity parseActivityJsonObject(String activityObj, JSONObject jsonObject) throws JSONException {
        JSONObject activity = (JSONObject)Utility.getJsonObjectValue(jsonObject, activityObj);
        if(activity == null || activity.length() == 0)
            return null;

        return createGroupActivityObject(activity);
    }

    /**
     * Copies the descriptive keys one to one; a missing string key leaves its field null, and a
     * missing activityType becomes ACTIVITY_TYPE_NONE.
     */
    public static GroupActivity createGroupActivityObject(JSONObject activity) throws  JSONException{
        String activityMessageID = (String) Utility.getJsonObjectValue(activity, "messageID");
        String senderUserId = (String) Utility.getJsonObjectValue(activity, "senderUserID");
        String senderName = (String) Utility.getJsonObjectValue(activity, "senderName");
        String senderPhone = (String) Utility.getJsonObjectValue(activity, "senderPhone");
        String affectedUserID = (String) Utility.getJsonObjectValue(activity, "affectedUserID");
        Integer activityType = (Integer) Utility.getJsonObjectValue(activity, "activityType");

        GroupActivity groupActivity = new GroupActivity();
        groupActivity.setMessageId(activityMessageID);
        groupActivity.setSenderID(senderUserId);
        groupActivity.setSenderName(senderName);
        groupActivity.setSenderPhone(senderPhone);
        groupActivity.setAffectedUserId(affectedUserID);
        groupActivity.setActivityType(activityType != null ? activityType : AppConstant.ActivityType.ACTIVITY_TYPE_NONE);
        return groupActivity;
    }

    // Activity types: 1 = group created, 2 = profile image changed, 3 = title changed,
    // 4 = member added, 5 = member removed, 6 = admin changed. Chat type 2 is a group chat.
    public static Message parseAndSaveActivityFromGetChatMessageResponse(Message outGoingMessage, JSONObject activityObj) throws JSONException {
        // Returns null only when removing a member leaves a public group that the current user has
        // not joined, so callers must handle a null result; every other path returns the same
        // message with its text replaced by the notification.
        String affectedUser = (String) Utility.getJsonObjectValue(activityObj, "affectedUserID");
        Integer activityType = (Integer) Utility.getJsonObjectValue(activityObj, "activityType");
        if (activityType == null) activityType = AppConstant.ActivityType.ACTIVITY_TYPE_NONE;
        String groupName = (String) Utility.getJsonObjectValue(activityObj, "groupName");

        String affectedUserName = "";

        // isPublic takes either an integer flag or a boolean: integer 1 gives true and any other
        // integer false, so {"isPublic":0} gives false. A value that is not an integer is read as
        // a boolean, and an absent key leaves false.
        boolean isPublic = false;
        Object isPublicObject = Utility.getJsonObjectValue(activityObj, "isPublic");
        if (isPublicObject != null) {
            if (isPublicObject instanceof Integer) {
                int isPublicInt = activityObj.getInt("isPublic");
                isPublic = isPublicInt == 1 ? true : false;
            }else
                isPublic = Utility.getJsonObjectBooleanValue(activityObj, "isPublic");
        }

        // The group changes run only for group chats; for other chat types the activity is still
        // saved and the text still built.
        if(outGoingMessage.getChatType() == Message.CHAT_TYPE_GROUP) {

            AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
            // Looked up locally by the message target; null means this device has no stored copy
            // of the group.
            Group group = Group.getGroupInfo(outGoingMessage.getTarget());
            if(group != null){
                // Each matched type is applied to the stored group before the activity is saved
                // and the text built.
                if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_NAME_CHANGED){
                    Group.updateGroupName(group.groupId, groupName);
                    Utility.updateProfileBroadcastReceiver(group.groupId,groupName);
                }else if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_PHOTO_CHANGED){
                    updateGroupProfilePhoto(group,activityObj);
                }else if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_MEMBER_REMOVED){
                    removeMemberFromGroup(group,affectedUser);
                    // Read again because removing the current user deletes the group locally,
                    // which gives null here; a group that still exists, is public and is not
                    // joined suppresses the message.
                    group = Group.getGroupInfo(outGoingMessage.getTarget());
                    if(group != null && group.isPublic && !group.hasJoined()){
                        outGoingMessage = null;
                        return outGoingMessage;
                    }
                }else if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_MEMBER_ADDED){
                    addMemberToGroup(group,affectedUser);
                }else if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_ADMIN_CHANDED){
                    group.adminUserId = affectedUser;
                    // For an admin change, the group-name slot passed to the notification builder
                    // carries the sender's username instead.
                    groupName = outGoingMessage.getSenderUsername();
                    group.update(App.getInstance().getApplicationContext());
                }
            }else{
                // With no local group, full group info is requested through GroupManager only when
                // the current user was added, the current user was named in a creation event, or a
                // public group was created; the activity is saved below either way.
                if((activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_MEMBER_ADDED && authenticatedUser.isAuthenticatedUser(affectedUser))
                        || (activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_CREATED && authenticatedUser.isAuthenticatedUser(affectedUser))
                        || (activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_CREATED && isPublic)) {
                    GroupManager.getInstance().getGroupInfo(outGoingMessage.getTarget());
                }
            }
        }

        // The saved row takes its message id and sender from the chat message; name and phone are
        // not set here.
        GroupActivity groupActivity = new GroupActivity();
        groupActivity.setMessageId(outGoingMessage.getMessageId());
        groupActivity.setSenderID(outGoingMessage.getSender());
        groupActivity.setAffectedUserId(affectedUser);
        groupActivity.setActivityType(activityType);
        groupActivity.save(App.getInstance().getApplicationContext());

        // For renames, photo changes and creation the sender is the subject of the text, and
        // otherwise the affected user is. For example, a member-added event from A about B names
        // B, while a rename by A names A.
        String targetUser = affectedUser;
        if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_NAME_CHANGED || activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_PHOTO_CHANGED || activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_CREATED)
            targetUser = outGoingMessage.getSender();

        affectedUserName = getUserNameBySender(targetUser);
        String adminName = getUserNameBySender(outGoingMessage.getSender());

        String activityMessage = Message.buildGroupActivityNotificationMessage(activityType, outGoingMessage.getSender(), groupName, affectedUserName,
                    isPublic, adminName,targetUser);

        // Replaces the message text in place; the same Message object is returned.
        outGoingMessage.getMessageText().setMsgData(activityMessage);

        return outGoingMessage;
    }

    /**
     * Same flow as parseAndSaveActivityFromGetChatMessageResponse for the numeric-key payload: "0"
     * is the type and "2" the affected user. Group name and visibility come from the passed group,
     * not the JSON, and the group is not looked up by the message target before the changes are
     * applied.
     */
    public static Message parseAndSaveActivityFromGetChatMessageResponseSN(Message outGoingMessage, JSONObject activityObj,Group group) throws JSONException {
        String affectedUser = (String) Utility.getJsonObjectValue(activityObj, "2");
        Integer activityType = (Integer) Utility.getJsonObjectValue(activityObj, "0");
        if (activityType == null) activityType = AppConstant.ActivityType.ACTIVITY_TYPE_NONE;

        String groupName = "";
        String affectedUserName = "";

        boolean isPublic = false;
        if(outGoingMessage.getChatType() == Message.CHAT_TYPE_GROUP) {

            AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
            if(group != null){
                groupName = group.name;
                isPublic = group.isPublic;
                if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_NAME_CHANGED){
                    Group.updateGroupName(group.groupId, group.name);
                    Utility.updateProfileBroadcastReceiver(group.groupId,group.name);
                }else if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_PHOTO_CHANGED){
                    updateGroupProfilePhoto(group,activityObj);
                }else if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_MEMBER_REMOVED){
                    removeMemberFromGroup(group,affectedUser);
                    // Looked up again by target because the passed group object does not show a
                    // local deletion caused by removing the current user.
                    Group groupInfo = Group.getGroupInfo(outGoingMessage.getTarget());
                    if(groupInfo != null && groupInfo.isPublic && !groupInfo.hasJoined()){
                        outGoingMessage = null;
                        return outGoingMessage;
                    }
                }else if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_MEMBER_ADDED){
                    addMemberToGroup(group,affectedUser);
                }else if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_ADMIN_CHANDED){
                    group.adminUserId = affectedUser;
                    // As in the other variant, the sender's username fills the group-name slot for
                    // an admin change.
                    groupName = outGoingMessage.getSenderUsername();
                    group.update(App.getInstance().getApplicationContext());
                }
            }else{
                if((activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_MEMBER_ADDED && authenticatedUser.isAuthenticatedUser(affectedUser))
                        || (activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_CREATED && authenticatedUser.isAuthenticatedUser(affectedUser))
                        || (activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_CREATED && isPublic)) {
                    GroupManager.getInstance().getGroupInfo(outGoingMessage.getTarget());
                }
            }
        }

        GroupActivity groupActivity = new GroupActivity();
        groupActivity.setMessageId(outGoingMessage.getMessageId());
        groupActivity.setSenderID(outGoingMessage.getSender());
        groupActivity.setAffectedUserId(affectedUser);
        groupActivity.setActivityType(activityType);
        groupActivity.save(App.getInstance().getApplicationContext());

        String targetUser = affectedUser;
        if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_NAME_CHANGED || activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_PHOTO_CHANGED || activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_CREATED)
            targetUser = outGoingMessage.getSender();

        affectedUserName = getUserNameBySender(targetUser);
        String adminName = getUserNameBySender(outGoingMessage.getSender());

        String activityMessage = Message.buildGroupActivityNotificationMessage(activityType, outGoingMessage.getSender(), groupName, affectedUserName,
                isPublic, adminName,targetUser);

        outGoingMessage.getMessageText().setMsgData(activityMessage);

        return outGoingMessage;
    }

    /**
     * Saves the activity and builds the notification text without touching the stored group or its
     * members, so it never returns null; groupName and isPublic are read from the JSON as in
     * parseAndSaveActivityFromGetChatMessageResponse.
     */
    public static Message parseActivityMessageOfGroupFromResponse(Message outGoingMessage, JSONObject activityObj , String groupAdminId) throws JSONException {
        String affectedUser = (String) Utility.getJsonObjectValue(activityObj, "affectedUserID");
        Integer activityType = (Integer) Utility.getJsonObjectValue(activityObj, "activityType");
        if (activityType == null) activityType = AppConstant.ActivityType.ACTIVITY_TYPE_NONE;
        String groupName = (String) Utility.getJsonObjectValue(activityObj, "groupName");

        String affectedUserName = "";

        boolean isPublic = false;
        Object isPublicObject = Utility.getJsonObjectValue(activityObj, "isPublic");
        if (isPublicObject != null) {
            if (isPublicObject instanceof Integer) {
                int isPublicInt = activityObj.getInt("isPublic");
                isPublic = isPublicInt == 1 ? true : false;
            }else
                isPublic = Utility.getJsonObjectBooleanValue(activityObj, "isPublic");
        }

        GroupActivity groupActivity = new GroupActivity();
        groupActivity.setMessageId(outGoingMessage.getMessageId());
        groupActivity.setSenderID(outGoingMessage.getSender());
        groupActivity.setAffectedUserId(affectedUser);
        groupActivity.setActivityType(activityType);
        groupActivity.save(App.getInstance().getApplicationContext());
        String targetUser = affectedUser;
        if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_NAME_CHANGED || activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_PHOTO_CHANGED || activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_CREATED)
            targetUser = outGoingMessage.getSender();

        affectedUserName = getUserNameBySender(targetUser);
        String adminName = getUserNameBySender(outGoingMessage.getSender());

        String activityMessage = Message.buildGroupActivityNotificationMessage(activityType, outGoingMessage.getSender(), groupName, affectedUserName,
                        isPublic, adminName,targetUser);

        outGoingMessage.getMessageText().setMsgData(activityMessage);

        return outGoingMessage;
    }

    /**
     * Numeric-key counterpart of the method above. When group is null the activity is still saved,
     * but the message text is left as it was, since name and visibility come only from the group.
     */
    public static Message parseActivityMessageOfGroupFromResponseSN(Message outGoingMessage, JSONObject activityObj , String groupAdminId,Group group) throws JSONException {
        String affectedUser = (String) Utility.getJsonObjectValue(activityObj, "2");
        Integer activityType = (Integer) Utility.getJsonObjectValue(activityObj, "0");
        if (activityType == null) activityType = AppConstant.ActivityType.ACTIVITY_TYPE_NONE;

        GroupActivity groupActivity = new GroupActivity();
        groupActivity.setMessageId(outGoingMessage.getMessageId());
        groupActivity.setSenderID(outGoingMessage.getSender());
        groupActivity.setAffectedUserId(affectedUser);
        groupActivity.setActivityType(activityType);
        groupActivity.save(App.getInstance().getApplicationContext());

        String targetUser = affectedUser;
        if(activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_NAME_CHANGED || activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_PHOTO_CHANGED || activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_CREATED)
            targetUser = outGoingMessage.getSender();

        String affectedUserName = getUserNameBySender(targetUser);
        String adminName = getUserNameBySender(outGoingMessage.getSender());
        if(group != null){

            String activityMessage = Message.buildGroupActivityNotificationMessage(activityType, outGoingMessage.getSender(), group.name, affectedUserName,
                    group.isPublic, adminName,targetUser);

            outGoingMessage.getMessageText().setMsgData(activityMessage);

        }
        return outGoingMessage;
    }

    /**
     * Looks up the target group locally to supply its admin id, or null when the group is not
     * stored.
     */
    public static Message parseActivityMessageOfGroupFromResponse(Message outGoingMessage, JSONObject activityObj) throws JSONException {
        Group group = Group.getGroupInfo(outGoingMessage.getTarget());
        return parseActivityMessageOfGroupFromResponse(outGoingMessage, activityObj, group == null ? null : group.adminUserId);
    }
    /**
     * Passes the given group's admin id, or null for a null group, along with the group itself.
     */
    public static Message parseActivityMessageOfGroupFromResponseSN(Message outGoingMessage, JSONObject activityObj, Group group) throws JSONException {
        return parseActivityMessageOfGroupFromResponseSN(outGoingMessage, activityObj, group == null ? null : group.adminUserId,group);
    }


    /**
     * An empty or null sender gives an empty string; the current user gets the localized label_you
     * string, and anyone else the display name resolved through User.
     */
    private static String getUserNameBySender(String sender) {
        String displayName = "";
        if (TextUtils.isEmpty(sender))
            return displayName;

        if (Utility.isCurrentUser(sender))
            displayName = App.getInstance().getApplicationContext().getResources().getString(R.string.label_you);
        else
            displayName = User.getDisplayName(App.getInstance().getApplicationContext(), sender);
        return displayName;
    }

    /**
     * Stores the new image key and sets imageUpdateDate to the current time as a UTC ISO string.
     * When a thumbnail key is present and differs from the stored one, the cached bitmap for the
     * group id, the old thumbnail file and the local full picture are removed before the new URL
     * is stored. For example, stored A and incoming B clears A's files, while incoming A keeps
     * them. The group row is updated in either case.
     */
    private static void updateGroupProfilePhoto(Group group, JSONObject json) throws JSONException {
        String groupProfileImageKey = (String) Utility.getJsonObjectValue(json, "groupProfileImage");
        group.groupProfileKey = groupProfileImageKey;
        group.imageUpdateDate = Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        if (json.has("groupProfileThumb")) {
            String thumbURL = (String) Utility.getJsonObjectValue(json, "groupProfileThumb");
            if (thumbURL != null && !thumbURL.equals(group.groupProfileThumbURL)) {

                App.getInstance().removeBitmapToMemoryCache(group.groupId);

                Utility.deleteProfileThumbFile(group.groupProfileThumbURL);
                if (FileUtility.isFileExist(group.profilePicPath)) {
                    FileUtility.deleteFileFromPath(group.profilePicPath);
                }
            }
            // Assigned whether or not it changed.
            group.groupProfileThumbURL = thumbURL;
        }
        group.update(App.getInstance().getApplicationContext());
    }

    /**
     * Broadcasts the removal first, then branches on whether the current user is the one removed.
     */
    public static void removeMemberFromGroup(Group group, String affectedUser) {

        Member removeGroupMember = Member.createMemberObject(affectedUser, group.groupId);

        GroupInfoFragment.sendBroadcastAddOrRemoveGroupMember(App.getInstance().getApplicationContext(), "${applicationId}.GROUP_MEMBER_REMOVED", removeGroupMember);

        // Looked up before the member row is deleted.
        User user = User.getUserForId(removeGroupMember.userId);

        // When the current user is removed, the whole group is dropped locally instead of just one
        // member row.
        if (AuthenticatedUser.currentUser().isAuthenticatedUser(removeGroupMember.userId)) {
            Group.removeGroupOrLeaveBroadcastFromDB(App.getInstance().getApplicationContext(), group.groupId);

            if (AuthenticatedUser.currentUser().isGuestUser()) {
                // a removed guest user loses all local chat data and is logged out
                RecentChatMessage.deleteAllRecentMessages();
                Message.removeAllMessagesForUser(user);
                AppTrackerActivity.logoutUser();
            } else {
                // A registered user is sent back to the recent chat list, with the group id
                // carried as an extra.
                Intent intent = new Intent("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT");
                intent.putExtra("extra_group_unikey", group.groupId);
                App.getInstance().getApplicationContext().sendBroadcast(intent);
            }
        } else {
            // Another member was removed, so only their member row is deleted. Conversation data
            // is cleared only when the current user is a guest or the removed user is a guest, and
            // each case is followed by a close-window broadcast.
            removeGroupMember.delete(App.getInstance().getApplicationContext());

            if (AuthenticatedUser.currentUser().isGuestUser()) {
                // clear user conversation
                Message.removeAllMessagesForUser(user);
                //after this it will close window if group is already open
                App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.ACTION_CLOSED_WINDOW"));
            } else if (user != null && user.isGuestUser()) {
                // clear guest user data
                Message.removeAllMessagesForGuestUser(user);
                App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.ACTION_CLOSED_WINDOW"));
            }
        }
        // Runs on every path, so people and group lists refresh after any removal.
        ChatManager.sendBroadcastPeopleGroupUpdate(App.getInstance().getApplicationContext());
    }

    /**
     * A null affected user is ignored. Otherwise the member row is updated if it already exists
     * and inserted if not, so a repeated event does not add a second row, and the broadcast
     * follows the write.
     */
    public static void addMemberToGroup(Group group, String affectedUser){
        if (affectedUser != null) {
            Member addMember = Member.createMemberObject(affectedUser, group.groupId);

            if(addMember.isMemberExist()){
                addMember.update(App.getInstance().getApplicationContext());
            }else {
                addMember.save(App.getInstance().getApplicationContext());
            }

            GroupInfoFragment.sendBroadcastAddOrRemoveGroupMember(App.getInstance().getApplicationContext(), "${applicationId}.GROUP_MEMBER_ADDED", addMember);
        }
    }

    /**
     * False when no admin id is stored for the group; otherwise true only if that id belongs to
     * the current user.
     */
    public boolean isCurrentUserIsAdmin(String groupId){
        String groupAdminId = Group.getGroupAdminId(groupId);
        return !TextUtils.isEmpty(groupAdminId) && Utility.isCurrentUser(groupAdminId);
    }
}
