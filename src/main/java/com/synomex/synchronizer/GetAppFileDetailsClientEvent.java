/*
 * Posts a JSON request for file details to "/api/getFileDetails" and sends it itself, overriding
 * fireAsyncTask with its own OkHttp call to the URL from Utility.getAppUrl(11). The payload
 * carries the token and key given to the constructor, a fixed asset path and the command name,
 * which is given a leading slash. fire checks for a network first and otherwise reports error code
 * -1 to onError.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.R;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class GetAppFileDetailsClientEvent extends RESTClientRequest {

	private String mCmdNm;
	private String mToken;
	private String mSecretKey;
	public GetAppFileDetailsClientEvent(Context context, String token, String secretKey, String cmdNm) {
		super(context);
		mToken = token;
		mSecretKey = secretKey;
		mCmdNm = cmdNm;
	}

	@Override
	protected JSONObject buildPayload() {
		JSONObject payloadJson;
		try {

			payloadJson = new JSONObject();
			// The short keys carry the constructor's token, key, the fixed asset path and the
			// normalised command name.
			payloadJson.put("tK", mToken);
			payloadJson.put("sK", mSecretKey);
			payloadJson.put("lPath", getPath());
			payloadJson.put("cNm", getCmdName());

		} catch (Exception e) {
			e.printStackTrace();
			payloadJson = super.buildPayload();
		}
		return payloadJson;
	}

	@Override
	protected String getEventName() {
		return "/api/getFileDetails";
	}

	@Override
	public void fire() {
		// With no network, the request is not sent and an error JSON with code -1 goes to onError;
		// any exception while building it is only printed.
		if (!Utility.isNetworkAvailable(context)) {
			try {
				com.synomex.model.Error error = new com.synomex.model.Error(-1,
						getContext()
								.getString(R.string.network_connection_unavailable));
				String errorLog = this.getClass().getSimpleName() + " = "
						+ error.toString();
				LogUtility.printErrorMessage(errorLog);
				onError(error.createJSONObject());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			super.fire();
		}
	}

	@Override
	protected Response fireAsyncTask(String eventName, JSONObject payload)
			throws IOException {
		LogUtility.printInfoMessage("" + TAG + " : fireEvent :: " + eventName
				+ " REQUEST ");
		final MediaType JSON = MediaType
				.parse("application/json; charset=utf-8");
		// A new client is created for each request, and execute blocks the calling thread until
		// the response arrives.
		OkHttpClient client = new OkHttpClient();
		// The URL is the value of Utility.getAppUrl(11) with the event name appended.
		String appUrl = Utility.getAppUrl(11) + eventName;
		RequestBody body = RequestBody.create(JSON, payload.toString());

		Request.Builder requestBuilder = new Request.Builder().url(appUrl)
				.post(body);

		Request request = requestBuilder.build();
		return client.newCall(request).execute();
	}

	/**
	 * Adds a leading slash and stores the result back, so "open" becomes "/open" and later calls
	 * do not add a second slash; a null or empty name is returned unchanged.
	 */
	private String getCmdName() {
		if (mCmdNm != null && !mCmdNm.isEmpty()) {
			if (!mCmdNm.startsWith("/")) {
				mCmdNm = "/" + mCmdNm;
			}
			return mCmdNm;
		}
		return mCmdNm;
	}

	private String getPath() {
		// Always points at the "webapp" folder in the app's bundled assets.
		return "file:///android_asset/webapp";
	}
}
