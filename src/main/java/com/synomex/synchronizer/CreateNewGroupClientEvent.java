/*
 * Sends the "createGroupV2" socket event to create a group and saves the server's reply as a local
 * group record. buildPayload asks the shared GroupManager to turn the group given to the
 * constructor into event data. parseResponse parses the reply back into a Group, stamps and saves
 * it, then reports to the listener, on the looper's thread when a looper is set. Any failure while
 * handling the reply becomes an error JSON passed to onError, plus an exception log.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Handler;

import com.synomex.R;
import com.synomex.model.Group;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewGroupClientEvent extends SocketClientEventRequest implements ChatManager.DataListener<JSONObject> {

	/**
	 * Holds the group passed to the constructor until a response arrives; parseResponse then
	 * replaces it with the parsed group, which may be null, so getGroup returns the server's
	 * version after a reply.
	 */
	private Group group;
	private Context context;
	
	public CreateNewGroupClientEvent(Context context, Group group) throws Exception{
		super(context);
		if (context == null) {
			throw new IllegalArgumentException("Invalid context");
		}
		if (group == null) {
			throw new NullPointerException("Group instance is null");
		}
		this.context = context;
		this.group = group;		
	}
	public Group getGroup() {
		return group;
	}
		
	@Override
	protected JSONObject buildPayload() {
		JSONObject payloadJson;
		try {
			GroupManager groupManager = GroupManager.getInstance();
			payloadJson = groupManager.eventDataCreateGroup(group);
		} catch (Exception e) {
			e.printStackTrace();
			// If GroupManager cannot build the event data, the base payload is sent instead,
			// without the group fields.
			payloadJson = super.buildPayload();
		}
		return payloadJson;
	}
	
	@Override
	protected String getEventName() {
		return "createGroupV2";
	}

	@Override
	protected void parseResponse(final JSONObject rootJSON) {
		super.parseResponse(rootJSON);
		try {
			GroupManager groupManager = GroupManager.getInstance();
			group = groupManager.parseGroupInfoResponse(rootJSON);
            // A null parse result skips the stamping and saving, but the listener is still told
            // the request finished.
            if(group != null) {
                // The creation time is the current time written as a UTC timestamp with
                // milliseconds and a trailing 'Z'.
                group.createdAt = Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                group.isAcknowledge = true;
                group.save(context);
            }

			// With a looper set, onFinish is posted to that looper's thread rather than run on the
			// thread calling parseResponse.
			if (looper != null) {
				Handler handler = new Handler(looper);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFinish(null, rootJSON,
								CreateNewGroupClientEvent.this);
					}
				});
			} else {
				listener.onFinish(null, rootJSON, this);
			}

		}catch (JSONException jsonException){
			jsonException.printStackTrace();
			// Both catch branches report code -1 with the same localised message, so the listener
			// cannot tell a JSON error from any other failure.
			com.synomex.model.Error error = new com.synomex.model.Error(-1, context.getResources().getString(R.string.could_not_create_group));
			onError(error.createJSONObject());
			KinsisLog.sendExceptionLog("CreateNewGroupClientEvent :: parseResponse : JSONException = " + jsonException.getMessage());
		}catch (Exception e) {
			com.synomex.model.Error error = new com.synomex.model.Error(-1, context.getResources().getString(R.string.could_not_create_group));
			onError(error.createJSONObject());
			KinsisLog.sendExceptionLog("CreateNewGroupClientEvent :: parseResponse : Exception = " + e.getMessage());
		}		
	}
	
}
