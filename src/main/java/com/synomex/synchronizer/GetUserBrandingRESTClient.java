/*
 * Sends the "getUserBranding" event; the payload comes from constructEmitJSONObject, and if
 * building it throws, the stack trace is printed and the parent's default payload is used instead.
 */
package com.synomex.synchronizer;

import android.content.Context;

import org.json.JSONObject;

/**
 * Fetches the organization branding ({"organization": {"logoThumbnail", "name"}}).
 */
public class GetUserBrandingRESTClient extends RESTClientRequest {

    public GetUserBrandingRESTClient(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildPayload() {
        try {
            return constructEmitJSONObject(context);
        } catch (Exception ex) {
            ex.printStackTrace();
            return super.buildPayload();
        }
    }

    @Override
    protected String getEventName() {
        return "getUserBranding";
    }
}
