/*
 * Removes the current user from a group over the web socket under the "resignFromGroupV2" event.
 * buildPayload wraps a member-removed activity for that user, then adds the stored token and a
 * one-element member list; fire sends it straight through fireEvent, with no queue and no network
 * check. On success the group is removed from the local database before the listener hears of it.
 * Success and error both reach the listener on the stored looper when one is set, otherwise on the
 * calling thread, and an error with code 1101 triggers a token refresh without telling the
 * listener.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synomex.App;
import com.synomex.constant.AppConstant;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResignFromGroupClientEvent extends WebSocketClientEvent implements ChatManager.DataListener<JSONObject>{

	private Context context;
	private Group group;

	public ResignFromGroupClientEvent(Context context, Group group) {
		// No super(context) runs here, so the context is kept in this class's own field and
		// returned by getContext.
		super.initialize();
		this.context = context;
		this.group = group;
	}

	protected JSONObject buildPayload() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		try {
        	Member userObj = GroupManager.getInstance().createCurrentUserMemberObj(group);
        	
			jsonObj = GroupManager.getInstance().makeCommonJSONRequestForGroup(AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_MEMBER_REMOVED, group, userObj);
			
			JSONArray memberArray = new JSONArray();
			
			// Only the current user's id is listed, since the user is removing themselves.
			memberArray.put(userObj.userId);
			
			jsonObj.put("token", new SynomexPref(context).getToken());
			jsonObj.put("groupMembers", memberArray);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObj;
	}

	protected String getEventName() {
        return "resignFromGroupV2";
	}

	protected void parseResponse(JSONObject rootJSON) {
		// The group is cleared using the application context rather than the stored one.
		Group.removeGroupOrLeaveBroadcastFromDB(App.getInstance().getApplicationContext(), group.groupId);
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
        	 
    		fireEvent(getEventName(), jsonObject, ResignFromGroupClientEvent.this);
        	
		} catch (Exception e) {
    		LogUtility.printErrorMessage(ResignFromGroupClientEvent.class.getSimpleName(), e);
    		com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
    		onError(error.createJSONObject());
    		KinsisLog.sendExceptionLog("ResignFromGroupClientEvent :: fire : Exception = "+e.getMessage());
		}
	}
	
	@Override
    public void onSuccess(final JSONObject rootJSON) {
        try {
            // The database change happens before the listener is called; if it throws, the failure
            // is reported through onError as code -1 instead of the result.
            parseResponse(rootJSON);
            
            if(looper != null)
            {
            	Handler handler = new Handler(looper);
            	
            	handler.post(new Runnable() {
					
					@Override
					public void run() {
						getListener().onFinish(null, rootJSON, ResignFromGroupClientEvent.this);
					}
				});
            	
            } else {
            	getListener().onFinish(null, rootJSON, ResignFromGroupClientEvent.this);
            }
        } catch (Exception e) {
            com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
            onError(error.createJSONObject());
            KinsisLog.sendExceptionLog("ResignFromGroupClientEvent :: onSuccess : Exception = "+e.getMessage());
        }
    }
	
	
	@Override
    public void onError(final JSONObject obj) {
        if (obj != null) {
            KinsisLog.putError("ResignFromGroupClientEvent :: onError : " + obj.toString());
        }
        final com.synomex.model.Error error = com.synomex.model.Error.createError(obj);
        // 1101: the token is no longer valid and has to be refreshed
        if (error.getCode() == 1101) {
            // In this case the listener gets no onFinish call.
            refreshToken(context);
        } else {
            
            if(looper != null)
            {
            	// Errors are posted to the stored looper whenever one is set.
            	Handler handler = new Handler(looper);
            	
            	handler.post(new Runnable() {
					
					@Override
					public void run() {
						getListener().onFinish(error, obj, ResignFromGroupClientEvent.this);
					}
				});
            	
            } else {
            	getListener().onFinish(error, obj, ResignFromGroupClientEvent.this);
            }
        }
    }
}
