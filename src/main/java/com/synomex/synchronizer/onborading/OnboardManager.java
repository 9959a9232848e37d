/*
 * Lazily created singleton that fires onboarding requests and acts as their shared listener. Each
 * call builds a fresh request with the application context, sets this manager as its listener and
 * fires it. onFinish then stores the onboarding flag from a successful status reply in
 * SynomexPref.
 */
package com.synomex.synchronizer.onborading;

import com.synomex.App;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.Error;
import com.synomex.pref.SynomexPref;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardManager implements IWebSocketClientEvent {
    static OnboardManager sInstance = null;

    private OnboardManager () {

    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized OnboardManager getInstance ( ) {
        if(sInstance == null) {
            sInstance = new OnboardManager();
        }
        return sInstance;
    }

    public void getOnboardinStatus () {
        OnboardingRequest request = new GetOnboardingStatusRequest(App.getInstance().getApplicationContext());
        request.setListener(this);
        request.fire();
    }

    public void updateUserFirstLoginData () {
        OnboardingRequest request = new UpdateUserFirstLoginDataRequest (App.getInstance().getApplicationContext());
        request.setListener(this);
        request.fire();
    }

    @Override
    public void onFinish(Error error, Object process, WebSocketClientEvent socketClientEvent) {
        // Errors and null results are ignored. Because UpdateUserFirstLoginDataRequest extends
        // GetOnboardingStatusRequest, its successful results also pass the instanceof check below.
        if (error == null && process != null) {
            if (socketClientEvent instanceof GetOnboardingStatusRequest) {
                parseOnboardingStatusResponse((JSONObject)process);
            }
        }
    }

    private void parseOnboardingStatusResponse (JSONObject rootJSON) {
        try{
            // A missing statusCode throws JSONException, which is logged and leaves the preference
            // unchanged; statusCode 0 stores the onboarding value, while any other code stores
            // nothing.
            int statusCode = rootJSON.getInt("statusCode");
            if (statusCode == 0) {
                new SynomexPref(App.getInstance().getApplicationContext()).setOnboarding(Utility.getJsonObjectBooleanValue(rootJSON, "onboarding"));
            }
        } catch(JSONException ex) {
            ex.printStackTrace();
            KinsisLog.sendExceptionLog("OnboardManager : parseOnboardingStatusResponse :: JSONException = " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            KinsisLog.sendExceptionLog("OnboardManager : parseOnboardingStatusResponse :: Exception = " + ex.getMessage());
        }
    }
}
