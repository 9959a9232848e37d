/*
 * Requests chat history for an app upgrade and stores it on the device. fire builds a payload from
 * the current user and the upgrade flag, then sends it with this object as the callback, so
 * onSuccess and onError come back here. onSuccess passes the response to parseResponse, which
 * saves integration URLs and writes the messages for each person and group. It then rebuilds the
 * recent-message list and sends a broadcast, all before the listener's onFinish is called. An
 * exception anywhere in that chain becomes an Error with code -1 and goes through onError.
 */
package com.synomex.synchronizer;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Error;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.model.Message;
import com.synomex.model.RecentChatMessage;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChatMessagesV5Upgrade extends SyncMobileV5RESTClient {


    private String sinceDate;
    private SynomexPref pref;
    private boolean isUpgrade;

    /**
     * Stores the constructor arguments and builds a preferences helper from the same context that
     * the parsing methods use.
     */
    public GetChatMessagesV5Upgrade(Context context, String sinceDate,boolean isUpgrade) {
        super(context);
        this.sinceDate = sinceDate;
        this.isUpgrade = isUpgrade;
        pref = new SynomexPref(context);
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("userID", AuthenticatedUser.currentUser().getUserId());
            jsonObject.put("organizationID", AuthenticatedUser.currentUser().getOrgID());
            jsonObject.put("sinceDate", "2015-11-01T00:00:00.000Z");
            jsonObject.put("isBuildUpgrade", isUpgrade);
        } catch (Exception ex) {
            ex.printStackTrace();
            // If any put fails, an empty object replaces the partly filled one, so the request
            // still goes out with no fields rather than some of them.
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    @Override
    public void fire() {
        try {
            JSONObject jsonObject = buildPayload();
            LogUtility.printInfoMessage(jsonObject.toString());
            // Passing this as the callback routes the server's reply to onSuccess or onError
            // below.
            fireAsyncTask(getEventName(), jsonObject, this);
        } catch (Exception ex) {
            LogUtility.printErrorMessage(GetChatMessagesV5Upgrade.class.getSimpleName(), ex);
            // A failure before sending is wrapped as code -1 and sent through onError, so the
            // listener sees it the same way it sees a server error.
            Error error = new Error(-1, ex.getMessage());
            onError(error.createJSONObject());
        }

    }

    @Override
    protected String getEventName() {
        return "getChatMessagesV5";
    }

    @Override
    protected void parseResponse(final JSONObject rootJSON) {
        try {
            // Parsing runs before onFinish, so the listener sees data that is already stored; a
            // throw here skips onFinish and goes to onError instead.
            parseAllJSONObjData(rootJSON);
            // When a looper is set, onFinish is posted to that looper's thread; otherwise it runs
            // on the thread that delivered the response.
            if (looper != null) {
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getListener().onFinish(null, rootJSON, GetChatMessagesV5Upgrade.this);
                    }
                });
            } else {
                getListener().onFinish(null, rootJSON, GetChatMessagesV5Upgrade.this);
            }
        } catch (Exception ex) {
            Error error = new Error(-1, ex.getMessage());
            onError(error.createJSONObject());
        }
    }

    @Override
    public void onSuccess(JSONObject rootJSON) {
        parseResponse(rootJSON);
    }

    @Override
    public void onError(JSONObject rootJSONObject) {
        super.onError(rootJSONObject);
    }



    @Override
    public void parseAllJSONObjData(JSONObject rootJSON) throws JSONException {
        // Order matters: integration URLs and chat data are stored first, and only then is the
        // broadcast sent.
        saveIntegartionUrls(rootJSON);
        parseChatDataForUpgradeApp(rootJSON);
        broadcastIntent();
    }

    private void broadcastIntent(){
        Intent intent = new Intent();
        intent.setAction("${applicationId}.EVENT_EXIT_SPLASH");
        context.sendBroadcast(intent);
    }


    /**
     * Full-sync variant of parsing. For each person it stores chat messages, and when personID is
     * non-empty it also stores the user data. It then saves the contact sync time. Each group with
     * an organizationID is deleted, skipped, updated or saved, and then its messages are parsed.
     * At the end it records the group and message sync dates.
     */
    private void parseAllJSONObjDataV1(JSONObject rootJSON) throws JSONException {

        String serverDate = (String) Utility.getJsonObjectValue(rootJSON, "serverDate");
        long serverDateInMs = Utility.convertUTCDateToLocalDate(serverDate);
        ArrayList<Group> groupArrayList = new ArrayList<>();

        JSONArray peopleJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "people");
        if (peopleJSArr != null) {
            for (int p = 0; p < peopleJSArr.length(); p++) {
                JSONObject peopleJSObj = peopleJSArr.getJSONObject(p);
                String personId = (String) Utility.getJsonObjectValue(peopleJSObj, "personID");

                parseChatMessageJSArrObj(peopleJSObj);
                if (!TextUtils.isEmpty(personId)) {
                    Utility.parseUserDataFromJsonObject(peopleJSObj, null);
                }
            }
            // A missing or unparsable serverDate yields 0, so the current time is saved instead;
            // this is written only when a people array is present.
            AuthenticatedUser.currentUser().saveSyncContactTime(serverDateInMs == 0 ? SynomexHelper.getCurrentDateTimeInMS() : serverDateInMs);
        }

        JSONArray groupsJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "groups");
        if (groupsJSArr != null) {
            for (int g = 0; g < groupsJSArr.length(); g++) {

                JSONObject groupJSObj = groupsJSArr.getJSONObject(g);
                String orgId = (String) Utility.getJsonObjectValue(groupJSObj, "organizationID");

                if (!TextUtils.isEmpty(orgId)) {
                    Group group = GroupManager.parseGroupInfoResponse(groupJSObj);

                    boolean hasMeRemovedFromGroup = Member.hasMeRemovedFromGroup(group.groupMembers);
                    boolean isGroupExist = group.id != -1;
                    // The deleted flag alone forces removal; otherwise the group must already be
                    // stored (id not -1), be private, and have the current user removed. For
                    // example, a stored private group the user left is removed and its messages
                    // are skipped.
                    boolean canDeleteGroup = (isGroupExist && hasMeRemovedFromGroup && !group.isPublic) || group.isDeleted;
                    if (canDeleteGroup) {
                        Group.removeGroupFromDB(App.getInstance().getApplicationContext(), group.groupId);
                        continue;
                    }
                    // A private group the user left that is not stored locally is neither saved
                    // nor parsed for messages; a public group the user left still falls through to
                    // update or save.
                    if (hasMeRemovedFromGroup && !group.isPublic) {
                        continue;
                    }
                    if (isGroupExist)
                        group.update(getContext());
                    else
                        group.save(getContext());
                }
                // Groups without an organizationID still have their messages parsed, even though
                // no group row is written for them.
                parseChatMessageJSArrObj(groupJSObj);
            }

            SynomexPref pref = new SynomexPref(context);
            // Without a serverDate, the current time formatted as a UTC ISO-8601 string is stored
            // instead.
            pref.setGroupUpdatesSinceDate(serverDate == null ? Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : serverDate);
        }

        // Runs even when both arrays are absent, again falling back to the current time when
        // serverDateInMs is 0.
        AuthenticatedUser.currentUser().saveLastSyncMessageDate(serverDateInMs == 0 ? SynomexHelper.getCurrentDateTimeInMS() : serverDateInMs);
    }

    private void saveIntegartionUrls(JSONObject rootJSON) throws JSONException {
        JSONArray integartionUrlsJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "integartionUrls");
        if (integartionUrlsJSArr != null) {
            SynomexPref pref = new SynomexPref(context);
            for (int i = 0; i < integartionUrlsJSArr.length(); i++) {
                JSONObject integartionUrls = integartionUrlsJSArr.getJSONObject(i);
                int contentType = Utility.getJsonObjectIntValue(integartionUrls, "contentType");
                String url = (String)Utility.getJsonObjectValue(integartionUrls, "url");
                // Each entry is stored under the key "contentType_<n>", so a later entry with the
                // same content type overwrites an earlier one.
                pref.setValue("contentType_" + contentType, url);
            }
        }
    }

    /**
     * Each non-null entry of chatMessages goes through processChatMessagesDataV2, which may add to
     * the collected list. At most one notification is shown, for the first collected message. The
     * status broadcast and the read/delivery update run whenever the array exists, even if it is
     * empty.
     */
    private void parseChatMessageJSArrObj(JSONObject jsonObject) throws JSONException {
        JSONArray chatMsgJSArr = (JSONArray) Utility.getJsonObjectValue(jsonObject, "chatMessages");
        ArrayList<Message> nonActivityMessages = new ArrayList<>();
        ChatManager chatManager = ChatManager.getInstance(getContext());

        if (chatMsgJSArr != null) {
            for (int j = 0; j < chatMsgJSArr.length(); j++) {
                if (!chatMsgJSArr.isNull(j)) {
                    JSONObject chatMsgJSObj = chatMsgJSArr.getJSONObject(j);
                    chatManager.processChatMessagesDataV2(chatMsgJSObj, nonActivityMessages);
                }
            }

            if (nonActivityMessages.size() > 0) {
                chatManager.showNotificationForUnreadMessage(nonActivityMessages.get(0), false);
            }

            App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS"));
            chatManager.updateMessageReadDeliveryStatus();
        }
    }


    /**
     * The upgrade flag is cleared and the upgrade time recorded before any parsing, so both stay
     * set even if a later step throws.
     */
    private void parseChatDataForUpgradeApp(JSONObject rootJSON) throws JSONException {
        SynomexPref pref = new SynomexPref(context);
        pref.setUpgradeValue(false);

        ArrayList<Group> groupArrayList = new ArrayList<>();

        pref = new SynomexPref(getContext());
        pref.setUpgradeAppDate(SynomexHelper.getCurrentDateTimeInMS());

        JSONArray peopleJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "people");
        if (peopleJSArr != null) {
            for (int p = 0; p < peopleJSArr.length(); p++) {
                JSONObject peopleJSObj = peopleJSArr.getJSONObject(p);
                // Every person object is handed to buildMessageSetOperations, without the
                // organization or personID checks used in the full-sync path.
                buildMessageSetOperations(peopleJSObj);

            }
        }


        JSONArray groupsJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "groups");
        if (groupsJSArr != null) {
            for (int g = 0; g < groupsJSArr.length(); g++) {

                JSONObject groupJSObj = groupsJSArr.getJSONObject(g);
                buildMessageSetOperations(groupJSObj);
            }
        }
        // The recent-message list is rebuilt once, after all people and groups are processed.
        RecentChatMessage.rebuildRecentMessageV3();
    }



    /**
     * Each recent entry's server message id is swapped for its local row id, and all entries are
     * written as insert-or-update operations in a single batch. A null list writes nothing.
     */
    @Override
    public void saveRecentChatMessages(ArrayList<RecentChatMessage> recentList) {
        if (recentList != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (RecentChatMessage recentChatMessage : recentList) {
                int rowId = Message.getMessageRowIDForMessageId(recentChatMessage.recentMessageId);
                recentChatMessage.messageId = rowId;
                operations.add(recentChatMessage.newInsertOrUpdate());
            }
            Utility.applyBatch(operations);
        }
    }
}
