/*
 * Request event that asks for search keys. The payload is the common emit object from the base
 * class with an action field added, and the event name selects the call.
 */
package com.synomex.synchronizer;

import android.content.Context;

import org.json.JSONObject;

public class GetSearchKeysClientEvent extends RESTClientRequest {

    public GetSearchKeysClientEvent(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsonObject = null;
        try {
            jsonObject = constructEmitJSONObject(context);
            jsonObject.put("action", "getSearchKeys");
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = super.buildPayload();
        }
        return jsonObject;
    }

    @Override
    protected String getEventName() {
        return "getSearchKeys";
    }

}
