/*
 * Sends a new chat message over the web socket under the "sendNewChatMessageV2" event, with the
 * payload built by ChatManager from the message given at construction. fire builds and emits the
 * payload directly. A missing listener is only logged, while a build or emit failure goes to
 * onError as code -1. Responses are not parsed: success and error reach the listener on the stored
 * looper when one is set, otherwise on the calling thread, and an error with code 1101 refreshes
 * the token without notifying the listener.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synomex.model.Message;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class SendNewMessageClientEvent extends WebSocketClientEvent implements ChatManager.DataListener<JSONObject>{

	private Context context;
	private Message messageObj;
	
	public SendNewMessageClientEvent(Context context, Message message) {
		// The context is held here rather than passed to a parent constructor, and getContext
		// returns it.
		super.initialize();
		this.context = context;
		this.messageObj = message;
	}

	protected JSONObject buildPayload() throws JSONException {
		// A JSONException from ChatManager is not caught here; it reaches the catch in fire.
		return ChatManager.getInstance(context).makeSendMessageJSON(messageObj);
	}

	protected String getEventName() {
        return "sendNewChatMessageV2";
	}

	/**
	 * This is left empty, so onSuccess only forwards the raw response.
	 */
	protected void parseResponse(JSONObject rootJSON) {
		
	}

	protected Context getContext() {
		return context;
	}
	
	@Override
	public void fire() {		
    	if (getListener() == null) {
    		com.synomex.model.Error error = new com.synomex.model.Error(-1, "Web socket should not be null");
    		LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());
    		return;
    	}
		
    	try {    		
        	final JSONObject jsonObject = buildPayload();
        	 
        	fireEvent(getEventName(), jsonObject, SendNewMessageClientEvent.this);  
		} catch (Exception e) {
    		LogUtility.printErrorMessage(SendNewMessageClientEvent.class.getSimpleName(), e);
    		com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
    		onError(error.createJSONObject());
    		KinsisLog.sendExceptionLog("SendNewMessageClientEvent :: fire : Exception = "+e.getMessage());
		}
	}
	
	@Override
    public void onSuccess(final JSONObject rootJSON) {
        try {
            parseResponse(rootJSON);
            
            // A new Handler is created on each call to post to the stored looper; without a
            // looper, the listener runs on whatever thread delivered the response.
            if(looper != null)
            {
            	Handler handler = new Handler(looper);
            	
            	handler.post(new Runnable() {
					
					@Override
					public void run() {
						getListener().onFinish(null, rootJSON, SendNewMessageClientEvent.this);
					}
				});
            	
            } else {
            	getListener().onFinish(null, rootJSON, SendNewMessageClientEvent.this);
            }
        } catch (Exception e) {
            com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
            onError(error.createJSONObject());
            KinsisLog.sendExceptionLog("SendNewMessageClientEvent :: onSuccess : Exception = "+e.getMessage());
        }
    }
	
	
	@Override
    public void onError(final JSONObject obj) {
        if (obj != null) {
            KinsisLog.putError("SendNewMessageClientEvent :: onError : " + obj.toString());
        }
        final com.synomex.model.Error error = com.synomex.model.Error.createError(obj);
        // 1101: the token is no longer valid and has to be refreshed
        if (error.getCode() == 1101) {
            refreshToken(context);
        } else {
            
            if(looper != null)
            {
            	// Errors go to that looper whenever one is set.
            	Handler handler = new Handler(looper);
            	
            	handler.post(new Runnable() {
					
					@Override
					public void run() {
						getListener().onFinish(error, obj, SendNewMessageClientEvent.this);
					}
				});
            	
            } else {
            	getListener().onFinish(error, obj, SendNewMessageClientEvent.this);
            }
        }
    }
}
