/*
 * Uploads local files as a multipart request on a background thread and reports the result to the
 * request's manager callback. doInBackground stores the request in a field, adds file parts
 * through addMultipartData and finishes the request to get a response body or an error message.
 * onPostExecute reads that same field, so it depends on doInBackground having run first.
 */
package com.synomex.restrequest;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.synomex.utils.LogUtility;
import com.synomex.utils.MultipartUtility;
import com.synomex.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader extends AsyncTask<ServiceRequest, Integer, ServiceResponse> {
	
	private String TAG = FileUploader.class.getSimpleName();
	
	private int requestTimeout;
	private ServiceRequest serviceRequest;
	private final String charset = "UTF-8";

	public FileUploader(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	/** this method will be called on background thread by Android system.
	 * Caution : this method should not modify any UI on it.
	**/
	@Override
	protected ServiceResponse doInBackground(ServiceRequest... params) {
		// Only the first request is used. It is kept in a field because printRequestDetails and
		// onPostExecute read it later.
		this.serviceRequest = params[0];
		ServiceResponse serviceResponse = new ServiceResponse();
		if(serviceRequest != null){
			printRequestDetails();
			try {
				MultipartUtility multipart = new MultipartUtility(serviceRequest,charset,requestTimeout);
                serviceResponse.setIuiCallBack(serviceRequest.getIuiCallBack());
				 //send file
				if(addMultipartData(serviceRequest, multipart)){
                    String errorMsg = "";
                    try {
                        // Failures while finishing are caught here, so they become the response's
                        // error message rather than reaching the outer catch.
                        String responseString = multipart.finish();
                        LogUtility.printInfoMessage("Response : " + responseString);
                        serviceResponse.setResponseString(responseString);
                    } catch (Exception e) {
                        errorMsg = e.toString();
                        serviceResponse.setErrorMsg(errorMsg);
                        LogUtility.printErrorMessage(FileUploader.class.getSimpleName(), e);
                    }
                    if(Utility.isEmpty(errorMsg) && !Utility.isEmpty(serviceResponse.getResponseString())){
                        serviceResponse.setErrorMsg(errorMsg);
                    }
                }else{
					// With no file entries, the request is still finished and sent without file
					// parts from this class.
					String responseString = multipart.finish();
					serviceResponse.setResponseString(responseString);
				}
			} catch (Exception e) {
				String msg = e.getMessage();
				// An exception with no message gets a fallback text, so onPostExecute still sees a
				// non-empty error and reports failure.
				if(TextUtils.isEmpty(msg)){
					msg = "Network is not available or weak, try again";
				}
				LogUtility.printErrorMessage(TAG+" - doInBackground : Exception occured "+msg);
				serviceResponse.setErrorMsg(msg);
				e.printStackTrace();
			} 	
		}
		return serviceResponse;
	}
	
	private void printRequestDetails() {
		LogUtility.printInfoMessage("Request URL : "+serviceRequest.getUrl());
		LogUtility.printDebugMessage("Body : "+serviceRequest.getAdditionalHTTPBody());
	}

	@Override
	protected void onPostExecute(ServiceResponse result) {
		super.onPostExecute(result);
		if(!TextUtils.isEmpty(result.getErrorMsg())){
			LogUtility.printErrorMessage("FileUploader:onPostExecute - "+result.getErrorMsg());
			serviceRequest.getManagerCallback().onFailure(result);
		}else{
			try {
				JSONObject jsonObject = new JSONObject(result.getResponseString());
				// A missing or non-numeric statusCode, or a body that is not JSON, throws
				// JSONException and ends in onFailure. For example, {"statusCode":0} succeeds and
				// {"statusCode":3} fails.
				int statusCode = jsonObject.getInt("statusCode");
				if(statusCode == 0){
					serviceRequest.getManagerCallback().onSuccess(result);
				}else{
					serviceRequest.getManagerCallback().onFailure(result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				serviceRequest.getManagerCallback().onFailure(result);
			}
		}
	}

	/**
	 * Add file parts and form field parts
	 * @param request
	 * @param multipart
	 * @return true if there are media fields and no file part failed to be added
	 */
	public boolean addMultipartData(ServiceRequest request, MultipartUtility multipart) {
		//send media part
		boolean mediaParted = false;
		// The header table is read as a map from form field name to local file path. Each existing
		// non-empty file becomes a part under its key, and other entries are only logged.
		Hashtable<String, String> multipartFields = request.getHTTPHeaders();
		if (multipartFields != null && !multipartFields.isEmpty()) {
			Set<String> keys = multipartFields.keySet();
			for (String key : keys) {
				String filePath = multipartFields.get(key);
				File file = new File(filePath);
				if(file.exists() && file.length() > 0){
					try {
						multipart.addFilePart(key, file, this);
					} catch (IOException e) {
						e.printStackTrace();
						// One failed file part aborts the whole upload, because doInBackground's
						// outer catch turns this into the error message.
						throw new RuntimeException(e);
					}
				}else{
					LogUtility.printDebugMessage(TAG+":doInBackground - file not found "+filePath);
				}
			}
			// Returns true whenever the table has entries, even if every file was skipped. It
			// returns false only for a null or empty table.
			return true;
		}

		return mediaParted;
	}
}
