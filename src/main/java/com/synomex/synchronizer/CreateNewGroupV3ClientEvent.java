/*
 * Sends the "createGroupV3" socket event to create a group, using GroupManager's V3 event data for
 * the payload. The reply is handled on ChatManager's storage queue, where ChatManager parses and
 * stores the created group, and then the listener is told the request finished. The group field
 * keeps the instance given to the constructor, so getGroup does not reflect the server's reply.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Handler;

import com.synomex.R;
import com.synomex.model.Group;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupManager;
import com.synomex.utils.KinsisLog;

import org.json.JSONObject;

public class CreateNewGroupV3ClientEvent extends SocketClientEventRequest implements ChatManager.DataListener<JSONObject> {
	
	private Group group;
	private Context context;
	
	public CreateNewGroupV3ClientEvent(Context context, Group group) throws Exception{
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
			payloadJson = groupManager.eventDataCreateGroupV3(group);
		} catch (Exception e) {
			e.printStackTrace();
			// If the V3 event data cannot be built, the base payload is sent instead.
			payloadJson = super.buildPayload();
		}
		return payloadJson;
	}
	
	@Override
	protected String getEventName() {
		return "createGroupV3";
	}

	@Override
	protected void parseResponse(final JSONObject rootJSON) {
		
		// All reply handling is queued, so parseResponse returns before the group is parsed and
		// the listener may be called later from another thread.
		ChatManager.storageQueue.postRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					ChatManager chatManager = ChatManager.getInstance(context);
					
					chatManager.parseGroupCreatedResponse(rootJSON);
					
					// With a looper set, onFinish is posted to that looper's thread; otherwise it
					// runs on the storage queue's thread.
					if(looper != null)
					{
						Handler handler = new Handler(looper);
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onFinish(null, rootJSON, CreateNewGroupV3ClientEvent.this);
							}
						});
					}
					else
					{
						listener.onFinish(null, rootJSON, CreateNewGroupV3ClientEvent.this);
					}
					
				} catch (Exception e) {
					// Any failure in parsing or notifying is reported to onError as code -1 with
					// the localised could-not-create-group message.
					com.synomex.model.Error error = new com.synomex.model.Error(-1, context.getResources().getString(R.string.could_not_create_group));
					onError(error.createJSONObject());
					KinsisLog.sendExceptionLog("CreateNewGroupV3ClientEvent :: parseResponse : Exception = " + e.getMessage());
				}
			}
		});
					
	}
}
