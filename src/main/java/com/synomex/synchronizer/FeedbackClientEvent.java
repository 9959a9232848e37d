/*
 * Sends user feedback as the "sendUserFeedback" REST request. The payload is the common parameters
 * plus the category and comment, the current user's name, the organisation's name and the count of
 * users in that organisation.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;
import com.synomex.model.User;
import com.synomex.model.dto.Organization;
import com.synomex.service.ChatManager;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class FeedbackClientEvent extends RESTClientRequest implements ChatManager.DataListener<JSONObject> {

	private String category;
	private String comment;
	
	public FeedbackClientEvent(Context context, String commentP, String feedbackTypeP) throws Exception {
		super(context);
		if (context == null)
			throw new IllegalArgumentException("Invalid context");
		// Only the comment is required; the category may be null and is sent as given.
		if (Utility.isEmpty(commentP))
			throw new IllegalArgumentException("comment is null");
		comment = commentP;
		category = feedbackTypeP;
		
	}
	
	@Override
	protected JSONObject buildPayload() {
		JSONObject payloadJson;
		try{
			payloadJson = constructCommonParamJSObj(context);
			payloadJson.put("category", category);
			payloadJson.put("comment", comment);
			payloadJson.put("userName", AuthenticatedUser.currentUser().getName());
			payloadJson.put("organizationName", Organization.currentOrganization(context).getName());
			// Uses the number of users stored for the organisation, read at the moment the payload
			// is built.
			payloadJson.put("contactCount", User.getCountOfUserForOrg());
		}catch (Exception e) {
			e.printStackTrace();
			// On failure, such as no current user or organization, the base payload is sent with
			// the category and comment.
			payloadJson = super.buildPayload();
			// A separate try is needed because put can throw JSONException; if it does, the base
			// payload is still returned.
			try {
				payloadJson.put("category", category);
				payloadJson.put("comment", comment);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}		
		return payloadJson;		
	}
	
	@Override
	protected String getEventName() {
		return "sendUserFeedback";
	}
}
