/*
 * Runs the full mobile sync as a REST request named "syncMobileV6". The payload carries the
 * current user ID and organization ID. fire checks the network and the listener, then queues the
 * request on ChatManager.chatMsgQueue. On success, parseAllJSONObjData imports the sync file into
 * the database, rebuilds recent messages and records the contact and group sync times, and only
 * then is the listener given the root JSON. Error 1101 refreshes the token and fires again when
 * the refresh yields a result. The public helpers turn chat-message JSON into content-provider
 * batches and build or save recent-chat rows.
 */
package com.synomex.synchronizer;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.synomex.R;
import com.synomex.database.SynomexContentProvider;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Error;
import com.synomex.model.Message;
import com.synomex.model.RecentChatMessage;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncMobileV5RESTClient extends RESTClientRequest {

    public SyncMobileV5RESTClient(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsObj = null;
        // If reading the current user throws, the superclass payload is sent instead.
        try {
            jsObj = new JSONObject();
            jsObj.put("userID",
                    AuthenticatedUser.currentUser().getUserId());
            jsObj.put("organizationID",
                    AuthenticatedUser.currentUser().getOrgID());
        } catch (Exception e) {
            e.printStackTrace();
            jsObj = super.buildPayload();
        }
        return jsObj;
    }

    @Override
    protected String getEventName() {
        // This string, not the class name, is the event the request is sent under.
        return "syncMobileV6";
    }

    @Override
    public void fire() {
        if(!Utility.isNetworkAvailable(context)) {
            // Offline, the user sees a message and the error goes through onError with code 2001.
            // No request is made.
            Utility.showMessage(context, R.string.network_connection_unavailable);
            Error error = new Error(2001, context.getResources().getString(R.string.network_connection_unavailable));
            onError(error.createJSONObject());
        } else if(getListener() == null) {
            Error error = new Error(-1, "Web socket should not be null");
            LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());
            onError(error.createJSONObject());
        } else {
            try{
                // The payload is built on the caller's thread. Only the request itself runs later
                // on chatMsgQueue.
                final JSONObject jsonObject = buildPayload();
                // The catch below covers only building and posting. Exceptions thrown inside run
                // are not caught here.
                ChatManager.chatMsgQueue.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        fireAsyncTaskV2(getEventName(), jsonObject, SyncMobileV5RESTClient.this);
                    }
                });
            } catch (Exception e) {
                LogUtility.printErrorMessage(SyncMobileV5RESTClient.class.getSimpleName(),e);
                // Build or posting failures are reported with code 520.
                Error error = new Error(520, e.getMessage());
                onError(error.createJSONObject());
                KinsisLog.sendExceptionLog("SyncMobileV5RESTClient :: fire : Exception = " + e.getMessage());
            }
        }
    }

    @Override
    protected void parseResponse(final JSONObject rootJSON) {
        try {
            // The database work finishes before the listener is notified, so onFinish sees the
            // imported data.
            parseAllJSONObjData(rootJSON);
            if(looper != null) {
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getListener().onFinish(null, rootJSON, SyncMobileV5RESTClient.this);
                    }
                });
            } else {
                getListener().onFinish(null, rootJSON, this);
            }
        } catch (Exception e) {
            // An import failure stops this sequence before any sync time is saved and reaches the
            // listener as a code -1 error.
            Error error = new Error(-1, e.getMessage());
            onError(error.createJSONObject());
            KinsisLog.sendExceptionLog("SyncMobileV5RESTClient :: parseResponse : Exception = " + e.getMessage());
        }
    }

    @Override
    public void onSuccess(JSONObject rootJSON) {
        parseResponse(rootJSON);
    }

    @Override
    public void onError(JSONObject obj) {
        if (obj != null) {
            KinsisLog.putError("SyncMobileV5RESTClient :: onError :" + obj.toString());
        }
        final Error error = Error.createError(obj);
        // 1101: invalid token, refresh it and retry
        if(error != null && error.getCode() == 1101) {
            refreshTokenV2(context, new IWebSocketClientEvent() {
                @Override
                public void onFinish(Error refreshError, Object process, WebSocketClientEvent WebSocketClientEvent) {
                    if(process != null) {
                        fire();
                    } else {
                        // The refresh error is preferred, and the original 1101 error is used when
                        // the refresh reports none.
                        getListener().onFinish(refreshError != null ? refreshError : error, null, SyncMobileV5RESTClient.this);
                    }
                }
            });
        } else if(looper != null) {
            Handler handler = new Handler(looper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getListener().onFinish(error, null, SyncMobileV5RESTClient.this);
                }
            });
        } else {
            getListener().onFinish(error, null, this);
        }
    }

    /**
     * Order matters: recent messages are rebuilt from the freshly imported rows, and the sync
     * times are recorded only after both steps succeed.
     */
    public void parseAllJSONObjData(JSONObject rootJSON)
            throws JSONException {
        importDataToDBFromFile();

        RecentChatMessage.rebuildRecentMessageV2();
        // Save Last Sync Contact Time
        AuthenticatedUser.currentUser().saveSyncContactTime(SynomexHelper.getCurrentDateTimeInMS());
        // Store Date time for fetch group after full Sync
        SynomexPref synomexPref = new SynomexPref(context);
        // The group-updates date is stored as a UTC string with milliseconds and a trailing Z,
        // matching the given pattern.
        synomexPref.setGroupUpdatesSinceDate(Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
    }

    /**
     * Each non-null element of "chatMessages" becomes one operation list, built by ChatManager
     * with the response's adminUserID. Whenever 100 lists have gathered, they are applied and the
     * set is cleared. Any remainder is applied after the loop. Example: 250 messages give two
     * batches of 100 saved inside the loop and 50 saved afterwards, and the returned set holds
     * those 50 already-saved lists. A missing array returns an empty set and saves nothing.
     */
    public HashSet<ArrayList<ContentProviderOperation>> buildMessageSetOperations(JSONObject jsonObject) throws JSONException {
        HashSet<ArrayList<ContentProviderOperation>> chatMsgMapOpr = new HashSet<ArrayList<ContentProviderOperation>>();
        HashSet<ArrayList<ContentProviderOperation>> batchMapOpr = new HashSet<ArrayList<ContentProviderOperation>>();
        ArrayList<ContentProviderOperation> chatMsgOpr;
        String adminUserId = (String) Utility.getJsonObjectValue(jsonObject, "adminUserID");
        JSONArray chatMsgJSArr = (JSONArray) Utility.getJsonObjectValue(jsonObject, "chatMessages");
        if (chatMsgJSArr != null) {
            for (int i = 0; i < chatMsgJSArr.length(); i++) {
                if(!chatMsgJSArr.isNull(i)) {
                    chatMsgOpr = ChatManager.getInstance(context).getMessageProviderOperations(chatMsgJSArr.getJSONObject(i), adminUserId);
                    if (chatMsgOpr != null) {
                        chatMsgMapOpr.add(chatMsgOpr);
                    }
                    // Save in batches of 100
                    if(chatMsgMapOpr.size() >= 100) {
                        // The batch is copied into a second set before chatMsgMapOpr is cleared,
                        // so clearing does not empty the batch being saved.
                        batchMapOpr.clear();
                        batchMapOpr.addAll(chatMsgMapOpr);
                        chatMsgMapOpr.clear();
                        saveChatMessages(batchMapOpr);
                    }
                }
            }
            if(chatMsgMapOpr.size() > 0) {
                saveChatMessages(chatMsgMapOpr);
            }
        }
        return chatMsgMapOpr;
    }

    /**
     * Each list is applied as its own batch. HashSet iteration gives no fixed order between
     * batches. A null set does nothing.
     */
    public void saveChatMessages(HashSet<ArrayList<ContentProviderOperation>> chatMsgMapOpr) {
        if (chatMsgMapOpr != null) {
            Iterator<ArrayList<ContentProviderOperation>> iterator = chatMsgMapOpr.iterator();
            while (iterator.hasNext()) {
                Utility.applyBatch(iterator.next());
            }
        }
    }

    /**
     * Rows whose recent message is not stored locally are skipped. The others take the local
     * message id and go into one insert-or-update batch. A null list does nothing.
     */
    public void saveRecentChatMessages(ArrayList<RecentChatMessage> recentChatMessageArrayList) {
        if (recentChatMessageArrayList != null) {
            ArrayList<ContentProviderOperation> recentChatOperation = new ArrayList<ContentProviderOperation>();
            Message message;
            for (RecentChatMessage recentChatMessage : recentChatMessageArrayList) {
                message = Message.getMessageForMessageID(recentChatMessage.recentMessageId);
                if (message == null) continue;
                recentChatMessage.messageId = message.getId();
                recentChatOperation.add(recentChatMessage.newInsertOrUpdate());
            }
            Utility.applyBatch(recentChatOperation);
        }
    }

    /**
     * Returns null when "recentMessageID" is missing or empty, or when anything throws. isGroup
     * picks the chat type "group" or "user", and id is passed to the RecentChatMessage constructor
     * as given.
     */
    public RecentChatMessage getRecentChatMessageObjFromJSON(JSONObject jsonObject, String id, boolean isGroup) {
        try {
            String recentMessageID = (String) Utility.getJsonObjectValue(jsonObject, "recentMessageID");
            if (TextUtils.isEmpty(recentMessageID)) return null;
            int unReadCount = Utility.getJsonObjectIntValue(jsonObject, "unreadCount");
            String groupType = isGroup ? "group" : "user";
            RecentChatMessage recentChatMessage = new RecentChatMessage(id, unReadCount, 0L, groupType, AuthenticatedUser.currentUser().getOrgID());
            recentChatMessage.recentMessageId = recentMessageID;
            return recentChatMessage;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Does nothing without a content provider instance or sync file. An exception is rethrown, so
     * parseResponse reports the sync as failed before any sync time is saved.
     */
    public void importDataToDBFromFile() {
        try {
            File file = Utility.getSyncMessageFilePath();
            SynomexContentProvider masterContentProvider =  SynomexContentProvider.getInstance();
            if(masterContentProvider != null && file != null) {
                masterContentProvider.writeDataToDatabase(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
