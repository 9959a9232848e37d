/*
 * Sends updates to the user's profile through SocketManager and reports each outcome to a
 * ChatManager.DataListener. getInstance(Context) creates the one instance lazily. It stores that
 * context and runs the SocketManager initialization, and every later request builds its payload
 * with the stored context. Email and field-tag changes are emitted directly as updateProfileV2
 * events. Nickname, status and last-seen privacy go through an UpdateProfileClientEvent, whose
 * completion callback is turned into onSuccess or onError. A JSON or firing failure is only
 * printed, and the listener then gets no callback.
 */
package com.synomex.service;

import android.content.Context;

import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.synchronizer.UpdateProfileClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager extends SocketManager {

	private static final String TAG = UserManager.class.getSimpleName();
	private Context context;
	/**
	 * Holds the single instance; getInstance(Context) sets it once and nothing here clears it.
	 */
	private static UserManager userManager;

	private UserManager(Context context) {
		this.context = context;
		super.initialize();
	}

	/**
	 * It will initialize shared instance of UserManager class.
	 * 
	 * @param context
	 *            , application context
	 * 
	 * @return UserManager object.
	 */

	public static UserManager getInstance(Context context) {
		// Only the first call creates the instance and keeps its context; a context passed on any
		// later call is ignored.
		if (userManager == null) {
			LogUtility.printInfoMessage(TAG + " : UserManager object created");
			userManager = new UserManager(context);
		}
		return userManager;
	}

	/**
	 * Returns null until getInstance(Context) has run once, so callers of this overload rely on
	 * that earlier call.
	 */
	public static UserManager getInstance() {

		return userManager;
	}

	/**
	 * It will update the user status.
	 * 
	 * @param status
	 *            , user status.
	 * @param listener
	 *            , DataListener class object.
	 */

	public void updateProfileStatus(String status,
			final ChatManager.DataListener<JSONObject> listener) {
		// Status updates use update type 2; nickname uses 1 and last-seen privacy 4, and all three
		// go through updateProfileClientEvent.
		updateProfileClientEvent(status, 2, listener);

	}

	public void updateUserFieldTag(JSONArray jsonArray,
			final ChatManager.DataListener<JSONObject> listener) {

		try {
			JSONObject jsonObject = constructEmitJSONObject(context);
			jsonObject.put("fieldTags", jsonArray);
			fireEvent("updateProfileV2", jsonObject, listener);

		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	public void updateAllProfileTags(JSONArray jsonArrFieldTags, String name,
			final ChatManager.DataListener<JSONObject> listener) {

		try {

			JSONObject jsonObject = constructEmitJSONObject(context);

			jsonObject.put("name", name);
			// Unlike updateUserFieldTag, this payload also carries the name and a serverEvent
			// marker, all in the same updateProfileV2 event.
			jsonObject.put("serverEvent", "contactUpdate");
			jsonObject.put("fieldTags", jsonArrFieldTags);

			fireEvent("updateProfileV2", jsonObject, listener);

		} catch (JSONException e) {

			e.printStackTrace();

		}
	}

	public void updateProfileEmailId(String email,
			final ChatManager.DataListener<JSONObject> listener) {

		try {

			JSONObject jsonObject = constructEmitJSONObject(context);

			// The email is nested under a user object rather than placed at the top level of the
			// payload.
			JSONObject obj = new JSONObject();
			obj.put("email", email);

			jsonObject.put("user", obj);

			fireEvent("updateProfileV2", jsonObject, listener);

		} catch (JSONException e) {

			e.printStackTrace();

		}

	}

	public void updateProfileNickName(String nickname,
			final ChatManager.DataListener<JSONObject> listener) {

		updateProfileClientEvent(nickname, 1, listener);

	}

	public void updateUserLastSeenPrivacy(int lastSeenPrivacy,
			final ChatManager.DataListener<JSONObject> listener) {

		updateProfileClientEvent(lastSeenPrivacy, 4, listener);

	}

	/**
	 * It will update the user profile.
	 * 
	 * @param value
	 *            , new profile value.
	 * @param updateType
	 *            , enter update profile type.
	 * @param listener
	 *            , DataListener class object.
	 */

	private void updateProfileClientEvent(String value, int updateType,
			final ChatManager.DataListener<JSONObject> listener) {

		try {

			UpdateProfileClientEvent updateProfileClientEvent = new UpdateProfileClientEvent(
					context, value, updateType);

			updateProfileClientEvent
					.setListener(new IWebSocketClientEvent() {

						@Override
						public void onFinish(com.synomex.model.Error error, Object process,
								WebSocketClientEvent socketClientEvent) {

							// An error is passed on as onError(null), so the listener gets no
							// error details; if both error and result are null, neither callback
							// runs.
							if (error != null) {

								listener.onError(null);
							} else if (process != null) {
								// The result is assumed to be a JSONObject and is cast directly.
								listener.onSuccess((JSONObject) process);
							}

						}
					});

			updateProfileClientEvent.fire();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Same flow as the String overload, used for integer values such as the last-seen privacy
	 * setting.
	 */
	private void updateProfileClientEvent(int value, int updateType,
			final ChatManager.DataListener<JSONObject> listener) {

		try {

			UpdateProfileClientEvent updateProfileClientEvent = new UpdateProfileClientEvent(
					context, value, updateType);

			updateProfileClientEvent
					.setListener(new IWebSocketClientEvent() {

						@Override
						public void onFinish(com.synomex.model.Error error, Object process,
								WebSocketClientEvent socketClientEvent) {

							if (error != null) {

								listener.onError(null);
							} else if (process != null) {
								listener.onSuccess((JSONObject) process);
							}

						}
					});

			updateProfileClientEvent.fire();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public interface onPrivacyChangedListener {

		public void notifyChanged();

		public void onPrivacyChangedFailed();
	}

	/**
	 * Retry to connect socket.
	 */

	public void retryConnect() {
		// socketIOFactory is inherited from SocketManager; the reconnect and the connection check
		// both go to it.
		socketIOFactory.retryConnect();

	}

	@Override
	public boolean isSocketIOConnected() {
		return socketIOFactory.isSocketIOConnected();
	}

}
