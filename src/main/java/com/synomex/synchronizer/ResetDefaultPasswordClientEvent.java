/*
 * Sends the authenticated user's new password under the "resetDefaultPassword" event. The payload
 * starts from the common emit object and adds the current user's email and id, the password given
 * at construction, and the first-login flag, so setIsFirstLogin must be called before fire to take
 * effect. fire checks the network and the listener, builds the payload on the calling thread, then
 * posts the send to ChatManager.resetPwdQueue; each failure before posting is reported through
 * onError.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.R;
import com.synomex.model.AuthenticatedUser;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class ResetDefaultPasswordClientEvent extends RESTClientRequest implements ChatManager.DataListener<JSONObject>{

	private String	password;
	/**
	 * Defaults to false and is read only when buildPayload runs, which happens inside fire.
	 */
	private boolean isFirstLogin = false;
	
	
    public boolean isFirstLogin() {
		return isFirstLogin;
	}

	public void setIsFirstLogin(boolean isFirstLogin) {
		this.isFirstLogin = isFirstLogin;
	}

	public ResetDefaultPasswordClientEvent(Context context, String password) throws Exception {
		super(context);

		if (context == null) {
			throw new IllegalArgumentException("Invalid context");
		}

		this.password = password;
	}

	@Override
	protected JSONObject buildPayload() {
		JSONObject jsonObj = null;

		try {
			jsonObj = constructEmitJSONObject(context);
			jsonObj.put("email", AuthenticatedUser.currentUser().getEmail());
			jsonObj.put("password", password);
			jsonObj.put("targetUserID", AuthenticatedUser.currentUser().getUserId());
			jsonObj.put("firstLogin", isFirstLogin);
			
		} catch (Exception e) {
			e.printStackTrace();
			// If any field fails, no request is sent and fire reports the failure to the listener.
			throw new IllegalStateException("ResetDefaultPasswordClientEvent :: buildPayload failed", e);
		}

		return jsonObj;
	}
	
	
	@Override
	protected String getEventName() {
        return "resetDefaultPassword";
	}
	
	@Override
	public void fire() {
		// When offline, a message is shown, error code 2001 with the same text goes to onError,
		// and nothing is queued.
		if(!Utility.isNetworkAvailable(context)){
			 com.synomex.model.Error error;
			 Utility.showMessage(context, R.string.network_connection_unavailable);
			 error = new com.synomex.model.Error(2001, context.getResources().getString(R.string.network_connection_unavailable));
			 onError(error.createJSONObject());
			 return;
		}
    	
    	// A missing listener is logged and passed to onError as code -1, and no request is queued.
    	if (getListener() == null) {
    		com.synomex.model.Error error = new com.synomex.model.Error(-1, "Web socket should not be null");
    		LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());
    		onError(error.createJSONObject());
    		return;
    	}
		
    	try {
        	// The payload is built here, before posting, so a build failure lands in the catch
        	// below as code 520 instead of surfacing on the queue thread.
        	final JSONObject jsonObject = buildPayload();
        	
        	ChatManager.resetPwdQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    fireAsyncTask(getEventName(), jsonObject, ResetDefaultPasswordClientEvent.this);  
                }
            });
        	
		} catch (Exception e) {
    		LogUtility.printErrorMessage(ResetDefaultPasswordClientEvent.class.getSimpleName(), e);
    		com.synomex.model.Error error = new com.synomex.model.Error(520, e.getMessage());
    		onError(error.createJSONObject());
    		KinsisLog.sendExceptionLog("ResetDefaultPasswordClientEvent :: fire : Exception = "+e.getMessage());
		}
	}

}
