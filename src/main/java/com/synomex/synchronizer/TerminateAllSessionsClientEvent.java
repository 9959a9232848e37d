/*
 * Sends the "terminateAllSessions" request, whose payload is only the common emit object built
 * from the context.
 */
package com.synomex.synchronizer;

import android.content.Context;

import org.json.JSONObject;

/**
 * Ends every session of the user but this device's one.
 */
public class TerminateAllSessionsClientEvent extends RESTClientRequest {

    public TerminateAllSessionsClientEvent(Context context) {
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
        return "terminateAllSessions";
    }
}
