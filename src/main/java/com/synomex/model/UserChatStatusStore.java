/*
 * Tracks, for each chat target id, whether the other side is online and whether someone is typing,
 * in one process-wide map reached through static methods. Setters create the entry on first use,
 * update it, and send an app-wide broadcast carrying the target id. Readers return false for
 * targets never seen. A typing flag clears itself after a delay unless renewed, so a missed stop
 * event does not leave it shown.
 */
package com.synomex.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class UserChatStatusStore
{
	static UserChatStatusStore userChatStatus;
	/**
	 * Only getInstance holds a lock; access to this map itself is not synchronized. Entries leave
	 * the map only through resetStatusStore.
	 */
	HashMap<String, UserConnectionStatus> statusStore = new HashMap<>();

	public static final int IS_USER_ONLINE = 1;
	public static final int IS_USER_TYPING = 2;

	public static synchronized UserChatStatusStore getInstance()
	{
		if (userChatStatus == null)
		{
			userChatStatus = new UserChatStatusStore();
		}
		return userChatStatus;
	}

	public static void setUserOnlineStatus(String targetId, boolean isOnline)
	{
		UserConnectionStatus chatStatusStore = UserChatStatusStore.getInstance().statusStore.get(targetId);
		if (chatStatusStore == null)
		{
			chatStatusStore = new UserConnectionStatus();
			chatStatusStore.setTargetID(targetId);
			UserChatStatusStore.getInstance().statusStore.put(targetId, chatStatusStore);
		}
		chatStatusStore.setOnline(isOnline);
	}

	/**
	 * userID is stored on the entry and kept after typing stops, so getUserTypingText keeps using
	 * the last one recorded.
	 */
	public static void setUserTypingStatus(String targetId, String userID, boolean isTyping)
	{
		UserConnectionStatus chatStatusStore = UserChatStatusStore.getInstance().statusStore.get(targetId);
		if (chatStatusStore == null)
		{
			chatStatusStore = new UserConnectionStatus();
			chatStatusStore.setTargetID(targetId);
			UserChatStatusStore.getInstance().statusStore.put(targetId, chatStatusStore);
		}
		chatStatusStore.setGroupUserID(userID);
		chatStatusStore.setTyping(isTyping);
	}

	public void resetStatusStore()
	{
		statusStore.clear();
	}

	public static boolean isUserOnline(String targetId)
	{
		if (UserChatStatusStore.getInstance().statusStore.containsKey(targetId))
		{
			UserConnectionStatus chatStatusStore = UserChatStatusStore.getInstance().statusStore.get(targetId);
			return chatStatusStore.isOnline();
		}
		return false;
	}

	public static boolean isUserTyping(String targetId)
	{
		if (UserChatStatusStore.getInstance().statusStore.containsKey(targetId))
		{
			UserConnectionStatus chatStatusStore = UserChatStatusStore.getInstance().statusStore.get(targetId);
			return chatStatusStore.isTyping();
		}
		return false;
	}

	/**
	 * When the entry has a user id that resolves to a UserInfo, returns that name, then " is ",
	 * then the typing string. An unknown target, an empty id or a failed lookup gives the typing
	 * string alone.
	 */
	public static String getUserTypingText(String targetId)
	{
		Context context = App.getInstance().getApplicationContext();
		if (UserChatStatusStore.getInstance().statusStore.containsKey(targetId))
		{
			UserConnectionStatus chatStatusStore = UserChatStatusStore.getInstance().statusStore.get(targetId);
			if (!TextUtils.isEmpty(chatStatusStore.getGroupUserID()))
			{
				UserInfo userInfo = UserInfo.getUserInfoByTarget(chatStatusStore.getGroupUserID());
				if (userInfo != null)
					return String.format("%s is " + context.getString(R.string.typing), userInfo.getName());
			}
		}
		return context.getString(R.string.typing);
	}


	public static class UserConnectionStatus
	{
		private String targetID;
		private String groupUserID;
		private boolean isOnline;
		private boolean isTyping;
		private Timer timer;

		public String getTargetID()
		{
			return targetID;
		}

		public void setTargetID(String targetID)
		{
			this.targetID = targetID;
		}

		public String getGroupUserID()
		{
			return groupUserID;
		}

		public void setGroupUserID(String groupUserID)
		{
			this.groupUserID = groupUserID;
		}

		public boolean isTyping()
		{
			return isTyping;
		}

		/**
		 * Synchronized with the timer task, which locks the same object, so a timeout and a fresh
		 * true cannot interleave. Every call broadcasts, even when the value does not change.
		 */
		public synchronized void setTyping(boolean isTyping)
		{
			if (isTyping)
			{
				startTimer();
			}
			else
			{
				cancelTimer();
			}
			this.isTyping = isTyping;
			App.getInstance().getApplicationContext().sendBroadcast(buildBroadcastIntent("${applicationId}.ACTION_SHOW_TYPING_STATUS"));
		}

		public boolean isOnline()
		{
			return isOnline;
		}

		public void setOnline(boolean isOnline)
		{
			this.isOnline = isOnline;
			App.getInstance().getApplicationContext().sendBroadcast(buildBroadcastIntent("${applicationId}.ACTION_SHOW_ONLINE_STATUS"));
		}

		/**
		 * Cancelling first discards the old Timer, so a pending timeout from an earlier true
		 * cannot fire. A new Timer is then always created, and each renewal restarts the full
		 * delay.
		 */
		private void startTimer()
		{
			cancelTimer();
			if (timer == null)
			{
				timer = new Timer();
			}
			scheduleTimer();
		}

		// Clears the typing state after six seconds
		private void scheduleTimer()
		{
			final Timer scheduledTimer = timer;
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					synchronized (UserConnectionStatus.this)
					{
						// A later start or stop replaces or clears timer, so a task whose Timer is
						// no longer current does nothing.
						if (timer == scheduledTimer)
						{
							setTyping(false);
						}
					}
					// Marks this one-shot task done whether or not it cleared the flag.
					cancel();
				}
			}, 6000);
		}

		private void cancelTimer()
		{
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}

		private Intent buildBroadcastIntent(final String action)
		{
			return new Intent(action).putExtra("targetId", targetID);
		}
	}

}
