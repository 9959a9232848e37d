/*
 * Uploads the file attached to a chat message and then hands the message to ChatManager's queue.
 * getInstance validates the message and keeps one Uploader per media id in a static map.
 * startUpload either runs MediaFileUploaderAsyncTask or, if the file already has an upload date,
 * only queues the message. The task reports through progressUpdate and finish, which persist the
 * upload outcome on the message file, pass events to weak listeners and the single delegate, and
 * on success drop the map entry. buildUploaderRequestByTag picks the endpoint and headers from the
 * message's bucket type.
 */
package com.synomex.backgroundtask;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IFileProgressUpdateDelegate;
import com.synomex.model.Message;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.service.ChatManager;
import com.synomex.utils.SynomexHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class Uploader implements IFileProgressUpdateDelegate {
	private MediaFileUploaderAsyncTask mediaFileUploaderTask;
	private static HashMap<String, WeakReference<MediaFileUploaderAsyncTask>> mediaFileUploaderTaskMap = new HashMap<String, WeakReference<MediaFileUploaderAsyncTask>>();
	private Message mediaMessage;
	/**
	 * Keyed by media id, so repeated getInstance calls for one attachment return the uploader
	 * already handling it. The entry is dropped only on success.
	 */
	private static HashMap<String, Uploader>  uploaderMap = new HashMap<String, Uploader>();
	/**
	 * Weak references let screens register without being kept alive. fileProgressUpdateDelegate
	 * below is held strongly, and setListener replaces it rather than adding to it.
	 */
	private ArrayList<WeakReference<IFileProgressUpdateDelegate>> listeners =new ArrayList<WeakReference<IFileProgressUpdateDelegate>>();
	private IFileProgressUpdateDelegate fileProgressUpdateDelegate;

	
	/**
	 * Values of getFileBucketType. Any other value is treated as TAG_SYNOMEX.
	 */
	public static final int TAG_GOOGLE_DRIVE =1;
	public static final int TAG_ONE_DRIVE =2;
	public static final int TAG_DROP_BOX =3;
	public static final int TAG_SYNOMEX =4;
	
	private Uploader(Message message){
		this.mediaMessage = message;
	}
	
	/**
	 * A missing message or file throws NullPointerException, and an empty media id throws
	 * IllegalArgumentException. getInstance catches either and returns null.
	 */
	private static void checkParameterIsValid(Message message){
		if(message==null) throw new NullPointerException("Couldn't null message object");
		if(message.getMessageFile()==null) throw new NullPointerException("Couldn't null media message object");
		if(TextUtils.isEmpty(message.getMessageFile().getMediaId())) throw new IllegalArgumentException("Message media Id can't be null or empty");
	}
	
	public static Uploader getInstance(Message message){
		Uploader uploader=null;
		try {
			checkParameterIsValid(message);
			uploader = getRunningUploaderRef(message);
			
			if(uploader==null){
				uploader = new Uploader(message);
				uploaderMap.put(message.getMessageFile().getMediaId(), uploader);
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return uploader;
	}
	
	private static Uploader getRunningUploaderRef(Message message){
		return uploaderMap.get(message.getMessageFile().getMediaId());
	}
	
	public void startUpload(){
	   // Decides by stored dates. An upload date of 0 means the file is not uploaded, so it is
	   // sent. A nonzero upload date with a sync date of 0 means only the chat message is pending,
	   // so it is queued. If both are nonzero, nothing happens.
	   if(mediaMessage.getMessageFile().getUploadDate()==0){ //if file not uploaded yet then upload it
		   executeTask();
	   } else if (mediaMessage.getSyncDateTime() == 0) { //if already uploaded then sent it to the chat server.
		   sendMediaMessageClientEvent(mediaMessage);
	   }
	}
	
	private void remove(Message message){
		uploaderMap.remove(message.getMessageFile().getMediaId());
	}
	
	public void cancelUpload(){
		if(mediaFileUploaderTask!=null && !mediaFileUploaderTask.isCancelled()){
			// Nulling the field here lets a later startUpload begin a new task immediately.
			mediaFileUploaderTask.cancel(true);
			mediaFileUploaderTask=null;
		}
	}
	
	public void setListener(IFileProgressUpdateDelegate fileProgressUpdateDelegate){
		this.fileProgressUpdateDelegate=fileProgressUpdateDelegate;
	}

	public void addListener(IFileProgressUpdateDelegate listener){
		listeners.add(new WeakReference<IFileProgressUpdateDelegate>(listener));
	}
	
	public void removeListener(IFileProgressUpdateDelegate listener){
		 WeakReference<IFileProgressUpdateDelegate> listenerToRemove =null;
		for(WeakReference<IFileProgressUpdateDelegate> weakReferenceListener:listeners){
			
			if(weakReferenceListener.get()!=null && weakReferenceListener.get()==listener){
				listenerToRemove = weakReferenceListener;
				break;
			}
		}
		
		if(listenerToRemove!=null)
			listeners.remove(listenerToRemove);
	}
	
	@Override
	public void progressUpdate(int progress) {
		// Each progress value goes to every live weak listener first and then to the delegate.
		for(WeakReference<IFileProgressUpdateDelegate> weakReferenceListener:listeners){
			if(weakReferenceListener.get()!=null)
			weakReferenceListener.get().progressUpdate(progress);
		}
		
		if(fileProgressUpdateDelegate!=null){
			fileProgressUpdateDelegate.progressUpdate(progress);
		}
	}

	@Override
	public void finish(Message message,com.synomex.model.Error error) {
		if(error!=null){ //failure file upload
			// Resetting the upload date to 0 makes the next startUpload retry the file, and the
			// error code is stored on the file.
			message.getMessageFile().setUploadDate(0);
			message.getMessageFile().setLastUploadError(error.getCode());
			message.getMessageFile().update(App.getInstance().getApplicationContext());
		}else if(message!=null){ //successful file upload
			// On success the error is cleared, the upload time is stamped and saved, the map entry
			// is removed and the message is queued, so the queued message already shows the file
			// as uploaded.
			message.getMessageFile().setLastUploadError(0);
			message.getMessageFile().setUploadDate(SynomexHelper.getCurrentDateTimeInMS());
			message.getMessageFile().update(App.getInstance().getApplicationContext());
		    remove(message);
		    sendMediaMessageClientEvent(message);
		}
		
		// Listeners run after the state is saved, so they can read the updated message file.
		for(WeakReference<IFileProgressUpdateDelegate> weakReferenceListener:listeners){
			if(weakReferenceListener.get()!=null)
			weakReferenceListener.get().finish(message,error);
		}
		if(fileProgressUpdateDelegate!=null){
			fileProgressUpdateDelegate.finish(message,error);
		}
		// Cleared whatever the outcome, so another attempt can start a task.
		mediaFileUploaderTask=null;
	}
	

	private void sendMediaMessageClientEvent(Message message) {
		ChatManager.getInstance(App.getInstance().getApplicationContext()).addMessageQueue(message);
	}

	private void executeTask(){
		if(mediaFileUploaderTask==null){
			// The attempt is recorded before the request is built, even if the task later fails.
			mediaMessage.updateLastUploadAttempt();
			ServiceRequest serviceRequest = buildUploaderRequestByTag();
			mediaFileUploaderTask = new MediaFileUploaderAsyncTask(300000, this);
			if(Build.VERSION.SDK_INT>=11)
				mediaFileUploaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,serviceRequest);
			else
				mediaFileUploaderTask.execute(serviceRequest);
		}
	}
	
	
	/**
	 * The builders stack on each other. SynoMex sets the base request, Google Drive adds file
	 * headers, and Dropbox and OneDrive replace the URL and integrationtype.
	 */
	public ServiceRequest buildUploaderRequestByTag(){
		ServiceRequest request=null;
		
		// Example: bucket type 3 goes to getRequestOfDropBox, and the result has the Dropbox URL
		// plus token, key, filename, contentsize, contenttype, userid, orgid and integrationtype
		// set to dropbox. Values such as 0 or 5 fall to the default.
		switch (mediaMessage.getFileBucketType()) {
		case TAG_GOOGLE_DRIVE:
			request = getRequestOfGoogleDrive(); 
			break;
		case TAG_ONE_DRIVE:
			request = getRequestOfOneDrive();
			break;
		case TAG_DROP_BOX:
			request = getRequestOfDropBox();
			break;
		case TAG_SYNOMEX:
			request = getRequestOfSynoMex();
			break;
		default:
			request = getRequestOfSynoMex();
			break;
		}
		return request;
		
	}
	
	
	private ServiceRequest getRequestOfDropBox(){
		ServiceRequest serviceRequest = getRequestOfGoogleDrive();
		serviceRequest.setUrl(AppConstant.REST_URLS.MEDIA_BASE_URL + File.separator
				+ AppConstant.REST_URLS.UPLOAD_DROP_BOX);
		// Removing the header first leaves a single integrationtype value, googledrive replaced by
		// dropbox, whatever addHTTPHeader does with an existing name.
		serviceRequest.getHTTPHeaders().remove("integrationtype");
		serviceRequest.addHTTPHeader("integrationtype", "dropbox");
		return serviceRequest;
	}
	
	private ServiceRequest getRequestOfOneDrive(){
		ServiceRequest serviceRequest = getRequestOfGoogleDrive();
		serviceRequest.setUrl(AppConstant.REST_URLS.MEDIA_BASE_URL + File.separator
				+ AppConstant.REST_URLS.UPLOAD_ONE_DRIVE);
		// Same replacement as for Dropbox, ending with onedrive.
		serviceRequest.getHTTPHeaders().remove("integrationtype");
		serviceRequest.addHTTPHeader("integrationtype", "onedrive");
		return serviceRequest;
	}
	
	private ServiceRequest getRequestOfGoogleDrive(){
		ServiceRequest serviceRequest = getRequestOfSynoMex();
		serviceRequest.setUrl(AppConstant.REST_URLS.MEDIA_BASE_URL + File.separator
				+ AppConstant.REST_URLS.UPLOAD_GOOGLE_DRIVE);
		serviceRequest.addHTTPHeader("filename", mediaMessage.getMessageFile().getFileName());
				// The content size is sent as its decimal string, so 2048 becomes "2048".
				serviceRequest.addHTTPHeader("contentsize", String.valueOf(mediaMessage.getMessageFile().getContentSize()));
		serviceRequest.addHTTPHeader("contenttype", "application/octet-stream");
		serviceRequest.addHTTPHeader("userid", mediaMessage.getSender());
		serviceRequest.addHTTPHeader("orgid", mediaMessage.getOrgId());
		serviceRequest.addHTTPHeader("integrationtype", "googledrive");
		return serviceRequest;
	}
	
	private ServiceRequest getRequestOfSynoMex(){
		SynomexPref pref = new SynomexPref(App.getInstance().getApplicationContext());
		ServiceRequest serviceRequest = new ServiceRequest();
		serviceRequest.setUrl(AppConstant.REST_URLS.MEDIA_BASE_URL+File.separator+AppConstant.REST_URLS.UPLOAD_CHAT_MEDIA);
		// Every bucket type starts from this request, so the token and the key header (the media
		// id) are on all uploads.
		serviceRequest.setMediaFileUploader(true);
		serviceRequest.setMessage(mediaMessage);
		serviceRequest.addHTTPHeader("token".toLowerCase(), pref.getToken());
		serviceRequest.addHTTPHeader("key".toLowerCase(), mediaMessage.getMessageFile().getMediaId());
				
		return serviceRequest;
	}
	/**
	 * True from executeTask until finish or cancelUpload clears the field, unless the task already
	 * reports itself cancelled.
	 */
	public boolean isRunningTask(){
		if(mediaFileUploaderTask!=null && !mediaFileUploaderTask.isCancelled()){
			return true;
		}
		return false;
	}

}
