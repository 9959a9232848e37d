/*
 * Reports the device's push registration id to the server through the "updatePushIdentifierV2"
 * REST request. The id is captured at construction, and the payload also carries the push type,
 * organisation, device, user and app name. fire sends only when a network is available. After a
 * reply, parseResponse saves the id locally and records the time of the push sync.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.R;
import com.synomex.constant.AppConstant;
import com.synomex.gcm.GCMManager;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Error;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class GCMRegistrationIdSyncEvent extends RESTClientRequest {

    /**
     * Taken from the constructor without a check, so it may be null and is then sent as is.
     */
    private String regId;
    private final String CLASSTAG = GCMRegistrationIdSyncEvent.class.getSimpleName();

    public GCMRegistrationIdSyncEvent(Context context, String regIdP) throws Exception {
        super(context);
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        regId = regIdP;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject payloadJson;
        try {
            payloadJson = createSyncRegIdObject();
        } catch (Exception e) {
            e.printStackTrace();
            payloadJson = super.buildPayload();
        }
        return payloadJson;
    }

    /**
     * Fires the request only when a network connection is available.
     */
    @Override
    public void fire() {
        // When skipped, error 2001 reaches the listener, so a synchroniser waiting on it finishes.
        if (Utility.isNetworkAvailable(context)) {
            super.fire();
        } else {
            onError(new Error(2001, context.getResources().getString(R.string.network_connection_unavailable)).createJSONObject());
        }
    }

    @Override
    protected String getEventName() {
        return "updatePushIdentifierV2";
    }

    @Override
    protected void parseResponse(JSONObject dataJSON) {
        super.parseResponse(dataJSON);
        // Runs after the base handling; the id stored here is the one that was sent, not one read
        // from the reply.
        GCMManager.storeRegistrationId(context, regId);
        SynomexPref synomexPref =  new SynomexPref(context);
        // Records the current time in milliseconds as the last push sync.
        synomexPref.setLastPushSyncDate(SynomexHelper.getCurrentDateTimeInMS());
    }


    /**
     * Any exception stops the fills, is logged, and the object built so far is returned. For
     * example, with no current user only "pushServiceType" is present, because the organisation id
     * is read next.
     */
    private JSONObject createSyncRegIdObject() {
        JSONObject jobjData = new JSONObject();
        try {
            jobjData.put("pushServiceType", AppConstant.PUSH_SERVICE_TYPE.ANDROID);
            jobjData.put("organizationID", AuthenticatedUser.currentUser().getOrgID());
            jobjData.put("deviceID", Utility.getDeviceId(context));
            jobjData.put("deviceName", Utility.getDeviceName());
            jobjData.put("userID", AuthenticatedUser.currentUser().getUserId());
            // The same user id is sent under both "userID" and "userId".
            jobjData.put("userId", AuthenticatedUser.currentUser().getUserId());
            jobjData.put("pushServiceID", regId);
            jobjData.put("app", context.getResources().getString(R.string.app_name));
        } catch (Exception ex) {
            LogUtility.printErrorMessage(CLASSTAG, ex);
        }
        return jobjData;
    }

}
