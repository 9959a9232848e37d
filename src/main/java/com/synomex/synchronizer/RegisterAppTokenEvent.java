/*
 * Registers the app token for an organization and user through the "registerAppToken" request and
 * stores the token data from the reply with Utility.parseTokenDataObject. Error handling,
 * including the 1101 token refresh, comes from RESTClientRequest.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Handler;

import com.synomex.model.Error;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAppTokenEvent extends RESTClientRequest {

    private String organizationId;
    private String userId;

    /**
     * The ids are not checked. JSONObject.put removes the key when the value is null, so a null id
     * is simply left out of the payload.
     */
    public RegisterAppTokenEvent(Context context, String organizationId, String userId) {

        super(context);
        this.organizationId = organizationId;
        this.userId = userId;
    }

    @Override
    protected JSONObject buildPayload() {

        JSONObject object;
        try {

            object = new JSONObject();

            object.put("organizationID", organizationId);
            object.put("userID", userId);

        } catch (JSONException e) {
            e.printStackTrace();
            // Reached only on JSONException; the empty base object is then sent.
            object = super.buildPayload();
        }
        return object;
    }

    @Override
    protected String getEventName() {

        return "registerAppToken";
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {

        Utility.parseTokenDataObject(rootJSON);
    }

    /**
     * Token data is stored before the listener hears of success. A parse failure, or an exception
     * from a listener called directly, becomes an error with code -1.
     */
    @Override
    public void onSuccess(final JSONObject rootJSON) {

        try {

            parseResponse(rootJSON);

            if (looper != null) {

                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getListener().onFinish(null, rootJSON, RegisterAppTokenEvent.this);
                    }
                });
            } else {
                getListener().onFinish(null, rootJSON, this);
            }

        } catch (Exception e) {
            Error error = new Error(-1, e.getMessage());
            onError(error.createJSONObject());

            KinsisLog.sendExceptionLog("RegisterAppTokenEvent :: onSuccess : Exception = " + e.getMessage());
        }
    }

}
