/*
 * Clears the badge of one integration command. The payload adds the integration id and command
 * name to the common parameters, and a response sets the local badge count to zero and saves the
 * command.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.IntegrationCommand;

import org.json.JSONObject;

public class ResetIntegrationCmdBadgeClientEvent extends SocketClientEventRequest {

	private IntegrationCommand command;
	
	public ResetIntegrationCmdBadgeClientEvent(Context context, IntegrationCommand command) {
		super(context);
		
		this.command = command;
	}

	@Override
	protected JSONObject buildPayload() {
		JSONObject jsonObject = null;

		try {			
			jsonObject = constructCommonParamJSObj(context);
			jsonObject.put("intID", command.getIntegrationId());
			jsonObject.put("cNm", command.getCommand());
			jsonObject.put("serverEvent", "resetIntegrationCommandBadge");
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a null command, falls back to the parent's default payload.
			jsonObject = super.buildPayload();
		}

		return jsonObject;
	}
	
	@Override
	protected void parseResponse(JSONObject rootJSON) {
		// The response body is not read, so any successful response clears the badge.
		command.setBadgeCount(0);
		command.save(context);
	}

	@Override
    protected String getEventName() {
        return "resetIntegrationCommandBadge";
    }
}
