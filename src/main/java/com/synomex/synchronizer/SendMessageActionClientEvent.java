/*
 * Sends a "messageUpdateV2" socket event with the parent's default payload and response handling,
 * since both overrides only delegate to the parent.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.service.ChatManager;

import org.json.JSONObject;

public class SendMessageActionClientEvent extends SocketClientEventRequest {
	
	public SendMessageActionClientEvent(Context context) {
		super(context);
		
		// The manager is kept in a public field for callers; this class does not read it.
		this.chatManager = ChatManager.getInstance(context);
	}
	
	public ChatManager chatManager;

	@Override
	protected JSONObject buildPayload() {
		return super.buildPayload();
	}
	@Override
	protected void parseResponse(JSONObject rootJSON) {
		super.parseResponse(rootJSON);
	}
	
	@Override
	protected String getEventName() {
        return "messageUpdateV2";
	}

}
