/*
 * Tracks when the socket was last active and disconnects it once the app has sat idle in the
 * background for too long. The single instance starts with lastActiveTime set to its creation
 * time. Callers refresh that time through updateLastActiveTime and call disconnectSocketIfNeeded,
 * which logs the connection state and disconnects through SocketIOFactory when
 * shouldDisconnectSocket holds.
 */
package com.synomex.socketio;

import android.content.Context;

import com.synomex.App;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

public class SocketWatcher {

	// Disconnecting socket after 60 sec in background;
	public static final long SOCKET_MAX_IDLE_TIME = 60 * 1000;

	private long lastActiveTime;

	static SocketWatcher socketWatcher;

	public static SocketWatcher getInstance() {

		if (socketWatcher == null) {
			socketWatcher = new SocketWatcher();
			socketWatcher.lastActiveTime = System.currentTimeMillis();
		}

		return socketWatcher;
	}

	public long socketIDlETime() {
		return System.currentTimeMillis() - lastActiveTime;
	}

	public boolean shouldDisconnectSocket() {

		Context context = App.getInstance().getApplicationContext();

		// All three must hold. For example, activity 61000 ms ago gives 61000 > 60000, and with
		// the app in the background and the socket connected, the socket is dropped; a foreground
		// app or a closed socket keeps it.
		return socketIDlETime() > SOCKET_MAX_IDLE_TIME
				&& !Utility.isAppOnForeground(context)
				&& SocketIOFactory.getInstance().isSocketIOConnected();
	}

	public void updateLastActiveTime(long lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
		LogUtility.printInfoMessage("Last Active Time Updated to : "
				+Utility.getUTCFormatedDate(lastActiveTime,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
	}

	public void disconnectSocketIfNeeded() {

		KinsisLog
				.putInfo("SocketWatcher :: disconnectSocketIfNeeded : Heartbeat check socket state :: isConnected = "
						+ SocketIOFactory.getInstance().isSocketIOConnected());
		LogUtility
				.printInfoMessage("Heartbeat check socket state :: isConnected ="
						+ SocketIOFactory.getInstance().isSocketIOConnected());

		if (shouldDisconnectSocket()) {
			LogUtility.printInfoMessage("Heartbeat Disconnecting Socket");
			KinsisLog.putInfo("SocketWatcher :: disconnectSocketIfNeeded : Heartbeat Disconnecting Socket");
			SocketIOFactory.getInstance().disconnect();
		}
	}

}
