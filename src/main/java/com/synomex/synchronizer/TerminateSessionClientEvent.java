/*
 * Sends a request to end one chosen session. The payload holds just the session's timestamp and
 * device id, with no common emit fields.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.constant.AppConstant;
import com.synomex.model.ActiveSession;

import org.json.JSONObject;

/**
 * Ends one of the user's other sessions, named by its timestamp and device id.
 */
public class TerminateSessionClientEvent extends RESTClientRequest {

    private ActiveSession session;

    public TerminateSessionClientEvent(Context context, ActiveSession session) {
        super(context);
        this.session = session;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject object = new JSONObject();
        // If a put throws, the error is only printed and the object is still returned with
        // whatever keys were set before it.
        try {
            object.put("timestamp", session.getTimestamp());
            object.put("deviceID", session.getDeviceID());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return object;
    }

    @Override
    protected String getEventName() {
        return AppConstant.ChatIO.EVENT_TERMINATE_SESSION;
    }
}
