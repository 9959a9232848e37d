/*
 * Request event for the user's active sessions. It only supplies the event name; payload
 * construction and response parsing are passed to the base request class unchanged.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.service.ChatManager;

import org.json.JSONObject;

public class GetUserActiveSessionsClientEvent extends RESTClientRequest implements ChatManager.DataListener<JSONObject> {

    public GetUserActiveSessionsClientEvent(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildPayload() {
        return super.buildPayload();
    }

    @Override
    protected String getEventName() {
        return "getUserActiveSessions";
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        super.parseResponse(rootJSON);
    }
}
