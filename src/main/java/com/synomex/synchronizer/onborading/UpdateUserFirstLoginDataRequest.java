/*
 * Sends the updateUserFirstLoginData event with the same payload as the status request; its empty
 * parseResponse skips the inherited response parsing.
 */
package com.synomex.synchronizer.onborading;

import android.content.Context;

import org.json.JSONObject;

public class UpdateUserFirstLoginDataRequest extends GetOnboardingStatusRequest {

    public UpdateUserFirstLoginDataRequest(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildPayload() {
        return super.buildPayload();
    }

    @Override
    protected String getEventName() {
        return "updateUserFirstLoginData";
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {

    }
}
