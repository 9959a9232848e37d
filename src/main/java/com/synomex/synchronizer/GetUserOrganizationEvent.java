/*
 * Request event that looks up the organizations for an email address. Unlike its neighbours, it
 * builds a fresh payload with only the lowercased email and an action, not the common emit object.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.service.ChatManager;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class GetUserOrganizationEvent extends RESTClientRequest implements ChatManager.DataListener<JSONObject> {
	
	private String emailId;
	
	public GetUserOrganizationEvent(Context context,String emailID) throws Exception {
		super(context);
		if (context == null) {
			throw new IllegalArgumentException("Invalid context");
		}
		if (Utility.isEmpty(emailID)) {
			throw new IllegalArgumentException("Invalid email Id");
		}
		this.emailId = emailID;
	}

	@Override
	protected JSONObject buildPayload() {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("email",emailId.toLowerCase());
			jsonObject.put("action", "getUserOrganizations");
		}catch (Exception e) {
			// If filling the object fails, the base class payload is sent and the email is lost.
			e.printStackTrace();
			jsonObject = super.buildPayload();
		}
		return jsonObject;
	}
	
	@Override
	protected String getEventName() {
		return "getUserOrganizations";
	}

}
