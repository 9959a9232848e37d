/*
 * Asks the server which authentication method applies to an email address and hands the result
 * back as an AuthenticationMethod. fire() sends a getAuthenticationMethod event with the
 * lower-cased email, the device ID and a sendVerification flag, and sets this object as the data
 * listener. onSuccess reads the reply's authenticationMethod object into a new
 * AuthenticationMethod. Any parse failure is turned into an Error and routed through onError. Both
 * paths deliver to the IWebSocketClientEvent listener, posted to the stored looper when one is set
 * and otherwise called directly on the current thread.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class AuthorizationTypeClientEvent extends
		WebSocketClientEvent implements ChatManager.DataListener<JSONObject> {

	public static class AuthenticationMethod {

		private String invitationID;
		private String type;
		private String emailId;
		private Date verificationSentDate;
		private boolean isExpired;

		public String getEmailId() {
			return emailId;
		}

		public String getInvitationID() {
			return invitationID;
		}

		public Date getVerificationSentDate() {
			return verificationSentDate;
		}

		public String getType() {
			return type;
		}

		public boolean isExpired() {
			return isExpired;
		}

		/**
		 * A resend is possible only when the server returned a non-empty invitationID.
		 */
		public boolean canResendInvitation()
		{
			return !Utility.isEmpty(invitationID);
		}

		/**
		 * Rejects a null or empty email, so onSuccess falls into onError when this event was built
		 * without an email.
		 */
		public AuthenticationMethod(String emailId) throws Exception {

			if (Utility.isEmpty(emailId)) {
				throw new IllegalArgumentException(
						"Email Id should not be null");
			}

			this.emailId = emailId;
		}

		public void updateObject(JSONObject jsonObject) throws Exception {

			if (jsonObject == null) {
				throw new IllegalArgumentException("Invalid JSON object");
			}

			// getString and getInt throw when a key is absent, so a reply that lacks any of these
			// four fields fails the whole update.
			invitationID = jsonObject.getString("invitationID");
			type = jsonObject.getString("type");
			int expired = jsonObject.getInt("isExpired");
			// Only the value 1 marks the method as expired; 0 or any other number means not
			// expired.
			isExpired = expired == 1 ? true : false;

			String dateStr = jsonObject.getString("verificationSentDate");

			if (!Utility.isEmpty(dateStr)) {

				// The quoted 'Z' is matched as literal text, so the time zone is set to UTC
				// explicitly.
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				verificationSentDate = dateFormat.parse(dateStr);

			}

		}

	}

	private Context context;
	private String emailId;
	
	public AuthorizationTypeClientEvent(Context context, String emailId)
			throws Exception {
		
		super.initialize();
		
		if (context == null) {
			throw new IllegalArgumentException("Invalid context");
		}

		this.context = context;
		this.emailId = emailId;
	}

	@Override
	public void fire() {

		// Without a listener the error is only logged and no event is sent, since nothing could
		// receive the result.
		if (listener == null) {
			com.synomex.model.Error error = new com.synomex.model.Error(
					-1, "Web socket should not be null");
			LogUtility.printErrorMessage(AuthorizationTypeClientEvent.class
					.getSimpleName() + " = " + error.toString());
		} else {

			try {

				JSONObject jsonObject = new JSONObject();

				// The constructor does not check emailId, so a null value throws here and is
				// reported through onError.
				jsonObject.put("email", emailId.toLowerCase());
				jsonObject.put("deviceID", Utility.getDeviceId(context));
				jsonObject.put("sendVerification", 1);

				fireEvent("getAuthenticationMethod", jsonObject,
						AuthorizationTypeClientEvent.this);

			} catch (Exception e) {
				LogUtility.printErrorMessage(
						AuthorizationTypeClientEvent.class.getSimpleName(), e);
				com.synomex.model.Error error = new com.synomex.model.Error(
						-1, e.getMessage());
				onError(error.createJSONObject());
				KinsisLog.putInfo("AuthorizationTypeClientEvent :: fire : Exception = "+e.getMessage());

			}
		}

	}

	@Override
	public void onSuccess(JSONObject rootJSON) {

		try {

			JSONObject jsonObject = rootJSON
					.getJSONObject("authenticationMethod");

			final AuthenticationMethod authenticationMethod = new AuthenticationMethod(
					emailId);
			authenticationMethod.updateObject(jsonObject);

			if (looper != null) {

				Handler handler = new Handler(looper);

				handler.post(new Runnable() {

					@Override
					public void run() {
						listener.onFinish(null, authenticationMethod,
								AuthorizationTypeClientEvent.this);

					}
				});

			} else {
				listener.onFinish(null, authenticationMethod,
						AuthorizationTypeClientEvent.this);
			}

		} catch (Exception e) {
			com.synomex.model.Error error = new com.synomex.model.Error(
					-1, e.getMessage());
			onError(error.createJSONObject());
			KinsisLog.sendExceptionLog("AuthorizationTypeClientEvent : onSuccess :: Exception = "
					+ e.getMessage());
		}
	}

	@Override
	public void onError(JSONObject obj) {

		// createError receives obj even when it is null; only the logging is skipped for null.
		if (obj != null)
			KinsisLog.putError("AuthorizationTypeClientEvent:: onError :: "+obj.toString());
		final com.synomex.model.Error error = com.synomex.model.Error
				.createError(obj);

		if (looper != null) {

			Handler handler = new Handler(looper);

			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onFinish(error, null,
							AuthorizationTypeClientEvent.this);

				}
			});

		} else {
			listener.onFinish(error, null, AuthorizationTypeClientEvent.this);
		}
	}
}
