/*
 * Requests the user's onboarding status with the getOnboardingStatus event, sending only the
 * common emit object as payload and leaving response parsing to OnboardingRequest.
 */
package com.synomex.synchronizer.onborading;

import android.content.Context;

import com.synomex.utils.KinsisLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOnboardingStatusRequest extends OnboardingRequest {
    public GetOnboardingStatusRequest(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject requestJS = new JSONObject();
        // If constructEmitJSONObject throws, the exception is logged and the empty object created
        // above is sent instead.
        try {
            requestJS = constructEmitJSONObject(context);
        } catch(JSONException ex) {
            ex.printStackTrace();
            KinsisLog.sendExceptionLog("GetOnboardingStatusRequest : buildPayload:: JSONException = " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            KinsisLog.sendExceptionLog("GetOnboardingStatusRequest : buildPayload:: Exception = " + ex.getMessage());
        }
        return requestJS;
    }

    @Override
    protected String getEventName() {
        return "getOnboardingStatus";
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        super.parseResponse(rootJSON);
    }
}
