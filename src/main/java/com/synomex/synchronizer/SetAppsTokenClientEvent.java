/*
 * Sends a "setAppsToken" REST request that adds an integration ID, an apps token and a secret key
 * to the common emit fields. fire first checks the network. When offline it reports a
 * network-unavailable error through onError and sends nothing. Otherwise it hands off to
 * RESTClientRequest.fire.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.R;
import com.synomex.model.Error;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class SetAppsTokenClientEvent extends RESTClientRequest {
    /**
     * Holds the same constructor argument the superclass keeps as context. buildPayload reads this
     * field, while fire reads the inherited context.
     */
    Context mContext;
    String mIntegrationID;
    String mAppsSecretKey;
    String mAppsToken;

    public SetAppsTokenClientEvent(Context context, String integrationID, String appsToken, String appsSecretKey) {
        super(context);
        this.mContext = context;
        this.mIntegrationID = integrationID;
        this.mAppsSecretKey = appsSecretKey;
        this.mAppsToken = appsToken;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsObj = null;
        try {
            jsObj = constructEmitJSONObject(this.mContext);
            jsObj.put("action", "setAppsToken");
            jsObj.put("integrationID", this.mIntegrationID);
            jsObj.put("appsSecretKey", this.mAppsSecretKey);
            jsObj.put("appsToken", this.mAppsToken);
        } catch (Exception e) {
            e.printStackTrace();
            // If building the emit object or any put throws, the parent's default payload goes out
            // without the token fields.
            jsObj = super.buildPayload();
        }
        return jsObj;
    }

    @Override
    public void fire() {
        if(!Utility.isNetworkAvailable(this.context)) {
            try {
                Error error = new Error(-1, getContext().getString(R.string.network_connection_unavailable));
                LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());
                onError(error.createJSONObject());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else {
            super.fire();
        }
    }

    @Override
    protected String getEventName() {
        return "setAppsToken";
    }
}
