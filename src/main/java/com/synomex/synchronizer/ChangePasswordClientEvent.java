/*
 * Sends an updatePassword request through RESTClientRequest. Its payload is the common emit object
 * plus the new password and the current user's email.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;

import org.json.JSONObject;

public class ChangePasswordClientEvent extends
		RESTClientRequest implements ChatManager.DataListener<JSONObject> {

	private String password;
	
	/**
	 * A flag held for callers through its getter and setter; buildPayload does not put it in the
	 * request.
	 */
	private boolean isFirstLogin;
	
	public boolean isFirstLogin() {
		return isFirstLogin;
	}

	public void setIsFirstLogin(boolean isFirstLogin) {
		this.isFirstLogin = isFirstLogin;
	}

	public ChangePasswordClientEvent(Context context, String password)
			throws Exception {
		super(context);
		if (context == null) {
			throw new IllegalArgumentException("Invalid context");
		}

		this.password = password;

	}

	@Override
	protected JSONObject buildPayload() {
		JSONObject jsonObj;
		try {
			// context is not declared in this class; it is the inherited field that the
			// RESTClientRequest constructor receives.
			jsonObj = constructEmitJSONObject(context);

			jsonObj.put("password", password);
			jsonObj.put("email", AuthenticatedUser.currentUser().getEmail());

		} catch (Exception ex) {
			ex.printStackTrace();
			KinsisLog.sendExceptionLog("ChangePasswordClientEvent :: buildPayload : Exception = "+ex.getMessage());
			// On any failure, for example no current user, no payload is built without
			// password or email.
			throw new IllegalStateException("ChangePasswordClientEvent :: buildPayload failed", ex);
		}
		return jsonObj;
	}

	@Override
	protected String getEventName() {
		return "updatePassword";
	}

	@Override
	protected void parseResponse(JSONObject rootJSON) {
		super.parseResponse(rootJSON);
	}

}
