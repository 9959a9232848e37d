/*
 * Sends group operations to the server over a socket connection and turns group responses into
 * locally cached Group objects. The operations are creating payloads, adding or removing members,
 * renaming, transferring ownership, resigning, deleting and fetching group lists or updates. Each
 * operation wraps a client event or an inherited fire call, and most report back through an
 * IGroupOprCallback or a ChatManager.DataListener. The two parsers merge a response into the Group
 * returned by Group.getGroupInfo when one exists, so cached fields can survive a partial response.
 * The create-payload builders insert the current user at index 0 of g.groupMembers before any
 * member arrays are built, so later arrays see that user. Several success paths read
 * g.groupMembers.get(0), so the list must not be empty.
 */
package com.synomex.service;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.fragment.GroupInfoFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.model.Message;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.User;
import com.synomex.model.dto.Organization;
import com.synomex.pref.SynomexPref;
import com.synomex.synchronizer.AddGroupMemberClientEvent;
import com.synomex.synchronizer.GetGroupActivityMessages;
import com.synomex.synchronizer.GetGroupDetailsClientEvent;
import com.synomex.synchronizer.RemoveGroupClientEvent;
import com.synomex.synchronizer.RemoveGroupMembersClientEvent;
import com.synomex.synchronizer.ResignFromGroupClientEvent;
import com.synomex.synchronizer.TransferOwnerShipClientEvent;
import com.synomex.synchronizer.UpdateGroupNameClientEvent;
import com.synomex.synchronizer.UpdateGroupV3ClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.FileUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import io.socket.client.Ack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on members it inherits rather than declares: socketIOFactory, fireEvent, fireAsyncTask
 * and the JSON helpers such as constructCommonParamJSObj, constructEmitUser and
 * constructEmitJSONObject.
 */
public class GroupManager extends SocketManager {

    /**
     * Holds the single lazily created instance; it is package-private, so other classes in this
     * package can read or overwrite it directly.
     */
    static GroupManager groupManager;

    /**
     * Private, so instances only come from getInstance; super.initialize() runs once for the one
     * instance that is created.
     */
    private GroupManager() {
        super.initialize();
    }

    /**
     * Synchronized, so two threads calling this for the first time cannot both see null and build
     * two managers; every later call returns the same object.
     */
    public static synchronized GroupManager getInstance() {
        if (groupManager == null) {
            groupManager = new GroupManager();
        }

        return groupManager;
    }

    /*Get complete information of group*/
    public void getGroupInfo(String groupId) {
        try {
            GetGroupDetailsClientEvent groupDetailsClientEvent =
                    new GetGroupDetailsClientEvent(App.getInstance().getApplicationContext(), groupId);
            // The listener ignores both error and result, so the caller gets no notice of success
            // or failure; exceptions thrown while building or firing the event are printed and
            // swallowed.
            groupDetailsClientEvent.setListener(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent clientEvent) {
                }
            });
            groupDetailsClientEvent.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null groupId makes this a no-op. Otherwise it stores the local group-created message first
     * and then requests the group's activity messages. The listener ignores the outcome, so the
     * local message is saved even if the request later fails.
     */
    public void callGetGroupActivityMessagesAPI(final String groupId) {
        //calling getGroupActivityMessages api to add group created message
        if (groupId != null) {
            try {
                createGroupCreateMessageObject(groupId);
                GetGroupActivityMessages groupActivityMessages = new GetGroupActivityMessages(App.getInstance().getApplicationContext(),
                        groupId);
                // Unlike getGroupInfo, this event is given the main thread's looper before it is
                // fired.
                groupActivityMessages.setLooper(Looper.getMainLooper());
                groupActivityMessages.setListener(new IWebSocketClientEvent() {
                    @Override
                    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent clientEvent) {
                    }
                });
                groupActivityMessages.fire();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created dummy message object for group created activity message
     * */
    public void createGroupCreateMessageObject(String groupId) {
        try {
            // Builds a placeholder message for the group with fixed text and a fixed message id,
            // the same id on every call. It uses the current time as its sort date so it orders by
            // when it was created locally. It then saves the message and passes it to
            // RecentChatMessage.updateRecentChatMessage.
            Message message = Message.createDummyMessageObject(groupId,
                    "You created this group");
            message.setMessageId("01020345678");
            message.setSortDate(SynomexHelper.getCurrentDateTimeInMS());
            message.setMessageDelete(true);
            message.setType(6);
            if (message != null) {
                message.save(App.getInstance().getApplicationContext());
                RecentChatMessage.updateRecentChatMessage(App.getInstance().getApplicationContext(), message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a response that uses long key names into the cached Group for groupID, or into a new
     * Group when none is cached. Every scalar field is overwritten with whatever
     * Utility.getJsonObjectValue yields, even when the key is absent. The thumbnail and member
     * list change only when their keys are present. Throws JSONException if IsFavorite is not an
     * integer or groupMembers is not an array.
     */
    public static Group parseGroupInfoResponse(JSONObject data) throws JSONException {
        String groupId = (String) Utility.getJsonObjectValue(data, "groupID");
        Group group = Group.getGroupInfo(groupId);

        if (group == null) {
            group = new Group();
        }

        group.orgId = (String) Utility.getJsonObjectValue(data, "organizationID");
        group.groupId = groupId;
        group.name = (String) Utility.getJsonObjectValue(data, "groupName");
        group.createdAt = (String) Utility.getJsonObjectValue(data, "createdOn");
        group.imageUpdateDate = (String) Utility.getJsonObjectValue(data, "imageUpdateDate");
        group.adminUserId = (String) Utility.getJsonObjectValue(data, "adminUserID");
        // The key is read exactly as spelled here, so it must match the server's spelling
        // character for character.
        group.allowTransmissionType = (String) Utility.getJsonObjectValue(data, "alllowTransmissionTypes");
        group.isPublic = Utility.getJsonObjectBooleanValue(data, "isPublic");
        group.isDeleted = Utility.getJsonObjectBooleanValue(data, "isDelete");
        group.groupProfileKey = (String) Utility.getJsonObjectValue(data, "groupProfileImage");
        // Defaults to 0 when IsFavorite is missing, so a missing key clears a cached favorite. For
        // example, a cached isFavorite of true and no IsFavorite key gives false. Only the integer
        // 1 gives true.
        int isFavorite = 0;

        if (data.has("IsFavorite")) {
            isFavorite = data.getInt("IsFavorite");
        }

        group.isFavorite = isFavorite == 1;

        // Falls back to dateCreated when createdOn is null or empty, so either key can supply the
        // creation date.
        if (TextUtils.isEmpty(group.createdAt)) {
            group.createdAt = (String) Utility.getJsonObjectValue(data, "dateCreated");
        }

        String thumbURL = null;
        // Done only when the key exists. A non-null URL that differs from the cached one evicts
        // the in-memory bitmap for this group id and deletes the old thumbnail file and the local
        // profile picture, so the old image is not shown again. For example, cached "x" and
        // received "y" clears both and stores "y". A null value deletes nothing but still clears
        // the stored URL.
        if (data.has("groupProfileThumb")) {
            thumbURL = (String) Utility.getJsonObjectValue(data, "groupProfileThumb");
            if (thumbURL != null && !thumbURL.equals(group.groupProfileThumbURL)) {
                App.getInstance().removeBitmapToMemoryCache(group.groupId);
                Utility.deleteProfileThumbFile(group.groupProfileThumbURL);

                if (FileUtility.isFileExist(group.profilePicPath)) {
                    FileUtility.deleteFileFromPath(group.profilePicPath);
                }
            }

            group.groupProfileThumbURL = thumbURL;
        }

        // When present, the member list replaces the cached one entirely; when absent, the cached
        // list is kept. Each element that is not null becomes a Member carrying this group's id.
        if (data.has("groupMembers")) {
            JSONArray membersArr = data.getJSONArray("groupMembers");
            ArrayList<Member> members = new ArrayList<Member>();
            if (null != membersArr) {
                for (int i = 0; i < membersArr.length(); i++) {
                    if (!membersArr.isNull(i)) {
                        Object jObj = membersArr.get(i);
                        Member mmbr = new Member();
                        mmbr.groupId = group.groupId;
                        // An object element fills in id, join date, name, phone and deleted flag.
                        // A plain string element supplies only the user id. Any other element type
                        // still adds a Member that has only groupId set.
                        if (jObj instanceof JSONObject) {
                            JSONObject j = membersArr.getJSONObject(i);
                            mmbr.userId = (String) Utility.getJsonObjectValue(j, "userId");
                            mmbr.dateJoined = (String) Utility.getJsonObjectValue(j, "dateJoined");
                            mmbr.name = (String) Utility.getJsonObjectValue(j, "userName");
                            mmbr.phoneNumber = (String) Utility.getJsonObjectValue(j, "userPhone");
                            mmbr.isDeleted = Utility.getJsonObjectBooleanValue(j, "isDelete");
                        } else if (jObj instanceof String) {
                            mmbr.userId = (String) jObj;
                        }

                        members.add(mmbr);
                    }
                }
            }

            group.groupMembers = members;
        }

        return group;
    }

    /**
     * Does the same merge as parseGroupInfoResponse, but reads single-letter keys. Each field
     * changes only when its key is present and otherwise keeps the cached value, so partial
     * responses are safe to apply. The organization id always comes from the current user, and is
     * null when no user is signed in.
     */
    public static Group parseGroupInfoResponseSN(JSONObject jsonObj) throws JSONException {
        String groupId = (String) Utility.getJsonObjectValue(jsonObj, "b");
        Group group = Group.getGroupInfo(groupId);

        if (group == null) {
            group = new Group();
        }

        group.orgId = AuthenticatedUser.currentUser() == null ? null : AuthenticatedUser
                .currentUser().getOrgID();
        group.groupId = jsonObj.has("b") ? (String) Utility.getJsonObjectValue(jsonObj, "b")
                : groupId;
        group.name = jsonObj.has("a") ? (String) Utility.getJsonObjectValue(jsonObj, "a")
                : group.name;
        group.createdAt = jsonObj.has("e") ? (String) Utility.getJsonObjectValue(jsonObj, "e")
                : group.createdAt;

        group.adminUserId = jsonObj.has("c") ? (String) Utility.getJsonObjectValue(jsonObj, "c")
                : group.adminUserId;
        group.isPublic = jsonObj.has("o") ? Utility.getJsonObjectBooleanValue(jsonObj, "o")
                : group.isPublic;
        group.isDeleted = jsonObj.has("l") ? Utility.getJsonObjectBooleanValue(jsonObj, "l")
                : group.isDeleted;
        group.groupProfileKey = jsonObj.has("groupProfileImage")
                ? (String) Utility.getJsonObjectValue(jsonObj, "groupProfileImage")
                : group.groupProfileKey;

        // Keeps a cached true when the f key is missing; when it is present, only the integer 1
        // means favorite. For example, cached true with no f key stays true, while f set to 0
        // gives false.
        int isFavorite = 0;
        if (jsonObj.has("f")) {
            isFavorite = jsonObj.getInt("f");
        } else if (group.isFavorite) {
            isFavorite = 1;// do not override existing value
        }

        group.isFavorite = isFavorite == 1;

        String thumbURL = null;
        if (jsonObj.has("p")) {
            thumbURL = (String) Utility.getJsonObjectValue(jsonObj, "p");
            // Uses the same eviction and file cleanup as the long-key parser when the thumbnail
            // URL changes.
            if (thumbURL != null && !thumbURL.equals(group.groupProfileThumbURL)) {
                App.getInstance().removeBitmapToMemoryCache(group.groupId);
                Utility.deleteProfileThumbFile(group.groupProfileThumbURL);

                if (FileUtility.isFileExist(group.profilePicPath)) {
                    FileUtility.deleteFileFromPath(group.profilePicPath);
                }
            }

            group.groupProfileThumbURL = thumbURL;
        }

        // Replaces the member list when d is present. Only string elements set a userId; object
        // elements still add a Member that has only groupId set. The array length is read once
        // before the loop starts.
        if (jsonObj.has("d")) {
            JSONArray membersArr = jsonObj.getJSONArray("d");
            ArrayList<Member> members = new ArrayList<Member>();
            if (null != membersArr) {
                for (int i = 0, iJsonArrLenth = membersArr.length(); i < iJsonArrLenth; i++) {
                    if (!membersArr.isNull(i)) {
                        Object jObj = membersArr.get(i);
                        Member mmbr = new Member();
                        mmbr.groupId = group.groupId;
                        if (jObj instanceof String) {
                            mmbr.userId = (String) jObj;
                        }

                        members.add(mmbr);
                    }
                }
            }

            group.groupMembers = members;
        }

        return group;
    }

    /**
     * A non-null process counts as success even if error is also set. On success it broadcasts the
     * member-added action for the first member only, then reports ADD_GROUP_MEMBER. An error with
     * a null process reports failure, and when both are null neither callback runs. g.groupMembers
     * must hold at least one member because the success path reads get(0).
     */
    public void addGroupMember(final Group g,
                               final IGroupOprCallback listener) {
        try {
            AddGroupMemberClientEvent addGroupMemberClientEvent =
                    new AddGroupMemberClientEvent(App.getInstance().getApplicationContext(), g);
            addGroupMemberClientEvent.setListener(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent clientEvent) {
                    if (process != null) {
                        GroupInfoFragment.sendBroadcastAddOrRemoveGroupMember(
                                App.getInstance().getApplicationContext(),
                                "${applicationId}.GROUP_MEMBER_ADDED", g.groupMembers.get(0));
                        listener.onRequestResponseSuccess(GroupOperations.ADD_GROUP_MEMBER);
                    } else if (error != null) {
                        listener.onRequestFailed(GroupOperations.ADD_GROUP_MEMBER);
                    }
                }
            });
            addGroupMemberClientEvent.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses one V3 event for both directions: isMemberAdded is passed to the event and also picks
     * the broadcast action. Success and failure are both reported as ADD_REMOVE_GROUP_MEMBER, with
     * the same success-before-error order and the same non-empty member list rule as
     * addGroupMember.
     */
    public void addDeleteGroupMember(final Group group,
                                     final boolean isMemberAdded,
                                     final IGroupOprCallback listener) {
        try {
            UpdateGroupV3ClientEvent updateGroupV3ClientEvent =
                    new UpdateGroupV3ClientEvent(App.getInstance().getApplicationContext(),
                            group, isMemberAdded);
            updateGroupV3ClientEvent.setListener(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent clientEvent) {
                    if (process != null) {
                        GroupInfoFragment.sendBroadcastAddOrRemoveGroupMember(
                                App.getInstance().getApplicationContext(),
                                isMemberAdded ? "${applicationId}.GROUP_MEMBER_ADDED"
                                        : "${applicationId}.GROUP_MEMBER_REMOVED",
                                group.groupMembers.get(0));
                        listener.onRequestResponseSuccess(GroupOperations.ADD_REMOVE_GROUP_MEMBER);
                    } else if (error != null) {
                        listener.onRequestFailed(GroupOperations.ADD_REMOVE_GROUP_MEMBER);
                    }
                }
            });
            updateGroupV3ClientEvent.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the common request for the first member, and that member-added type also appends the
     * first member's id to the emit users. It then lists every member id under groupMembers.
     * Throws if g.groupMembers is empty, because get(0) runs first.
     */
    public JSONObject createAddedGroupMembersJsonObject(Group g) throws JSONException {
        JSONObject jsonObject = makeCommonJSONRequestForGroup(AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_MEMBER_ADDED,
                g, g.groupMembers.get(0));

        JSONArray jsonArray = new JSONArray();

        for (Member member : g.groupMembers) {
            jsonArray.put(member.userId);
        }

        jsonObject.put("groupMembers", jsonArray);
        return jsonObject;
    }

    /**
     * Puts the same id array under exactly one of the two keys and an empty array under the other.
     * For example, with members u1 and u2 and isMemberAdded false, memberAdded is [] and
     * memberDeleted is ["u1","u2"].
     */
    public JSONObject createAddDeleteMemberJSObject(Group group,
                                                    boolean isMemberAdded) throws JSONException {
        final JSONObject rootJSObj = constructCommonParamJSObj(App.getInstance()
                .getApplicationContext());
        final JSONArray memberAddedDeleteJSArr = new JSONArray();
        final JSONArray memberEmptyJSArr = new JSONArray();

        for (Member member : group.groupMembers) {
            memberAddedDeleteJSArr.put(member.userId);
        }

        rootJSObj.put("groupID", group.groupId);
        //NOTE:: false- delete && true- added
        rootJSObj.put("memberAdded", isMemberAdded ? memberAddedDeleteJSArr : memberEmptyJSArr);
        rootJSObj.put("memberDeleted", !isMemberAdded ? memberAddedDeleteJSArr : memberEmptyJSArr);

        return rootJSObj;
    }

    /**
     * Writes one object per member. isAdmin is taken from g.isGroupAdmin() and not from the
     * member, so every entry gets the same value.
     */
    public JSONArray constructArrAddUsers(Group g) throws JSONException {
        JSONArray arrAddUsers = new JSONArray();
        for (Member member : g.groupMembers) {
            JSONObject addUserObj = new JSONObject();
            addUserObj.put("isDelete", member.isDeleted);
            addUserObj.put("userId", member.userId);
            addUserObj.put("groupID", g.groupId);
            addUserObj.put("isAdmin", g.isGroupAdmin() ? 1 : 0);
            arrAddUsers.put(addUserObj);
        }

        return arrAddUsers;
    }


    /**
     * Only forwards the outcome as REMOVE_GROUP; this method does not change any local group or
     * member data.
     */
    public void removeGroup(String groupId, final IGroupOprCallback listener) {
        try {
            RemoveGroupClientEvent removeGroupClientEvent =
                    new RemoveGroupClientEvent(App.getInstance().getApplicationContext(), groupId);
            removeGroupClientEvent.setListener(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent clientEvent) {
                    if (process != null) {
                        listener.onRequestResponseSuccess(GroupOperations.REMOVE_GROUP);
                    } else if (error != null) {
                        listener.onRequestFailed(GroupOperations.REMOVE_GROUP);
                    }
                }
            });
            removeGroupClientEvent.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Broadcasts the member-removed action for the first member only and reports
     * REMOVE_GROUP_MEMBER. group.groupMembers must not be empty.
     */
    public void removeGroupMembers(final Group group,
                                   final IGroupOprCallback listener) {
        try {
            RemoveGroupMembersClientEvent removeGroupMembersClientEvent =
                    new RemoveGroupMembersClientEvent(App.getInstance().getApplicationContext(), group);
            removeGroupMembersClientEvent.setListener(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent clientEvent) {
                    if (process != null) {
                        GroupInfoFragment.sendBroadcastAddOrRemoveGroupMember(
                                App.getInstance().getApplicationContext(),
                                "${applicationId}.GROUP_MEMBER_REMOVED", group.groupMembers.get(0));
                        listener.onRequestResponseSuccess(GroupOperations.REMOVE_GROUP_MEMBER);
                    } else if (error != null) {
                        listener.onRequestFailed(GroupOperations.REMOVE_GROUP_MEMBER);
                    }
                }
            });
            removeGroupMembersClientEvent.fire();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the member-removed activity type, so makeCommonJSONRequestForGroup does not append the
     * first member to the emit users the way the added variant does. All member ids still go under
     * groupMembers.
     */
    public JSONObject createRemoveGroupMembersJsonObject(Group g) throws JSONException {
        JSONObject jsonObject = makeCommonJSONRequestForGroup(AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_MEMBER_REMOVED,
                g, g.groupMembers.get(0));


        JSONArray jsonArray = new JSONArray();

        for (Member user : g.groupMembers) {
            jsonArray.put(user.userId);
        }

        jsonObject.put("groupMembers", jsonArray);
        return jsonObject;
    }

    @Override
    public boolean isSocketIOConnected() {
        // Delegates to the inherited socketIOFactory.
        return socketIOFactory.isSocketIOConnected();
    }

    /**
     * Renames the cached Group in memory before the request is sent, so the new name stays in
     * memory whatever the server answers. If the group is not cached, the assignment throws, the
     * exception is printed and the listener is never called. Here error is checked before process,
     * the opposite order to the member methods, and onError always receives null.
     */
    public void updateGroupName(String groupId,
                                String value,
                                final ChatManager.DataListener<JSONObject> listener) {
        try {
            Group group = Group.getGroupInfo(groupId);
            group.name = value;

            UpdateGroupNameClientEvent updateGroupNameClientEvent =
                    new UpdateGroupNameClientEvent(App.getInstance().getApplicationContext(), group);
            updateGroupNameClientEvent.setListener(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent clientEvent) {
                    if (error != null) {
                        listener.onError(null);
                    } else if (process != null) {
                        listener.onSuccess((JSONObject)process);
                    }
                }
            });
            updateGroupNameClientEvent.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends getUserGroupsV2 with the auth payload and passes the first argument of the
     * acknowledgement to Utility.parseResponse, which feeds the listener. JSON errors while
     * building the payload are printed and the listener is not called.
     */
    public void getUserGroups(final ChatManager.DataListener<JSONObject> listener) {
        try {
            JSONObject jsonObject = buildAuthJsonObject(App.getInstance().getApplicationContext());
            fireEvent(
                    "getUserGroupsV2",
                    jsonObject,
                    new Ack() {
                        @Override
                        public void call(Object... objects) {
                            Utility.parseResponse(objects[0], listener);
                        }
                    }
            );
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the stored since date together with the ids of every local group, under
     * existingObjects, and fires getGroupUpdatesV2 asynchronously. This method reads the since
     * date but never writes a new one.
     */
    public void getGroupUpdates(final ChatManager.DataListener<JSONObject> dataListener) {
        try {
            SynomexPref synomexPref = new SynomexPref(App.getInstance().getApplicationContext());
            String sinceDate = synomexPref.getGroupUpdatesSinceDate();
            JSONObject jsonObject = constructJSONForGroup(App.getInstance().getApplicationContext());
            jsonObject.put("sinceDate", sinceDate);
            fireAsyncTask(
                    "getGroupUpdatesV2",
                    jsonObject,
                    dataListener
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires both a current user and a current organization, since their getters are called
     * without null checks and any failure propagates to the caller. The user id is written twice,
     * under userId and userID.
     */
    public JSONObject constructJSONForGroup(final Context context) throws Exception {
        AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
        Organization currentOrganization = Organization.currentOrganization(context);
        JSONObject emitJSONObj = new JSONObject();
        emitJSONObj.put("userId", authenticatedUser.getUserId());
        emitJSONObj.put("organizationID", currentOrganization.getId());
        emitJSONObj.put("deviceType", "mobile");
        emitJSONObj.put("userID", authenticatedUser.getUserId());
        emitJSONObj.put("existingObjects", Group.getAllGroupsIds(context));
        return emitJSONObj;
    }

    /**
     * On error, passes process, cast to JSONObject and possibly null, to onError; on success it
     * passes the same cast result to onSuccess. A group that is not cached is passed to the event
     * as null.
     */
    public void transferOwnerShip(String groupId,
                                  Member member,
                                  final ChatManager.DataListener<JSONObject> listener) {
        try {
            Group group = Group.getGroupInfo(groupId);
            TransferOwnerShipClientEvent transferOwnerShipClientEvent =
                    new TransferOwnerShipClientEvent(App.getInstance().getApplicationContext(), group, member);
            transferOwnerShipClientEvent.setListener(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent clientEvent) {
                    if (error != null) {
                        listener.onError((JSONObject) process);
                    } else if (process != null) {
                        listener.onSuccess((JSONObject) process);
                    }
                }
            });
            transferOwnerShipClientEvent.fire();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A group that is not cached counts as already gone: success is reported at once and no
     * request is sent. Resigning reports REMOVE_GROUP, the same value removeGroup uses, so a
     * callback cannot tell the two apart by that value alone.
     */
    public void resignFromGroup(String groupId, final IGroupOprCallback listener) {
        try {
            Group group = Group.getGroupInfo(groupId);

            if (group == null) {
                listener.onRequestResponseSuccess(GroupOperations.REMOVE_GROUP);
            } else {
                ResignFromGroupClientEvent resignFromGroupClientEvent =
                        new ResignFromGroupClientEvent(App.getInstance().getApplicationContext(), group);
                resignFromGroupClientEvent.setListener(new IWebSocketClientEvent() {
                    @Override
                    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent clientEvent) {
                        if (error != null) {
                            listener.onRequestFailed(GroupOperations.REMOVE_GROUP);
                        } else if (process != null) {
                            listener.onRequestResponseSuccess(GroupOperations.REMOVE_GROUP);
                        }
                    }
                });
                resignFromGroupClientEvent.fire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes g by inserting the current user at index 0 of groupMembers, so each call adds
     * another copy. For example, members [u2,u3] with current user u1 become [u1,u2,u3]. u1 then
     * gets a GROUP_CREATED activity and u2 and u3 get GROUP_MEMBER_ADDED, each with a fresh random
     * message id.
     */
    public JSONObject eventDataCreateGroup(Group g) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("groupName", g.name);
        jsonObject.put("groupDescription", "");
        jsonObject.put("isPublic", g.isPublic);
        jsonObject.put("adminUserID", g.adminUserId);
        jsonObject.put("groupID", g.groupId);
        JSONArray jsonArray = new JSONArray();
        /*Adding current login user in group members list*/
        g.groupMembers.add(0, createCurrentUserMemberObj(g));

        for (Member member : g.groupMembers) {
            String messageID = Utility.getRandomUUID();
            jsonArray.put(makeEmitActivityData(AuthenticatedUser.currentUser()
                    .isAuthenticatedUser(member.userId)
                    ? AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_CREATED
                    : AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_MEMBER_ADDED, AuthenticatedUser
                    .currentUser(), g, messageID, member));
        }

        // Both arrays come from the same rule. A public group lists every non-guest user known
        // locally; otherwise they list the member ids, including the current user inserted above.
        jsonObject.put("emitUsers", makeEmitUsers(g));
        jsonObject.put("groupMembers", makeGroupMembers(g));
        jsonObject.put("emitActivity", jsonArray);
        jsonObject.put("organizationID", AuthenticatedUser.currentUser().getOrgID());
        jsonObject.put("userId", AuthenticatedUser.currentUser().getUserId());
        return jsonObject;
    }

    /**
     * Like eventDataCreateGroup, it inserts the current user at index 0 of g.groupMembers, so
     * repeated calls add duplicates. It sends no per-member activity list; the action name and the
     * sender's name go into the common parameters instead.
     */
    public JSONObject eventDataCreateGroupV3(Group g) throws JSONException {
        JSONObject jsonObject = constructCommonParamJSObj(App.getInstance().getApplicationContext());
        jsonObject.put("action", "createGroupV3");
        jsonObject.put("groupName", g.name);
        jsonObject.put("isPublic", g.isPublic);
        jsonObject.put("adminUserID", g.adminUserId);
        jsonObject.put("groupID", g.groupId);
        jsonObject.put("senderName", AuthenticatedUser.currentUser().getName());
        /*Adding current login user in group members list*/
        g.groupMembers.add(0, createCurrentUserMemberObj(g));
        jsonObject.put("groupMembers", makeGroupMembers(g));
        return jsonObject;
    }

    /**
     * For a public group, the group's own member list is ignored in favor of all non-guest users
     * from User.getAllUsers().
     */
    private JSONArray makeGroupMembers(Group g) {
        JSONArray jsonArray = new JSONArray();

        if (g.isPublic) {
            for (User user : User.getAllUsers()) {
                if (!user.isGuestUser()) {
                    jsonArray.put(user.userId);
                }
            }
        } else {
            for (Member member : g.groupMembers) {
                jsonArray.put(member.userId);
            }
        }

        return jsonArray;
    }

    /**
     * Produces the same ids as makeGroupMembers under the same rule; the create payload uses it
     * for the emitUsers key.
     */
    private JSONArray makeEmitUsers(Group g) {
        JSONArray jsonArray = new JSONArray();

        if (g.isPublic) {
            for (User user : User.getAllUsers()) {
                if (!user.isGuestUser()) {
                    jsonArray.put(user.userId);
                }
            }
        } else {
            for (Member member : g.groupMembers) {
                jsonArray.put(member.userId);
            }
        }

        return jsonArray;
    }

    /**
     * Unlike the id-only arrays, each entry carries the user id, the name and the member's own
     * groupId.
     */
    private JSONArray makeGroupMembersJSONArray(Group g) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (Member member : g.groupMembers) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", member.userId);
            jsonObject.put("name", member.name);
            jsonObject.put("groupID", member.groupId);
            jsonArray.put(jsonObject);
        }

        return jsonArray;
    }

    /**
     * Needs a signed-in user, because AuthenticatedUser.currentUser() is dereferenced twice
     * without a check.
     */
    public Member createCurrentUserMemberObj(Group g) {
        Member member = new Member();
        member.userId = AuthenticatedUser.currentUser().getUserId();
        member.groupId = g.groupId;
        member.name = AuthenticatedUser.currentUser().getName();
        return member;
    }

    /**
     * Builds a newChatMessages payload stamped with the current time, formatted in UTC as
     * milliseconds with a trailing Z. A null member leaves out the affected-user fields. isPublic
     * is written only when it is true. Only the photo-changed and name-changed types add extra
     * metadata: the thumbnail and image key, or the group name.
     */
    public JSONObject makeEmitActivityData(int activityType,
                                           AuthenticatedUser authenticatedUser,
                                           Group g, String messageID,
                                           Member member) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("serverEvent", "newChatMessages");
        jsonObject.put("messageID", messageID);
        jsonObject.put("senderUserID", authenticatedUser.getUserId());
        jsonObject.put("targetID", g.groupId);
        jsonObject.put("senderName", authenticatedUser.getName());
        jsonObject.put("contentType", 6);
        jsonObject.put("targetType", 2);
        jsonObject.put("createdDate", Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        jsonObject.put("organizationID", authenticatedUser.getOrgID());
        jsonObject.put("sourceTransmissionMediumType", 0);
        jsonObject.put("message", "");
        JSONObject activityMetaData = new JSONObject();
        activityMetaData.put("activityType", activityType);
        activityMetaData.put("senderUserID", authenticatedUser.getUserId());

        if (member != null) {
            activityMetaData.put("affectedUserID", member.userId);
            activityMetaData.put("affectedUserName", member.name);
        }

        if (g.isPublic) {
            activityMetaData.put("isPublic", g.isPublic);
        }

        if (activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_PHOTO_CHANGED) {
            activityMetaData.put("groupProfileThumb", g.updateGroupProfileThumb);
            activityMetaData.put("groupProfileImage", g.groupProfileKey);
        } else if (activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_NAME_CHANGED) {
            activityMetaData.put("groupName", g.name);
        }

        jsonObject.put("activityMetaData", activityMetaData);
        return jsonObject;
    }

    /**
     * Does nothing when either the factory or its socket is null; otherwise it asks the existing
     * socket to connect again.
     */
    public void retryConnect() {
        if (socketIOFactory != null && socketIOFactory.socket != null) {
            socketIOFactory.socket.connect();
        }
    }

    /**
     * Starts from the member ids stored for g.groupId. For the member-added type it also appends
     * member.userId, so that user is addressed too; member must then be non-null. A single
     * activity with a random id is wrapped in the emit object along with groupID.
     */
    public JSONObject makeCommonJSONRequestForGroup(int activityType,
                                                    Group g, Member member) throws JSONException {
        JSONArray users = constructEmitUser(Member.getGroupMemberIDList(App.getInstance()
                .getApplicationContext(), g.groupId), null);


        if (activityType == AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_MEMBER_ADDED) {
            users.put(member.userId);
        }

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(makeEmitActivityData(activityType, AuthenticatedUser.currentUser(), g,
                Utility.getRandomUUID(), member));


        JSONObject jsonObject = constructEmitJSONObject(App.getInstance()
                        .getApplicationContext(), users,
                (JSONObject) null);
        jsonObject.put("groupID", g.groupId);
        jsonObject.put("emitActivity", jsonArray);
        return jsonObject;
    }

    /**
     * The success and failure methods receive the GroupOperations value chosen by the method that
     * fired the request.
     */
    public interface IGroupOprCallback {
        void onRequestResponseSuccess(GroupManager.GroupOperations groupOperations);
        void onRequestFailed(GroupManager.GroupOperations groupOperations);
    }

    /**
     * Resign and group removal both report REMOVE_GROUP, so these values name the request path
     * rather than the exact action.
     */
    public enum GroupOperations {
        ADD_GROUP,
        ADD_GROUP_MEMBER,
        ADD_REMOVE_GROUP_MEMBER,
        REMOVE_GROUP,
        REMOVE_GROUP_MEMBER,
        UPDATE_GROUP,
        LEAVE_BROADCAST
    }
}
