/*
 * Holds the signed-in user's notification settings in one static field that the whole process
 * shares. loadNotificationSettings reads the settings from local storage for the current user and
 * organisation. When nothing is stored, it builds a default set and saves it, so later reads see a
 * value. getInstance keeps one manager, along with the Context from its first call, and the load
 * and default-save paths use that Context for storage.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.dao.NotificationSettingsDAO;
import com.synomex.utils.LogUtility;

import org.json.JSONArray;

public class NotificationManager
{
	private static final String TAG = NotificationManager.class.getSimpleName();

	private static NotificationManager notificationManager;
	/**
	 * Static, so every instance and setNotificationSetting share it. It stays null until a load
	 * runs with a complete signed-in user.
	 */
	public static NotificationSetting notificationSetting;

	private Context context;

	private NotificationManager(Context context)
	{
		this.context = context;
	}

	/**
	 * Not synchronized. Once the instance exists, later calls ignore their context argument.
	 */
	public static NotificationManager getInstance(Context context)
	{
		if (notificationManager == null)
		{
			LogUtility.printInfoMessage(TAG + " : notificationManager object created");
			notificationManager = new NotificationManager(context);
		}
		return notificationManager;
	}

	public void loadNotificationSettings()
	{
		AuthenticatedUser authUser = AuthenticatedUser.currentUser();

		// With no user, or a missing user or org id, the method returns and leaves the current
		// setting as it was.
		if (authUser != null && authUser.getUserId() != null && authUser.getOrgID() != null)
		{
			notificationSetting = NotificationSettingsDAO.getStoredNotificationSettings(context, authUser.getUserId(), authUser.getOrgID());

			if (notificationSetting == null)
			{
				saveDefaultNotificationSettings(authUser.getUserId(), authUser.getOrgID());
			}
		}
	}

	private void saveDefaultNotificationSettings(String userId, String orgId)
	{
		// Every user and group list starts as the empty JSON array text "[]".
		String defaultUserOrGroups = new JSONArray().toString();

		notificationSetting = new NotificationSetting();
		notificationSetting.setUserID(userId);
		notificationSetting.setOrgID(orgId);
		notificationSetting.setSnooze(1);
		notificationSetting.setIsNotification(true);
		notificationSetting.setIsDesktop(false);
		notificationSetting.setDesktopSettingsUsers(defaultUserOrGroups);
		notificationSetting.setDesktopSettingsGroups(defaultUserOrGroups);
		notificationSetting.setIsPush(false);
		notificationSetting.setPushSettingsUsers(defaultUserOrGroups);
		notificationSetting.setPushSettingsGroups(defaultUserOrGroups);
		notificationSetting.setIsEmail(true);
		notificationSetting.setEmailSettingsUsers(defaultUserOrGroups);
		notificationSetting.setEmailSettingsGroups(defaultUserOrGroups);
		notificationSetting.setIsEmailDigest(true);
		notificationSetting.setDigestInterval(1);
		notificationSetting.setIsEmailReply(true);
		notificationSetting.setReplyTime(5);
		// The setting is a new object with rowId -1, so save inserts a row and keeps the returned
		// id.
		notificationSetting.save(context);
	}

	public void setNotificationSetting(NotificationSetting notificationSetting)
	{
		NotificationManager.notificationSetting = notificationSetting;
	}

	public NotificationSetting getNotificationSetting()
	{
		return notificationSetting;
	}
}
