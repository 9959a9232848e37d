/*
 * Sends a group photo change to the group's members and the server. buildPayload loads the group
 * and sets the new profile key and thumbnail on that in-memory object. On top of the common emit
 * object it then adds the member recipient list, one group-photo-changed activity and the group
 * fields, tagged as a groupUpdated server event. onSuccess forwards the response to the listener
 * and turns any exception thrown there into an error with a localized message.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.App;
import com.synomex.R;
import com.synomex.constant.AppConstant;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupProfileUpdateClientEvent extends SocketClientEventRequest implements ChatManager.DataListener<JSONObject> {

	private String photoId;
	private String profileThumb;
	private String groupId;

	/**
	 * Photo id and thumbnail path must be non-empty. groupId is not checked here; any failure
	 * while loading the group in buildPayload falls back to the base payload.
	 */
	public GroupProfileUpdateClientEvent(Context context,String photoId,String profileThumb,String groupId) throws Exception {
		super(context);
		if (context == null) {
			throw new IllegalArgumentException("Invalid context");
		}
		if(Utility.isEmpty(photoId)){
			throw new NullPointerException("Photo Id is null");
		}
		if(Utility.isEmpty(profileThumb)){
			throw new NullPointerException("file path is null");
		}
		this.photoId = photoId;
		this.profileThumb = profileThumb;
		this.groupId = groupId;
	}

	public String getPhotoId(){
		return photoId;
	}
	
	public String getProfileThumb(){
		return profileThumb;
	}
	
	public String getGroupId(){
		return groupId;
	}
	
	@Override
	protected JSONObject buildPayload() {
		JSONObject jsonObject = null;
		try {
			
			GroupManager groupManager = GroupManager.getInstance();
			Context mContext = App.getInstance().getApplicationContext();
			
			Group groupInfo = Group.getGroupInfo(groupId);
			// The new values are written onto the loaded group before it is serialized, so the
			// payload fields below carry them.
			groupInfo.groupProfileKey = photoId;
			groupInfo.updateGroupProfileThumb = profileThumb;
			
			// Recipients are all member ids of the group, and no extra emit data is passed.
			JSONArray jsonArray = constructEmitUser(Member.getGroupMemberIDList(mContext,groupInfo.groupId),null);
			
			// A fresh random UUID identifies this activity entry.
			JSONObject activityJsonObj = groupManager.makeEmitActivityData(AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_PHOTO_CHANGED,AuthenticatedUser.currentUser(),groupInfo,Utility.getRandomUUID(),null);
			JSONArray emitActivityArray = new JSONArray(); 
			emitActivityArray.put(activityJsonObj);
			
			JSONObject emitData = null;
			jsonObject = constructEmitJSONObject(mContext,jsonArray,emitData);
			jsonObject.put("groupID"	, groupInfo.groupId);
			jsonObject.put("groupMembers", groupManager.constructArrAddUsers(groupInfo));
			jsonObject.put("emitActivity", emitActivityArray);
			jsonObject.put("groupProfileImage"	, groupInfo.groupProfileKey);
			jsonObject.put("groupProfileThumb", groupInfo.updateGroupProfileThumb);
			jsonObject.put("serverEvent", "groupUpdated");
			
		} catch (Exception e) {
			e.printStackTrace();
			jsonObject = super.buildPayload();
		}
		return jsonObject;
	}

	@Override
	protected String getEventName() {
		return "updateGroupV2";
	}
	
	@Override
	public void onSuccess(JSONObject response) {
		try {
			// An exception here, including one from a null listener, is caught and reported as a
			// failed group update.
			listener.onFinish(null, response, this);
		} catch (Exception e) {
			// The error uses code -1 and the localized failed-update text, and is sent through
			// onError as JSON.
			com.synomex.model.Error error=new com.synomex.model.Error(-1, 
					context.getResources().getString(R.string.failed_update_group));
			onError(error.createJSONObject());
			KinsisLog.sendExceptionLog("GroupProfileUpdateClientEvent :: onSuccess : Exception ="+e.getMessage());
		}
	}
}
