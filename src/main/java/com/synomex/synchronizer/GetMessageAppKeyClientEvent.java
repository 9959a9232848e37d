/*
 * Requests the key for a message app, sending the message id and app URL with action
 * getMessageAppKey. fire checks the network first and does not send the request when the device is
 * offline.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.R;
import com.synomex.model.Error;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class GetMessageAppKeyClientEvent extends RESTClientRequest {

    private String messageId;
    private String appUrl;

    public GetMessageAppKeyClientEvent(Context context, String messageId, String appUrl) {
        super(context);
        this.messageId = messageId;
        this.appUrl = appUrl;
    }

    @Override
    protected JSONObject buildPayload() {
        try {
            JSONObject jsonObject = constructEmitJSONObject(context);
            jsonObject.put("action", "getMessageAppKey");
            jsonObject.put("msgId", messageId);
            jsonObject.put("appURL", appUrl);

            return jsonObject;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.buildPayload();
    }

    @Override
    public void fire() {
        // When offline, a code -1 error with the localized network message goes through onError
        // and the method returns without calling super.fire.
        if(!Utility.isNetworkAvailable(context)){
            try {
                Error error = new Error(-1, getContext().getString(R.string.network_connection_unavailable));
                LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());
                onError(error.createJSONObject());
            } catch (Exception e) {
                // If building or reporting the error throws, the exception is only printed, and
                // the listener gets no callback.
                e.printStackTrace();
            }
            return;
        }
        super.fire();
    }

    @Override
    protected String getEventName() {
        return "getMessageAppKey";
    }

}
