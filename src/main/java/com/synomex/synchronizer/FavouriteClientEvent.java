/*
 * Sends the "updateContactUserV3" socket event that adds or removes a favourite for the signed-in
 * user. buildPayload wraps an emitData object, which holds a favorites block with the current
 * user's id and a UTC creation time, plus the target id, the add flag and the group flag. The
 * event goes only to the current user's id. The reply is left to the base class.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;
import com.synomex.service.ChatManager;
import com.synomex.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavouriteClientEvent extends SocketClientEventRequest implements ChatManager.DataListener<JSONObject> {

	private String userTargetID;
	/**
	 * Sent unchanged under "IsFavoriteAdded"; the constructor does not restrict its value.
	 */
	private int isFavoriteAdded;
	/**
	 * Sent unchanged under "isGroup"; the constructor does not restrict its value.
	 */
	int isGroup;
	public FavouriteClientEvent(Context context, String userTargetIdP, int isFavoriteAddedP, int isGroup) throws Exception {
		super(context);
		if (context == null)
			throw new IllegalArgumentException("Invalid context");
		// Rejects any target id that Utility.isEmpty treats as empty.
		if (Utility.isEmpty(userTargetIdP))
			throw new IllegalArgumentException("Invalid email Id");
		userTargetID = userTargetIdP;
		isFavoriteAdded = isFavoriteAddedP;
		this.isGroup = isGroup;
	}
	
	@Override
	protected JSONObject buildPayload() {
		JSONObject payloadJson = null;
		try {
			payloadJson = constructEmitJSONObject(context);
			payloadJson.put("action", "updateContactUserV3");
			
			JSONObject favorites = new JSONObject();			
			favorites.put("userId", AuthenticatedUser.currentUser().getUserId());
			favorites.put("createdOn",
					Utility.convertToUTCTimeZone(System.currentTimeMillis(),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			
			
			JSONObject emitDataJSON = new JSONObject();
			emitDataJSON.put("serverEvent", "contactsFavoritesAdded");
			emitDataJSON.put("favorites",  favorites);
			emitDataJSON.put("userTargetID", userTargetID);
			emitDataJSON.put("IsFavoriteAdded", isFavoriteAdded);
			emitDataJSON.put("isGroup", isGroup);

			JSONArray emitUsers = new JSONArray();
			// emitUsers holds a single entry, the current user's id, the same value as
			// favorites.userId.
			emitUsers.put(AuthenticatedUser.currentUser().getUserId());
			
			payloadJson.put("emitData", emitDataJSON);
			payloadJson.put("emitUsers", emitUsers);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, such as no current user, the base payload is sent and every
			// favourite field is lost.
			payloadJson = super.buildPayload();
		}
		return payloadJson;
	}

	/**
	 * Does nothing beyond the base handling.
	 */
	@Override
	protected void parseResponse(JSONObject dataJSON) {
		super.parseResponse(dataJSON);
	}

	@Override
	protected String getEventName() {
		return "updateContactUserV3";
	}

}
