/*
 * Uploads a profile photo, either for the signed-in user or for a group, and then announces the
 * new photo over the web socket. Callers get an instance from getInstance(Group), which reuses one
 * uploader per group id from a static map, or from getProfilePhotoUploaderInstance, a single
 * shared user instance. They then set the file path and key and call startUpload. executeTask
 * builds a ServiceRequest and runs ProfileUploaderAsyncTask, which reports back through
 * onUploadFinish. On success that method saves the photo details and fires a client event, whose
 * result arrives in onFinish; onFinish then updates the stored user or group and tells the UI
 * callback.
 */
package com.synomex.backgroundtask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IUICallBack;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.fragment.BaseFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.service.ChatManager;
import com.synomex.synchronizer.GroupProfileUpdateClientEvent;
import com.synomex.synchronizer.ProfilePhotoUpdateClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.CameraManager;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ProfileUploader implements BaseFragment.OnUploadListener,IWebSocketClientEvent {
	/**
	 * Listeners are held weakly, so registering here does not keep a fragment alive, and entries
	 * whose referent was collected are skipped when notifying. The list is cleared after every
	 * onUploadFinish, so listeners must register again for each upload.
	 */
	private ArrayList<WeakReference<BaseFragment.OnUploadListener>> listeners =new ArrayList<WeakReference<BaseFragment.OnUploadListener>>();
	/**
	 * Non-null while an upload is in flight. executeTask starts nothing while it is set, and
	 * onUploadFinish resets it.
	 */
	private ProfileUploaderAsyncTask fileUploaderAsyncTask;
	private String filePath;
	private String key;
	/**
	 * One uploader per group id, so screens asking for the same group share the running task and
	 * its listeners. An entry is removed only after that group's upload succeeds.
	 */
	private static HashMap<String, ProfileUploader>  profileUploaderMap = new HashMap<String, ProfileUploader>();
	
	
	/**
	 * Shared instance for the user's own photo. It has no group, which is how executeTask chooses
	 * the user id instead of a group id.
	 */
	private static ProfileUploader userProfileUploader=null;     
	private IUICallBack uiCallBack;
	
	/** group object which is available only when the profile upload service is started for group profile */
	private Group group;
	
	private ProfileUploader(){
		
	}
	
	private ProfileUploader(Group group){
		this.group = group;
	}
	
	/**
	 * A null group throws inside the try, is printed and yields null, so callers must check the
	 * result. An existing uploader is given the passed group object, so later saves write to the
	 * caller's latest copy.
	 */
	public static ProfileUploader getInstance(Group group){
		ProfileUploader profileUploader=null;
		try {
			if(group==null) throw new NullPointerException("Group object is null");
			profileUploader = getRunningProfileUploaderRef(group);
			
			if(profileUploader==null){
				profileUploader = new ProfileUploader(group);
				profileUploaderMap.put(group.groupId, profileUploader);
			}else{
				profileUploader.group =group;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return profileUploader;
	}
	
	
	public static ProfileUploader getProfilePhotoUploaderInstance(){
		try {
			if(userProfileUploader==null){
				userProfileUploader = new ProfileUploader();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userProfileUploader;
	}
	
	public static ProfileUploader getRunningProfileUploaderRef(Group group){
		return profileUploaderMap.get(group.groupId);
	}
	
	/**
	 * Both setters must be called first; an empty path or key throws NullPointerException. A
	 * second call while a task is set does nothing.
	 */
	public void startUpload(){
		if(TextUtils.isEmpty(filePath)) throw new NullPointerException("File path is null");
		if(TextUtils.isEmpty(key)) throw new NullPointerException("Profile key is null");
		
		executeTask();
	}
	
	private void remove(String groupId){
		profileUploaderMap.remove(groupId);
	}
	
	public void stopUpload(){
		// Cancelling leaves the field set, so isRunningTask turns false at once, but executeTask
		// will not start a new task until onUploadFinish clears the field.
		if(fileUploaderAsyncTask!=null && !fileUploaderAsyncTask.isCancelled()){
			fileUploaderAsyncTask.cancel(true);
		}
	}
	public void addListener(BaseFragment.OnUploadListener listener){
		listeners.add(new WeakReference<BaseFragment.OnUploadListener>(listener));
	}
	
	public void removeListener(BaseFragment.OnUploadListener listener){
		 WeakReference<BaseFragment.OnUploadListener> listenerToRemove =null;
		for(WeakReference<BaseFragment.OnUploadListener> weakReferenceListener:listeners){
			
			// Matches by identity and removes only the first live entry for the listener.
			if(weakReferenceListener.get()!=null && weakReferenceListener.get()==listener){
				listenerToRemove = weakReferenceListener;
				break;
			}
		}
		
		if(listenerToRemove!=null)
			listeners.remove(listenerToRemove);
	}
	
	private void executeTask(){
		if(fileUploaderAsyncTask==null){
			SynomexPref pref = new SynomexPref(App.getInstance().getApplicationContext());
			ServiceRequest serviceRequest = new ServiceRequest();
			serviceRequest.setUrl(AppConstant.REST_URLS.MEDIA_BASE_URL+File.separator+AppConstant.REST_URLS.UPLOAD_CHAT_MEDIA);
			serviceRequest.setFilePath(filePath);
			serviceRequest.setProfileKey(key);
			// The request carries exactly one of user id or group id. onUploadFinish checks the
			// group id first to decide which records to update.
			if(group==null){ //user profile
				serviceRequest.setUserId(AuthenticatedUser.currentUser().getUserId());
			}else{ //group profile
				serviceRequest.setGroupId(group.groupId);	
			}
			
			
			
			serviceRequest.addHTTPHeader("token".toLowerCase(), pref.getToken());
			serviceRequest.addHTTPHeader("key", key);
	
			
			fileUploaderAsyncTask = new ProfileUploaderAsyncTask(300000, this);
			// From API 11 the plain execute runs tasks one after another, so the thread pool lets
			// this upload run alongside other AsyncTasks.
			if(Build.VERSION.SDK_INT>=11)
				fileUploaderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,serviceRequest);
			else
				fileUploaderAsyncTask.execute(serviceRequest);
		}
	}
	
	
	public boolean isRunningTask(){
		if(fileUploaderAsyncTask!=null && !fileUploaderAsyncTask.isCancelled()){
			return true;
		}
		return false;
	}

	@Override
	public void onUploadFinish(ServiceRequest request, com.synomex.model.Error error) {
		// Listeners hear the raw result before any local saving or socket event happens.
		for(WeakReference<BaseFragment.OnUploadListener> weakReferenceListener:listeners){
			if(weakReferenceListener.get()!=null)
			weakReferenceListener.get().onUploadFinish(request, error);
		}
		// Failures touch no stored data, and the group stays in the map, so the same instance is
		// reused on retry.
		if(error==null && request!=null){
			if(request.getGroupId()!=null){ // group profile pic
				remove(request.getGroupId());
				saveGroupProfilePhotoDetails(request);
				updateGroupProfileClientEvent();
			}else if(request.getUserId()!=null){ // user profile pic
				AuthenticatedUser.currentUser().saveAuthUserProfilePhotoDetails(request.getProfileKey(), request.getFilePath());
				updateAuthUserProfileClientEvent();
			}
		}
		
		// Reset after every outcome so that startUpload can launch a fresh task.
		fileUploaderAsyncTask=null;
		listeners.clear();
	}

	private void saveGroupProfilePhotoDetails(ServiceRequest request) {
		group.updateGroupProfileKey = request.getProfileKey();
		group.lastUpdateGroupProfileDate = System.currentTimeMillis();
		group.updateGroupProfileThumb = request.getFilePath();
		 // Only the first upload seeds groupProfileKey; after that it changes only when the server
		 // answer reaches onFinish.
		 if(TextUtils.isEmpty(group.groupProfileKey)){
			 group.groupProfileKey = request.getProfileKey();
		 }
		group.update(App.getInstance().getApplicationContext());
	}

	
	private void updateAuthUserProfileClientEvent(){
		try {
			// Uses this instance's filePath for the thumbnail. Exceptions are printed and
			// swallowed, so the UI callback then hears neither success nor failure.
			Bitmap bitmap =  Utility.getBitmapThumbnailFromFilePath(filePath, 1, 64);
			String base64Img =Utility.getBase64Data(bitmap);
			ProfilePhotoUpdateClientEvent profileUpdateClientEvent = new ProfilePhotoUpdateClientEvent(App.getInstance().getApplicationContext(),getKey(),base64Img);
			profileUpdateClientEvent.setLooper(Looper.getMainLooper());
			// Registers this object so the server's answer comes back through onFinish.
			profileUpdateClientEvent.setListener(this);
			profileUpdateClientEvent.fire();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	private void updateGroupProfileClientEvent(){
		try {
			Bitmap bitmap =  Utility.getBitmapThumbnailFromFilePath(filePath, 1, 64);
			String base64Img =Utility.getBase64Data(bitmap);
			GroupProfileUpdateClientEvent groupProfileUpdateClientEvent = new GroupProfileUpdateClientEvent(App.getInstance().getApplicationContext(),getKey(),base64Img,group.groupId);
			groupProfileUpdateClientEvent.setLooper(Looper.getMainLooper());
			groupProfileUpdateClientEvent.setListener(this);
			groupProfileUpdateClientEvent.fire();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	

	@Override
	public void onFinish(com.synomex.model.Error error,Object process,WebSocketClientEvent socketClientEvent) {
		
		// onSuccess is called only when the event returned a payload; an error-free result with a
		// null process reaches neither callback.
		if(error!=null){
			if(uiCallBack!=null)
				uiCallBack.onFailure();
		}else{
			if(process!=null){
				if(socketClientEvent instanceof ProfilePhotoUpdateClientEvent){
					ProfilePhotoUpdateClientEvent	profileUpdateClientEvent = (ProfilePhotoUpdateClientEvent) socketClientEvent;
					AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
					authenticatedUser.setProfileKey(profileUpdateClientEvent.getPhotoId());
					// The stored thumbnail value is the user id itself, and the date string is the
					// current time converted to UTC in the pattern shown.
					authenticatedUser.setProfileThumbURL(authenticatedUser.getUserId());
					authenticatedUser.setProfilePhotoUpdateDate(Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
					authenticatedUser.update(App.getInstance().getApplicationContext());
					// The raw JSON reply is also handed to ChatManager.
					ChatManager.getInstance(App.getInstance().getApplicationContext()).parseUserUpdateProfileResponse((JSONObject)process);
				}else if(socketClientEvent instanceof GroupProfileUpdateClientEvent){
					GroupProfileUpdateClientEvent	groupProfileUpdateClientEvent = (GroupProfileUpdateClientEvent) socketClientEvent;
					// The group is reloaded by the id the event carries rather than taken from the
					// field. If no group is found nothing is saved, but onSuccess still fires.
					Group group = Group.getGroupInfo(groupProfileUpdateClientEvent.getGroupId());
					if(group!=null){
						String path = CameraManager.getGroupProfileCroppedFile(group.name).getAbsolutePath();
						group.profilePicPath = path;
						group.groupProfileThumbURL =group.groupId;
						group.imageUpdateDate = Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
						group.groupProfileKey =groupProfileUpdateClientEvent.getPhotoId();
						group.update(App.getInstance().getApplicationContext());
					}
				}
			if(uiCallBack!=null)
				uiCallBack.onSuccess();
		}
	    } 
	}


	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setUiCallBack(IUICallBack uiCallBack) {
		this.uiCallBack = uiCallBack;
	}
	
	
}
