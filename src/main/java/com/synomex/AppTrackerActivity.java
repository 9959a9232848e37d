/*
 * Base activity that applies the logged-in user's theme and hosts an AppCompatDelegate, giving a
 * plain Activity a support action bar. On every resume it asks for a socket.io connection. When
 * the whole app leaves the foreground it records the last active time. Static helpers log the user
 * out in three ways. forceLogout fires the logout request and resets local state at once.
 * logoutApiCall does the same without any UI and also disconnects the socket. logoutUser resets
 * state only after the server confirms.
 */
package com.synomex;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.logger.AndroidLoggingHandler;
import com.synomex.model.AuthenticatedUser;
import com.synomex.service.AppConfigManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.socketio.SocketWatcher;
import com.synomex.synchronizer.LogoutClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;

import io.socket.client.Manager;
import io.socket.engineio.client.Socket;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppTrackerActivity extends Activity implements IWebSocketClientEvent,
		AppCompatCallback {
	private static final String CLASSTAG = AppTrackerActivity.class
			.getSimpleName();
	/**
	 * Set by setAppTheme in onCreate; null when no user is logged in.
	 */
	public AuthenticatedUser authenticatedUser;
	/**
	 * Created in onCreate before super.onCreate, then used for configuration changes and the
	 * support action bar.
	 */
	public AppCompatDelegate delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and before any view is inflated, since
		// setTheme must precede inflation to take effect.
		setAppTheme();
		delegate = AppCompatDelegate.create(this, this);
		delegate.onCreate(savedInstanceState);
		// Only when logging is enabled: installs the Android logging handler and raises the
		// socket.io engine Socket and Manager loggers to FINEST.
		if (LogUtility.isLogEnable) {
			// route socket io logging to the android log
			AndroidLoggingHandler.reset(new AndroidLoggingHandler());
			Logger.getLogger(Socket.class.getName())
					.setLevel(Level.FINEST);
			Logger.getLogger(Socket.class.getName())
					.setLevel(Level.FINEST);
			Logger.getLogger(Manager.class.getName())
					.setLevel(Level.FINEST);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume asks for a connection; an existing connection is left alone.
		updateSocketConnectionState(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Checks whether the whole app, not just this screen, has left the foreground before
		// recording the time.
		if (!Utility
				.isAppOnForeground(App.getInstance().getApplicationContext())) {
			LogUtility.printInfoMessage("Application went to background");
			/***
			 * update the last active time
			 * */
			SocketWatcher.getInstance().updateLastActiveTime(
					System.currentTimeMillis());

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// AppCompatDelegate requires the host activity to forward this call.
		delegate.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	private void setAppTheme() {

		authenticatedUser = AuthenticatedUser.currentUser();
		// Without a logged-in user the activity keeps its default theme.
		if (authenticatedUser != null) {
			setTheme(ThemeUtils.getTheme(authenticatedUser.getThemeId(),
					true));
		}
	}

	/**
	 * If value is true the Socket Io connect successfully else socket
	 * disconnect successfully
	 */

	public static void updateSocketConnectionState(boolean value) {
		SocketIOFactory socketIOFactory = SocketIOFactory.getInstance();
		// With true, connect is attempted only when the socket is not yet connected and the app
		// configs API has succeeded; with false, the socket is disconnected unconditionally.
		if (value) {
			if (socketIOFactory.isSocketIOConnected()) {
				LogUtility
						.printInfoMessage(CLASSTAG
								+ " updateSocketConnectionState : Socket connection already exists");
			} else {
				if (AppConfigManager.isAppConfigsApiSuccess()) {
					socketIOFactory.connect();
				}
				LogUtility
						.printInfoMessage(CLASSTAG
								+ " updateSocketConnectionState : Socket connection established");
			}
		} else {
			socketIOFactory.disconnect();
			LogUtility
					.printInfoMessage(CLASSTAG
							+ " updateSocketConnectionState : Socket disconnected");
		}
	}

	@Override
	public void onFinish(com.synomex.model.Error error, Object process,
			WebSocketClientEvent socketClientEvent) {

	}

	/**
	 * AppCompatCallback implementation
	 */
	@Override
	public void onSupportActionModeStarted(ActionMode mode) {

	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {

	}

	@Nullable
	@Override
	public ActionMode onWindowStartingSupportActionMode(
			ActionMode.Callback callback) {
		// Returning null lets AppCompat create its own action mode.
		return null;
	}

	/**
	 * Fills a new DisplayMetrics from the default display of this activity's window manager.
	 */
	public DisplayMetrics getDisplayMetrics() {

		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();

		display.getMetrics(outMetrics);
		return outMetrics;

	}

	/**
	 * Passes false, which makes the overload show the logout success message.
	 */
	public static void forceLogout() {
		forceLogout(false);
	}

	/**
	 * The logout request is fired without waiting for its result; auth data is reset,
	 * notifications cancelled and the dashboard launched whatever the server answers. The success
	 * message is shown only when isShowToastMsg is false.
	 */
	public static void forceLogout(boolean isShowToastMsg) {
		Context activity = App.getInstance().getApplicationContext();
		try {
			// call logoutApiCall
			callLogoutApiCall();

			AuthenticatedUser.resetAuthData();

			KinsisLog
					.sendUserLogoutLog("AppTrackerActivity.forceLogout(): trying to logout");

			Utility.cancelNotification(activity);

			DashboardActivity.launchDashboardActivity(activity);

			if (!isShowToastMsg) {
				Utility.showMessage(activity,
						R.string.user_logout_successfully);
			}

		} catch (Exception ex) {

			// A failure at any step skips the remaining steps; the exception message is shown and
			// an exception log sent.
			LogUtility.printErrorMessage(
					AppTrackerActivity.class.getSimpleName(), ex);
			Utility.showMessage(activity, ex.getMessage());

			KinsisLog.sendExceptionLog("AppTrackerActivity.forceLogout(): "
					+ "Exception= " + ex.getMessage());

		}
	}

	/**
	 * Like forceLogout, but it also disconnects socket.io and calls createNewAndDeactivateAll
	 * after the reset, and it neither launches the dashboard nor shows a success message.
	 */
	public static void logoutApiCall() {
		Context activity = App.getInstance().getApplicationContext();
		try {
			// call logoutApiCall
			callLogoutApiCall();
			// disconnect socket io
			SocketIOFactory.getInstance().disconnect();

			AuthenticatedUser.resetAuthData(); // reset auth info from
												// memory/preference.

			KinsisLog
					.sendUserLogoutLog("AppTrackerActivity.forceLogout(): trying to logout");

			Utility.cancelNotification(activity);

			AuthenticatedUser.createNewAndDeactivateAll();

		} catch (Exception ex) {

			LogUtility.printErrorMessage(
					AppTrackerActivity.class.getSimpleName(), ex);
			Utility.showMessage(activity, ex.getMessage());

			KinsisLog.sendExceptionLog("AppTrackerActivity.forceLogout(): "
					+ "Exception= " + ex.getMessage());
		}

	}

	/**
	 * Fires the logout request with an empty listener on the main looper, so its outcome is never
	 * checked. Exceptions are printed and swallowed, so callers go on with the local logout.
	 */
	private static void callLogoutApiCall() {
		final Context activity = App.getInstance().getApplicationContext();

		try {
			LogoutClientEvent logoutClientEvent = new LogoutClientEvent(
					activity);
			logoutClientEvent.setListener(new IWebSocketClientEvent() {

				@Override
				public void onFinish(com.synomex.model.Error error, Object process,
						WebSocketClientEvent socketClientEvent) {

				}
			});
			// we need to set looper for it
			logoutClientEvent.setLooper(Looper.getMainLooper());
			logoutClientEvent.fire();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike forceLogout, auth data is reset only inside the listener after the server reports
	 * success; on error the user stays logged in and the server's message is shown.
	 */
	public static void logoutUser() {
		final Context activity = App.getInstance().getApplicationContext();

		try {

			KinsisLog
					.sendUserLogoutLog("AppTrackerActivity.logoutUser(): trying to logout");
			LogoutClientEvent logoutClientEvent = new LogoutClientEvent(
					activity);
			logoutClientEvent.setListener(new IWebSocketClientEvent() {

				@Override
				public void onFinish(com.synomex.model.Error error, Object process,
						WebSocketClientEvent socketClientEvent) {
					try {
						if (error != null) {

							KinsisLog
									.sendUserLogoutLog("AppTrackerActivity.onFinish() : "
											+ "Error= " + error.getMsg());

							Utility.showMessage(activity, error.getMsg());

						} else if (process != null
								&& socketClientEvent instanceof LogoutClientEvent) {
							// Success needs a non-null process and a LogoutClientEvent source;
							// with both error and process null nothing happens.
							KinsisLog
									.sendUserLogoutLog("AppTrackerActivity.onFinish() : "
											+ "User logout successfully");
							AuthenticatedUser.resetAuthData();

							Utility.cancelNotification(activity);

							DashboardActivity
									.launchDashboardActivity((Context) activity);

							Utility.showMessage(activity,
									R.string.user_logout_successfully);
						}

					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			});
			// we need to set looper for it
			logoutClientEvent.setLooper(Looper.getMainLooper());
			logoutClientEvent.fire();

			// Logged right after firing, before any response arrives.
			KinsisLog
					.sendUserLogoutLog("AppTrackerActivity.logoutUser(): call logout api");
		} catch (Exception ex) {

			LogUtility.printErrorMessage(
					AppTrackerActivity.class.getSimpleName(), ex);
			Utility.showMessage(activity, ex.getMessage());

			KinsisLog.sendExceptionLog("AppTrackerActivity.logoutUser(): "
					+ "Exception=" + ex.getMessage());
		}
	}

	/**
	 * Opens CommonActivity with the fragment type for creating a broadcast; the next method does
	 * the same for a group.
	 */
	public void launchCreateBroadcastScreen() {
		CommonActivity.startActivity(this, CommonActivity.FragmentType.CREATE_BROADCAST);
	}

	public void launchCreateGroupScreen() {
		CommonActivity.startActivity(this, CommonActivity.FragmentType.CREATE_GROUP);
	}

	public void invalidate() {
		// Needs a support action bar; getSupportActionBar returns null when the theme provides
		// none.
		delegate.getSupportActionBar().invalidateOptionsMenu();
	}

}
