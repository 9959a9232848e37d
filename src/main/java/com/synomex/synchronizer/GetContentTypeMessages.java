/*
 * Requests the organization's messages of one content type; ChatManager builds the payload, and a
 * JSONException falls back to the base payload.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.service.ChatManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GetContentTypeMessages extends RESTClientRequest {

    private int contentType;

    public GetContentTypeMessages(Context context, int contentType) {
        super(context);
        this.contentType = contentType;
    }

    @Override
    protected JSONObject buildPayload() {
        try {
            return ChatManager.getInstance(getContext()).makeContentTypeMessageJSObj(contentType);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return super.buildPayload();
    }

    @Override
    protected String getEventName() {
        return "getOrganizationContentTypeMessagesV2";
    }
}
