/*
 * Requests the full details of one message by its id and hands the response to ChatManager for
 * parsing and storage.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.service.ChatManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageDetailsByIDClientEvent extends RESTClientRequest {

    private String messageId;

    public GetMessageDetailsByIDClientEvent(Context context, String messageId) {
        super(context);
        // A null or empty id fails in the constructor, so the payload is only ever built with a
        // non-empty id.
        if(TextUtils.isEmpty(messageId)){
            throw new NullPointerException("GetMessageDetailsByIDClientEvent :: Message Id is null or empty");
        }
        this.messageId = messageId;
    }

    @Override
    protected JSONObject buildPayload() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("messageID",messageId);
            return jsonObject;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return super.buildPayload();
    }

    @Override
    protected String getEventName() {
        return "getMessageDetailsByID";
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        // Replaces the base parsing entirely and passes null and -1 as ChatManager's extra
        // arguments.
        ChatManager.getInstance(context).parseNewChatMessageEventResponse(rootJSON,null,-1);
    }
}
