/*
 * Fetches the organisation's field tags with the "getTags" REST request and replaces the local
 * copy through OrgFieldTagDAO. The payload is the emit object with the action and the current
 * user's name added.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.dao.OrgFieldTagDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllTagsClientEvent extends RESTClientRequest {

	public GetAllTagsClientEvent(Context context) {
		super(context);
	}

	@Override
	protected JSONObject buildPayload() {
		JSONObject payloadJson;
		try {				
			payloadJson = constructEmitJSONObject(context);
			payloadJson.put("action", "getTags");
			payloadJson.put("userName", AuthenticatedUser.currentUser().getName());
		} catch (Exception e) {
			e.printStackTrace();
			// Without a current user, the base payload is sent without the action and user name.
			payloadJson = super.buildPayload();
		}
		return payloadJson;
	}

	@Override
	protected String getEventName() {
		return "getTags";
	}

	@Override
	protected void parseResponse(JSONObject rootJSON) {

		super.parseResponse(rootJSON);
		try {

			// The "data" value is cast to a JSONArray; a value of another type throws
			// ClassCastException, which the generic catch logs, and the stored tags stay
			// unchanged.
			JSONArray fieldTagArray = (JSONArray) Utility.getJsonObjectValue(
					rootJSON, "data");

			OrgFieldTagDAO orgFieldTagDAO = new OrgFieldTagDAO(context);
			orgFieldTagDAO.updateItemAllFieldTag(fieldTagArray);

		} catch (JSONException jsonException) {

			KinsisLog.sendExceptionLog("GetAllTagsClientEvent :: parseResponse : JSONException = " + jsonException.getMessage());
			jsonException.printStackTrace();

		} catch (Exception e) {

			// Errors are logged only; neither onError nor a listener is called from here.
			KinsisLog.sendExceptionLog("GetAllTagsClientEvent :: parseResponse : Exception = " + e.getMessage());
			e.printStackTrace();
		}
	}

}
