/*
 * Requests a password reset for an email address within an organization under the "resetPassword"
 * event, and fire is inherited from the parent. The constructor throws IllegalArgumentException
 * for a null context, or when Utility.isEmpty reports the email or the organization name as empty.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.service.ChatManager;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class ResetPasswordClientEvent extends RESTClientRequest implements ChatManager.DataListener<JSONObject>{

	private String								email;
	private String								orgName;
	
	public ResetPasswordClientEvent(Context context, String email, String orgName) throws Exception {
		super(context);

		if (context == null) {
			throw new IllegalArgumentException("Invalid context");
		}

		if (Utility.isEmpty(email)) {
			throw new IllegalArgumentException("email is null");
		}

		if (Utility.isEmpty(orgName)) {
			throw new IllegalArgumentException("organization is null");
		}

		this.context = context;
		this.email = email;
		this.orgName = orgName;
	}
	
	@Override
	protected JSONObject buildPayload() {
		JSONObject jsonObj = null;
		try {
			// Unlike the other requests here, the payload is a bare object with no common emit
			// fields.
			jsonObj = new JSONObject();
			jsonObj.put("email", email);
			jsonObj.put("organization", orgName);
			
		} catch (Exception e) {
			e.printStackTrace();
			jsonObj = super.buildPayload();
		}

		return jsonObj;
	}
	
	@Override
	protected String getEventName() {
        return "resetPassword";
	}
	
}
