/*
 * Requests the tag list. It starts from the shared emit object and adds action getTags, the
 * current user's name, type 1 and isAppliedToAll 1. If building the payload fails, it falls back
 * to the base payload.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;

import org.json.JSONObject;

public class GetGroupByTagsClientEvent extends RESTClientRequest {

    public GetGroupByTagsClientEvent(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildPayload() {
        try {
            JSONObject jsonObject = constructEmitJSONObject(context);
            jsonObject.put("action", "getTags");
            jsonObject.put("userName", AuthenticatedUser.currentUser().getName());
            jsonObject.put("type", 1);
            jsonObject.put("isAppliedToAll", 1);
            return jsonObject;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.buildPayload();
    }

    @Override
    protected String getEventName() {
       return "getTags";
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        // Adds nothing of its own; the response is handled entirely by the base class.
        super.parseResponse(rootJSON);
    }
}
