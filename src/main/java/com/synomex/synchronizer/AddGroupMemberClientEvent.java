package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.App;
import com.synomex.model.Group;
import com.synomex.service.GroupManager;
import com.synomex.utils.KinsisLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class AddGroupMemberClientEvent is responsible to send add member event
 * over web socket and handle the server response.
 */

public class AddGroupMemberClientEvent extends SocketClientEventRequest {

	private Group group;

	/**
	 * Instantiates a new adds the group member client event.
	 * 
	 * @param context
	 *            the context
	 * @param group
	 *            the group
	 */
	public AddGroupMemberClientEvent(Context context, Group group) {
		super(context);
		this.group = group;
	}

	/**
	 * Builds the payload.
	 * 
	 * @return the JSON object
	 */

	@Override
	protected JSONObject buildPayload() {
		JSONObject jsonObj;
		try {

			// If building the member payload throws, the failure is passed on to the caller and
			// no event is sent.
			jsonObj = GroupManager.getInstance().createAddedGroupMembersJsonObject(group);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
		return jsonObj;
	}

	/**
	 * Parses the response.
	 * 
	 * @param rootJSON
	 *            the root json
	 */

	@Override
	protected void parseResponse(JSONObject rootJSON) {
		// Base parsing runs before the group members are read.
		super.parseResponse(rootJSON);

		try {

			// Parsing added group members.

			if (rootJSON.has("groupMembers")) {

				JSONArray jsonArray = rootJSON.getJSONArray("groupMembers");

				// Members are saved only when the array is non-empty. saveMember gets the whole
				// root JSON, not just the array.
				if (jsonArray != null && jsonArray.length() > 0) {

					group.saveMember(App.getInstance().getApplicationContext(),rootJSON,group);

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Parse failures are logged and swallowed here and are not rethrown.
			KinsisLog.sendExceptionLog("AddGroupMemberClientEvent : parseResponse:: Exception = "+ex.getMessage());
		}

	}

	@Override
	public void onSuccess(JSONObject rootJSON) {
		super.onSuccess(rootJSON);

	}

	@Override
	public void onError(JSONObject rootJSON) {
		super.onError(rootJSON);
		
	}

	/**
	 * Gets the event name.
	 * 
	 * @return the event name
	 */
	
	@Override
	protected String getEventName() {
		return "addMembersToGroupV2";
	}

}
