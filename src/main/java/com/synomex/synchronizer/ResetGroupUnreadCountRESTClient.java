/*
 * Asks the server to reset the unread count of one group under the "resetGroupUnreadCount" event.
 * The payload holds only the group id; fire builds it on the calling thread and posts the send to
 * ChatManager.taskQueue.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public  class ResetGroupUnreadCountRESTClient extends RESTClientRequest {

	private static final String TAG = ResetGroupUnreadCountRESTClient.class.getSimpleName();
	
	private String groupId;
	
	public ResetGroupUnreadCountRESTClient(Context context, String groupId) {
		super(context);
		
		this.groupId = groupId;
	}
	
	@Override
	protected JSONObject buildPayload() {
		JSONObject jsonObject = null;
		
		try {
			jsonObject = new JSONObject();
			jsonObject.put("groupID", groupId);	
			
		} catch (JSONException e) {
			e.printStackTrace();
			// If putting the id fails, the parent's default payload is sent instead.
			jsonObject = super.buildPayload();
		}
		
		return jsonObject;
	}

	@Override
	public void fire() {
		// Without a network connection the request is silently skipped
		if(!Utility.isNetworkAvailable(context)){
			return;
		}    	
    	// Unlike a failure in the catch below, a missing listener is only logged and not passed to
    	// onError.
    	if (getListener() == null) {
    		com.synomex.model.Error error = new com.synomex.model.Error(-1, "Web socket should not be null");
    		LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());
    		return;
    	}
		
    	try {    		
        	// A null groupId is handed to put as is, and org.json then leaves the key out of the
        	// object.
        	final JSONObject jsonObject = buildPayload();
       	
        	ChatManager.taskQueue.postRunnable(new Runnable(){
        		@Override
        		public void run() {
        			fireAsyncTask(getEventName(), jsonObject, ResetGroupUnreadCountRESTClient.this);  
        		}
        	});
        	
		} catch (Exception e) {
    		// Any exception while building or posting is reported as code -1 and also sent to the
    		// remote exception log together with the event name.
    		LogUtility.printErrorMessage(RESTClientRequest.class.getSimpleName(), e);
    		com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
    		onError(error.createJSONObject());
    		KinsisLog.sendExceptionLog("RESTClientRequest :: fire : Exception = "+e.getMessage()+", Event :"+getEventName());
		}
	}
	
	@Override
	protected String getEventName() {
		return "resetGroupUnreadCount";
	}

}
