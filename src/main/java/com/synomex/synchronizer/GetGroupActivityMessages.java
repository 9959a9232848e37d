/*
 * Fetches the activity messages of one group, stores them through ChatManager, and then notifies
 * the listener. If the response carries error code 1101, onError refreshes the token and fires the
 * same request again. Both results and errors reach the listener on the given looper when one is
 * set, and on the calling thread otherwise.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.synomex.App;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.Error;
import com.synomex.model.Message;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupActivityMessages extends RESTClientRequest {

    private String groupId;

    public GetGroupActivityMessages(Context context, String groupId) {
        super(context);
        this.groupId = groupId;
    }

    @Override
    protected JSONObject buildPayload() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("groupID",groupId);
            return jsonObject;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return super.buildPayload();
    }

    @Override
    protected String getEventName() {
        return "getGroupActivityMessages";
    }

    @Override
    public void onSuccess(final JSONObject rootJSONObject) {
        try {
            // Parse failures are caught and logged inside parseGroupActivityMessages, so onFinish
            // still runs after a partial parse.
            parseGroupActivityMessages(rootJSONObject);
              if(looper != null) {
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        IWebSocketClientEvent iSocketEvent = getListener();
                        iSocketEvent.onFinish(null, rootJSONObject, GetGroupActivityMessages.this);
                    }
                });
            } else {
                IWebSocketClientEvent iSocketEvent = getListener();
                iSocketEvent.onFinish(null, rootJSONObject, GetGroupActivityMessages.this);
            }

        } catch (Exception e) {
            // Only exceptions raised outside parsing, such as from the listener call, reach this
            // path; they are turned into a code -1 error and sent through onError.
            Error error = new Error(-1, e.getMessage());
            onError(error.createJSONObject());
            KinsisLog.sendExceptionLog("GetGroupActivityMessages :: onSuccess : Exception = " + e.getMessage());
        }
    }

    @Override
    public void onError(JSONObject rootJSONObject) {
        if(rootJSONObject != null)
            KinsisLog.putError("GetGroupActivityMessages :: onError : " + rootJSONObject.toString());
        // The error is built before the branch so that both the retry callback and the direct path
        // hand the same object to the listener.
        final Error error = Error.createError(rootJSONObject);
        // 1101: auth token expired, refresh it and retry
        if (error.getCode() == 1101) {
            // The request is fired again only when the refresh returns a non-null result;
            // otherwise this request's listener gets the original error.
            refreshTokenV2(context, new IWebSocketClientEvent() {
                @Override
                public void onFinish(Error err, Object process, WebSocketClientEvent socketClientEvent) {
                    if (process != null)
                        GetGroupActivityMessages.this.fire();
                    else
                        getListener().onFinish(error, null, GetGroupActivityMessages.this);
                }
            });
        } else {
            // When a looper is set, the error is posted to that looper.
            if(looper != null) {
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getListener().onFinish(error, null, GetGroupActivityMessages.this);
                    }
                });
            } else {
                getListener().onFinish(error,null,GetGroupActivityMessages.this);
            }
        }
    }

    /**
     * Reads the "messages" array, skips null entries and stores each entry with
     * processChatMessagesDataV3. The status-update broadcast is sent only when the array is
     * present. Any exception is logged and not rethrown.
     */
    private void parseGroupActivityMessages(JSONObject rootJSON) {
        try {
            JSONArray activityMsgJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "messages");
            ArrayList<Message> nonActivityMessages = new ArrayList<>();
            ChatManager chatManager = ChatManager.getInstance(getContext());
            if (activityMsgJSArr != null) {
                for (int j = 0; j < activityMsgJSArr.length(); j++) {
                    if (!activityMsgJSArr.isNull(j)) {
                        JSONObject chatMsgJSObj = activityMsgJSArr.getJSONObject(j);
                        chatManager.processChatMessagesDataV3(chatMsgJSObj, nonActivityMessages);
                    }
                }
                App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS"));
            }

        } catch (JSONException ex) {
            KinsisLog.sendExceptionLog("GetGroupActivityMessages :: parseGroupActivityMessages : JSONException = " + ex.getMessage());
            ex.printStackTrace();
        } catch (Exception e) {
            KinsisLog.sendExceptionLog("GetGroupActivityMessages :: parseGroupActivityMessages : Exception = " + e.getMessage());
            e.printStackTrace();
        }
    }
}
