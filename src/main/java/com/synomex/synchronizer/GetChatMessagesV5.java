/*
 * Requests the chat updates since a given date over the "gcmV2" event and applies the server's
 * reply to local storage. buildPayload assembles the request from the current user, the since
 * date, the upgrade flag, integration app versions and the server sync time kept under the "sst"
 * preference. fire sends it with this object as callback; onSuccess hands the raw JSON to the
 * listener through parseResponse. parseAllJSONObjData then applies the reply: config reload,
 * integration URLs, either the upgrade import or a background parse of people, groups and
 * messages, and finally integration versions and log flags. The "sst" preference ties the two
 * halves together: parsing writes the value that the next payload sends.
 */
package com.synomex.synchronizer;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.dao.AppConfigsDAO;
import com.synomex.dao.IntegrationDAO;
import com.synomex.dao.ToolbarMenuDAO;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.model.Message;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.dto.Organization;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChatMessagesV5 extends SyncMobileV5RESTClient {

    /**
     * Sent as-is in the payload; stays null when the single-argument constructor is used.
     */
    private String sinceDate;
    /**
     * Chooses the upgrade import path over the normal background parse in parseAllJSONObjData, and
     * is reported to the server as "isBuildUpgrade".
     */
    private boolean isUpgrade;
    /**
     * Collects the "a" value of every non-null message parsed by this instance, across all calls,
     * and is written to the sync log at the end of parseAllJSONObjDataV1.
     */
    private JSONArray messageIdList = new JSONArray();

    /**
     * Leaves sinceDate null and isUpgrade false; org.json's put removes a key whose value is null,
     * so the payload then carries no "sinceDate".
     */
    public GetChatMessagesV5(Context context) {
        super(context);
    }

    /**
     * A value of true for isUpgrade makes parseAllJSONObjData route the reply through
     * parseChatDataForUpgradeApp.
     */
    public GetChatMessagesV5(Context context, String sinceDate, boolean isUpgrade) {
        super(context);
        this.sinceDate = sinceDate;
        this.isUpgrade = isUpgrade;

    }

    @Override
    protected JSONObject buildPayload() {
        // Any failure below yields an empty JSONObject rather than null, so callers can always
        // call toString on the result.
        JSONObject object = null;
        try {
            // The sync time saved by the previous parse, read back so the server can resume from
            // it.
            String serverSyncTime = new SynomexPref(context).getValue("sst");

            object = new JSONObject();
            object.put("userID", AuthenticatedUser.currentUser().getUserId());
            object.put("organizationID", AuthenticatedUser.currentUser().getOrgID());
            object.put("sinceDate", sinceDate);
            object.put("isBuildUpgrade", isUpgrade);
            object.put("appVer", IntegrationDAO.buildJSONArrIntegrationAppVer(false));
            // With no stored sync time, as on a first sync, the current time converted to UTC is
            // sent instead.
            if (TextUtils.isEmpty(serverSyncTime)) {
                object.put("sst", Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS()));
            } else {
                object.put("sst", serverSyncTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            object = new JSONObject();
        }
        return object;
    }

    @Override
    public void fire() {

        try {
            // Building the payload is kept inside the try so that a failure is reported through
            // onError like a failed request.
            JSONObject jsonObject = buildPayload();

            fireAsyncTaskV3(getEventName(), jsonObject, this);
        } catch (Exception ex) {
            LogUtility.printErrorMessage(GetChatMessagesV5.class.getSimpleName(), ex);

            // Local failures are wrapped as an error with code -1 so listeners see the same JSON
            // shape as a server error.
            com.synomex.model.Error apiError = new com.synomex.model.Error(-1, ex.getMessage());
            onError(apiError.createJSONObject());

            KinsisLog.sendExceptionLog("GetChatMessagesV5 :: fire : Exception = " + ex.getMessage());
        }
    }

    @Override
    protected String getEventName() {
        return "gcmV2";
    }

    @Override
    protected void parseResponse(final JSONObject rootJSON) {

        try {
            // With a looper set, onFinish is posted to that looper's thread; otherwise it runs on
            // the thread delivering the response. The error argument is null because this path
            // only follows success.
            if (looper != null) {
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        // call back on calling thread

                        getListener().onFinish(null, rootJSON, GetChatMessagesV5.this);
                    }
                });
            } else {
                // call back on same thread
                getListener().onFinish(null, rootJSON, GetChatMessagesV5.this);
            }

            // Runs right after the post, so with a looper the debug log may appear before onFinish
            // has run.
            LogUtility.printDebugMessage(GetChatMessagesV5.class.getSimpleName() + " :: " + "parseResponse : DATA :-" + rootJSON.toString());
        } catch (Exception ex) {

            // An exception thrown while dispatching is turned into a code -1 error and routed to
            // onError.
            com.synomex.model.Error apiError = new com.synomex.model.Error(-1, ex.getMessage());
            onError(apiError.createJSONObject());

            KinsisLog.sendExceptionLog("GetChatMessagesV5 :: parseResponse : Exception = " + ex.getMessage());
        }
    }

    @Override
    public void onSuccess(final JSONObject rootJSON) {

        parseResponse(rootJSON);
    }

    @Override
    public void onError(JSONObject apiError) {
        super.onError(apiError);

    }

    @Override

    public void parseAllJSONObjData(JSONObject rootJSON) throws JSONException {

        // Order matters for the non-upgrade path: parseAllJSONDataV2 only starts a background
        // task, so the two steps after it run without waiting for the messages to be stored.
        processReloadAppConfigData(rootJSON);
        saveIntegartionUrls(rootJSON);
        // The upgrade import reads the keys "people" and "groups", while the normal parse reads
        // "G" and "F".
        if(isUpgrade)
            parseChatDataForUpgradeApp(rootJSON);
        else
            parseAllJSONDataV2(rootJSON);

        // Integration versions and log flags are applied on both paths.
        parseIntegrationAppVersion(rootJSON);
        processToEnableOrSendLog(rootJSON);
    }

    private void parseAllJSONDataV2(JSONObject jsonObject)
    {
        try
        {
            // A new task is needed on every call, because an AsyncTask instance can be executed
            // only once.
            final ParseAllJSONObjDataAsyncTask parseAllJSONObjDataAsyncTask = new ParseAllJSONObjDataAsyncTask();

            // From Honeycomb on, execute runs tasks one after another; the thread pool executor
            // lets this parse run alongside other tasks.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                parseAllJSONObjDataAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonObject);
            }
            else
            {
                parseAllJSONObjDataAsyncTask.execute(jsonObject);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            KinsisLog.sendExceptionLog("GetChatMessagesV5 :: parseAllJSONDataV2 : Exception = " + ex.getMessage());
        }
    }

    /**
     * Performs parseAllJSONObjDataV1 off the calling thread and returns no result; any exception,
     * including JSONException from malformed entries, is logged and swallowed.
     */
    private class ParseAllJSONObjDataAsyncTask extends AsyncTask<JSONObject, Void, Void>
    {
        @Override
        protected Void doInBackground(JSONObject... rootJSON)
        {
            try
            {
                // Only the first argument is used; execution always passes exactly one object.
                parseAllJSONObjDataV1(rootJSON[0]);
            }catch (Exception ex)
            {
                ex.printStackTrace();
                KinsisLog.sendExceptionLog("GetChatMessagesV5 :: doInBackground : Exception = " + ex.getMessage());
            }

            return null;
        }
    }

    /**
     * Starts a fresh config fetch when the server sets flag "E". The fetched data is stored as app
     * config items, and a broadcast tells receivers to reload.
     */
    public static void processReloadAppConfigData(JSONObject rootJSON)
    {
        try
        {
            // When "E" is false, nothing is fetched and no broadcast is sent.
            boolean reloadConfig = Utility.getJsonObjectBooleanValue(rootJSON, "E");
            if(reloadConfig)
            {
                Organization organization = Organization.currentOrganization(App.getInstance().getApplicationContext());
                SyncOSClientEvent syncOSClientEvent = new SyncOSClientEvent(App.getInstance().getApplicationContext(),
                        AuthenticatedUser.currentUser().getEmail(), organization.getSubDomain());
                // The callback casts its data to JSONObject without checking the error argument.
                syncOSClientEvent.setListener(new IWebSocketClientEvent()
                {
                    @Override
                    public void onFinish(com.synomex.model.Error e, Object data, WebSocketClientEvent client)
                    {
                        AppConfigsDAO.addOrUpdateAppConfigItem((JSONObject) data);

                        // Send Broadcast that the app configs were reloaded
                        Intent intent = new Intent("${applicationId}.RELOAD_APP_CONFIG_RECEIVER");
                        App.getInstance().getApplicationContext().sendBroadcast(intent);
                    }
                });

                // The main looper is given to the event for delivering its callback.
                syncOSClientEvent.setLooper(Looper.getMainLooper());
                syncOSClientEvent.fire();
            }
        }catch (Exception ex)
        {
            KinsisLog.sendExceptionLog("GetChatMessagesV5 :: processReloadAppConfigData : Exception = " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Applies the server's logging flags "C" (enable logging) and "D" (may send logs) to the
     * current user and saves them.
     */
    public static void processToEnableOrSendLog(JSONObject rootJSON)
    {
        try
        {
            boolean enabledLog   = Utility.getJsonObjectBooleanValue(rootJSON, "C");
            boolean canSendLog = Utility.getJsonObjectBooleanValue(rootJSON, "D");

            AuthenticatedUser currUser = AuthenticatedUser.currentUser();
            if (currUser != null)
            {
                // Log upload is started before the new flags are stored on the user.
                if(canSendLog)
                {
                    KinsisLog.callPutLogApi();
                }

                // Both flags are overwritten on every call, so a missing key, read as false, turns
                // that setting off.
                currUser.setEnabledLog(enabledLog);
                currUser.setCanSendLog(canSendLog);
                currUser.update(App.getInstance().getApplicationContext());
            }
        }catch (Exception ex)
        {
            KinsisLog.sendExceptionLog("GetChatMessagesV5 :: processToEnableOrSendLog : Exception = " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * When "J" holds a non-empty array, the stored integration versions are updated and
     * integrations are fetched with false; when it is missing or empty, they are fetched with
     * true.
     */
    public static void parseIntegrationAppVersion(JSONObject rootJSON)
    {
        try
        {
            JSONArray integartionAppVerJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "J");
            // An empty array takes the same branch as a missing key.
            if(integartionAppVerJSArr != null && integartionAppVerJSArr.length() > 0)
            {
                IntegrationDAO.updateIntegrationAppVersion(integartionAppVerJSArr);
                GetUserSynoMexIntegrationsV2Rest.getUserAppIntegrationsFromServer(App.getInstance().getApplicationContext(), false);
            }
            else
            {
                GetUserSynoMexIntegrationsV2Rest.getUserAppIntegrationsFromServer(App.getInstance().getApplicationContext(), true);
            }
        }catch (Exception ex)
        {
            KinsisLog.sendExceptionLog("GetChatMessagesV5 :: parseIntegrationAppVersion : Exception = " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Saves the server's "cVer" version name and broadcasts a force-upgrade event when
     * Utility.isAppForceUpgrade reports that one is required.
     */
    private void saveForceUpgradeValue(JSONObject rootJSON) {
        try {
            SynomexPref prefs = new SynomexPref(context);
            String updatedAppVersionName = (String) Utility.getJsonObjectValue(rootJSON, "cVer");
            // When "cVer" is absent or empty, nothing is stored and no upgrade check runs.
            if (!TextUtils.isEmpty(updatedAppVersionName)) {
                // save update app version to preferences.
                prefs.setAppForceUpgradeVersionName(updatedAppVersionName);

                // check for force app update
                if (Utility.isAppForceUpgrade(context)) {
                    Utility.sendBroadcastForceAppUpgrade(context);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the AsyncTask thread. It applies people, then groups, then removed groups, and
     * finally records the sync times. A non-object entry in "G" or "F" throws JSONException from
     * getJSONObject and stops the rest of the parse, including saving "sst".
     */
    public void parseAllJSONObjDataV1(JSONObject rootJSON) throws JSONException {

        long startTime = System.currentTimeMillis();

        // "A" is the server's since date in UTC and "B" the opaque sync time echoed back in later
        // payloads.
        String sinceDateUTC = (String) Utility.getJsonObjectValue(rootJSON, "A");
        // The value 0 is treated as "no server date" below and replaced by the current time.
        long serverDateInMs = Utility.convertUTCDateToLocalDate(sinceDateUTC);
        String serverSyncTime = (String) Utility.getJsonObjectValue(rootJSON, "B");

        //region parse people array
        JSONArray peopleJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "G");
        // The people section is processed only when "G" is present; an empty array still sends the
        // profile broadcast and saves the contact sync time.
        if (peopleJSArr != null) {
            int iPeopleArrSize = peopleJSArr.length();
            for (int i = 0; i < iPeopleArrSize; i++) {
                String personId = null;
                int updateUnreadCount = 0;
                JSONObject peopleJSObj = peopleJSArr.getJSONObject(i);
                personId = (String) Utility.getJsonObjectValue(peopleJSObj, "c");
                updateUnreadCount = Utility.getJsonObjectIntValue(peopleJSObj, "g");
                parseChatMessageJSArrObj(peopleJSObj);
                // Messages are parsed even when "c" is empty, but the unread count and user data
                // are then skipped.
                if (!TextUtils.isEmpty(personId)) {
                    RecentChatMessage.updateMessageUnreadCount(updateUnreadCount, personId);
                    Utility.parseUserDataFromJsonObjectSN(peopleJSObj, null);
                }
            }
            // Sent once after all people have been applied, not once per person.
            App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_PROFILE"));

            // Example: when the converted date is 0, the contact sync time becomes the current
            // time in milliseconds.
            AuthenticatedUser.currentUser().saveSyncContactTime(serverDateInMs == 0 ? SynomexHelper.getCurrentDateTimeInMS() : serverDateInMs);
        }
        //endregion

        //region parse group array
        JSONArray groupsJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "F");
        // Each group is either deleted, skipped, or saved before its messages are parsed.
        if (groupsJSArr != null) {
            int iGroupArrSize = groupsJSArr.length();
            for (int i = 0; i < iGroupArrSize; i++) { 
                String groupId = null;
                int uCnt = 0;
                JSONObject groupJSObj = groupsJSArr.getJSONObject(i);
                // With an empty "b", group stays null, so the messages are parsed with no group
                // and no unread count is set.
                groupId = (String) Utility.getJsonObjectValue(groupJSObj, "b");
                uCnt = Utility.getJsonObjectIntValue(groupJSObj, "g");

                Group group = null;
                if (!TextUtils.isEmpty(groupId)) {
                    group = GroupManager.parseGroupInfoResponseSN(groupJSObj);

                    boolean hasMeRemovedFromGroup = Member.hasMeRemovedFromGroup(group.groupMembers);
                    boolean isGroupExist = (group.id != -1);
                    // Example: an existing private group (id not -1) whose member list shows the
                    // current user removed is deleted. A group flagged isDeleted is removed even
                    // if it was never stored.
                    boolean canDeleteGroup = (isGroupExist && hasMeRemovedFromGroup && !group.isPublic) || group.isDeleted;

                    // continue also skips this group's messages and unread count.
                    if (canDeleteGroup) {
                        Group.removeGroupFromDB(App.getInstance().getApplicationContext(), group.groupId);
                        continue;
                    }
                    else if(hasMeRemovedFromGroup && !group.isPublic)
                    {
                        // A private group the user left that is not stored locally is ignored
                        // entirely, so it is never saved and its messages are not parsed; public
                        // groups fall through to save or update.
                        continue;
                    }
                    else
                    {
                        // An id of -1 marks a group not yet in the database, so it is inserted;
                        // otherwise the stored row is updated.
                        if(isGroupExist)
                        {
                            group.update(getContext());
                        }
                        else
                        {
                            group.save(getContext());
                        }
                    }

                }

                // Runs only for groups that were not deleted or skipped, and passes the group so
                // messages can be linked to it.
                parseChatMessageJSArrObj(groupJSObj, group);
                if (!TextUtils.isEmpty(groupId)) {
                    RecentChatMessage.updateMessageUnreadCountV2(context, uCnt, groupId);
                }
            }
            // Without "A", the current time is stored as the group since date in ISO format with
            // milliseconds and a trailing Z.
            new SynomexPref(context).setGroupUpdatesSinceDate(sinceDateUTC == null ? Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : sinceDateUTC);
        }
        //endregion

        parseLeaveForAuthUserGroupArr(rootJSON);

        // The last sync message date is saved even when neither "G" nor "F" was present.
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        if(serverDateInMs == 0)
            serverDateInMs = SynomexHelper.getCurrentDateTimeInMS();
        user.saveLastSyncMessageDate(serverDateInMs);

        SynomexPref prefs = new SynomexPref(context);
        // Stored only after the parse, so the next buildPayload sends this sync time.
        prefs.setValue("sst", serverSyncTime);

        // buildPayload is called again here, so the logged request already shows the "sst" value
        // just saved rather than the one that was sent.
        KinsisLog.putLogMessage(KinsisLog.getLogMessageFromSync(buildPayload().toString(), messageIdList.toString(), sinceDateUTC));
    }

    /**
     * For each non-empty group id in "N", removes the group locally, asks the UI to return to
     * recent chat for that group, and sends a people and group update broadcast. An error on one
     * entry ends the loop for the remaining ones.
     */
    private void parseLeaveForAuthUserGroupArr(JSONObject rootJSON)
    {
        try
        {
            JSONArray deletedGroupsJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "N");
            // A missing or empty "N" does nothing.
            if (deletedGroupsJSArr != null && deletedGroupsJSArr.length() > 0)
            {
                for (int i = 0; i < deletedGroupsJSArr.length(); i++)
                {
                    String deletedGroupID = (String) deletedGroupsJSArr.get(i);

                    if (!TextUtils.isEmpty(deletedGroupID))
                    {
                        // Removal comes before the broadcasts so receivers no longer find the
                        // group.
                        Group.removeGroupFromDB(App.getInstance().getApplicationContext(), deletedGroupID);

                        // Send Broadcast to Navigate to Recent Chat
                        Intent intent = new Intent("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT");
                        intent.putExtra("extra_group_unikey", deletedGroupID);
                        App.getInstance().getApplicationContext().sendBroadcast(intent);

                        // send broadcast for people group update
                        ChatManager.sendBroadcastPeopleGroupUpdate(context);
                    }
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            KinsisLog.sendExceptionLog("GetChatMessageV5 :: parseLeaveForAuthUserGroupArr : Exception = " + ex.getMessage());
        }
    }

    /**
     * Replaces all toolbar menu entries with the "rightMenuSynoMexIntegrations" array; failures
     * are only printed.
     */
    private void saveRightMenuSynoMexIntegrations(JSONObject rootJSONObj) {
        try {
            JSONArray rightMenuJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSONObj, "rightMenuSynoMexIntegrations");
            ToolbarMenuDAO toolbarMenuDAO = new ToolbarMenuDAO(context);
            // The array is passed even when the key is missing.
            toolbarMenuDAO.updateAllToolbarMenus(rightMenuJSArr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores one preference per integration URL, keyed by its content type. Example: an entry with
     * "0" set to 3 is saved under "contentType_3". "H" may be a single object or an array of them;
     * any other type is ignored.
     */
    public static void saveIntegartionUrls(JSONObject rootJSON) throws JSONException
    {
        Object integartionUrlsObj = Utility.getJsonObjectValue(rootJSON, "H");
        if(integartionUrlsObj != null)
        {
            SynomexPref pref = new SynomexPref(App.getInstance().getApplicationContext());
            // Later entries with the same content type overwrite earlier ones.
            if (integartionUrlsObj instanceof JSONArray)
            {
                JSONArray integartionUrlsJSArr = (JSONArray) integartionUrlsObj;
                for (int i = 0; i < integartionUrlsJSArr.length(); i++)
                {
                    JSONObject integartionUrls = integartionUrlsJSArr.getJSONObject(i);

                    int contentType = Utility.getJsonObjectIntValue(integartionUrls, "0");
                    String url = (String) Utility.getJsonObjectValue(integartionUrls, "1");

                    pref.setValue("contentType_" + contentType, url);
                }
            }
            else if (integartionUrlsObj instanceof JSONObject)
            {
                // A single object is stored the same way as one array entry.
                JSONObject integartionUrls = (JSONObject) integartionUrlsObj;

                int contentType = Utility.getJsonObjectIntValue(integartionUrls, "0");
                String url = (String) Utility.getJsonObjectValue(integartionUrls, "1");

                pref.setValue("contentType_" + contentType, url);
            }
        }
    }

    /**
     * Feeds each message in "m" to ChatManager, which fills nonActivityMessages. It then shows one
     * notification, broadcasts a status update and refreshes read and delivery status. Nothing
     * happens when "m" is missing.
     */
    private void parseChatMessageJSArrObj(JSONObject jsonObject, Group group) throws JSONException {

        JSONArray chatMsgJSArr = (JSONArray) Utility.getJsonObjectValue(jsonObject, "m");
        ArrayList<Message> nonActivityMessages = new ArrayList<>();
        ChatManager chatManager = ChatManager.getInstance(getContext());
        if (chatMsgJSArr != null)
        {
            int iChatMsgArrSize = chatMsgJSArr.length();
            for (int j = 0; j < iChatMsgArrSize; j++)
            {
                // Null entries are skipped and are not added to messageIdList.
                if(!chatMsgJSArr.isNull(j)) {
                    messageIdList.put(Utility.getJsonObjectValue(chatMsgJSArr.getJSONObject(j), "a"));
                    chatManager.processChatMessagesDataV2(chatMsgJSArr.getJSONObject(j), nonActivityMessages, group);
                }


            }

            // Only the first collected message produces a notification, however many were found.
            if (nonActivityMessages.size() > 0) {
                chatManager.showNotificationForUnreadMessage(nonActivityMessages.get(0), false);
            }

            // Sent whenever "m" exists, even if it is empty.
            App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS"));

            // update all read,delivery notification status
            chatManager.updateMessageReadDeliveryStatus();
        }
    }

    /**
     * Used for people, where no group applies.
     */
    private void parseChatMessageJSArrObj(JSONObject jsonObject) throws JSONException {

        parseChatMessageJSArrObj(jsonObject, null);
    }


    /**
     * Import path used when isUpgrade is set: it records the upgrade date, builds message
     * operations for each person and group entry, then rebuilds the recent-message list from what
     * was stored.
     */
    private void parseChatDataForUpgradeApp(JSONObject rootJSON) throws JSONException {

        // Declared but not filled in this method.
        ArrayList<Message> unReadMessages = new ArrayList<>();

        // save build upgrade date
        new SynomexPref(getContext()).setUpgradeAppDate(SynomexHelper.getCurrentDateTimeInMS());

        //region parse people array
        JSONArray peopleJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "people");
        // Each person and group object is handed to buildMessageSetOperations; the loops re-read
        // length each pass.
        if (peopleJSArr != null) {
            for (int i = 0; i < peopleJSArr.length(); i++) {
                JSONObject peopleJSObj = peopleJSArr.getJSONObject(i);
                buildMessageSetOperations(peopleJSObj);
            }

        }
        //endregion

        //region parse group array
        JSONArray groupsJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "groups");
        if (groupsJSArr != null) {
            for (int i = 0; i < groupsJSArr.length(); i++) {
                JSONObject groupJSObj = groupsJSArr.getJSONObject(i);
                buildMessageSetOperations(groupJSObj);
            }
        }
        //endregion

        RecentChatMessage.rebuildRecentMessageV3();
    }

    /**
     * Looks up each recent message's row id in the message table, then writes all of them in one
     * batch; a null list does nothing.
     */
    @Override
    public void saveRecentChatMessages(ArrayList<RecentChatMessage> recentMessages) {
        if (recentMessages != null) {
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

            for (RecentChatMessage recentMessage : recentMessages) {
                //Setting message id from message table
                int messageId = Message.getMessageRowIDForMessageId(recentMessage.recentMessageId);
                recentMessage.messageId = messageId;
                batch.add(recentMessage.newInsertOrUpdate());
            }
            // A single batch applies all insert-or-update operations together instead of one write
            // per message.
            Utility.applyBatch(batch);
        }
    }
}
