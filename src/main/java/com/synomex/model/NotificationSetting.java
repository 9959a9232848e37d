/*
 * Carries one user's notification preferences for an organisation and writes them to local
 * storage. The user and group selections for desktop, push and email are kept as JSON array
 * strings. Each selection has a raw getter, a getter that parses it into a list of strings, and a
 * getter that parses it into a JSONArray. Each also has setters that take either the raw string or
 * a list of Group and UserInfo objects reduced to their ids. save inserts or updates depending on
 * whether rowId has been assigned.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.dao.NotificationSettingsDAO;
import com.synomex.utils.LogUtility;

import java.util.ArrayList;

import org.json.JSONArray;

public class NotificationSetting implements Cloneable
{
	/**
	 * -1 marks a setting that is not yet stored. save replaces it with the id the insert returns,
	 * and any other value makes save update instead.
	 */
	private long rowId = -1;
	public String userID, orgID;
	public boolean isNotification, isDesktop, isPush, isEmail, isEmailDigest;
	public boolean isEmailReply;
	public int snooze, digestInterval, replyTime;
	public String desktopSettingsUsers, desktopSettingsGroups;
	public String pushSettingsUsers, pushSettingsGroups;
	public String emailSettingsUsers, emailSettingsGroups;
	public long lastUpdatedDate, lastModifiedDate;

	/**
	 * Object.clone copies field by field. Every field is a primitive or a String, so the copy
	 * shares no state that can be changed in place.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public long getRowId()
	{
		return rowId;
	}

	public void setRowId(long rowId)
	{
		this.rowId = rowId;
	}

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String userID)
	{
		this.userID = userID;
	}

	public String getOrgID()
	{
		return orgID;
	}

	public void setOrgID(String orgID)
	{
		this.orgID = orgID;
	}

	public boolean isNotification()
	{
		return isNotification;
	}

	public void setIsNotification(boolean isNotification)
	{
		this.isNotification = isNotification;
	}

	public int getSnooze()
	{
		return snooze;
	}

	public void setSnooze(int snooze)
	{
		this.snooze = snooze;
	}

	public boolean isDesktop()
	{
		return isDesktop;
	}

	public void setIsDesktop(boolean isDesktop)
	{
		this.isDesktop = isDesktop;
	}

	public String getDesktopSettingsUsers()
	{
		return desktopSettingsUsers;
	}

	public ArrayList<String> getDesktopSettingsUsersList()
	{
		// A string that does not parse gives an empty list, not null.
		return parseJSONArrToStringArray(this.desktopSettingsUsers);
	}

	public JSONArray getDesktopSettingsUsersJSONArr()
	{
		JSONArray desktopSettingsUsersJSONArr;
		try
		{
			// If the string does not parse, the stack trace is printed and an empty array is
			// returned, so callers never get null.
			desktopSettingsUsersJSONArr = new JSONArray(this.desktopSettingsUsers);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			desktopSettingsUsersJSONArr = new JSONArray();
		}

		return desktopSettingsUsersJSONArr;
	}

	public void setDesktopSettingsUsers(String desktopSettingsUsers)
	{
		this.desktopSettingsUsers = desktopSettingsUsers;
	}

	public void setDesktopSettingUsers(ArrayList<Object> desktopSettingsUsers)
	{
		// Only Group and UserInfo entries survive (see convertArrayListToJsonArray), and the field
		// stores the array's text form.
		this.desktopSettingsUsers = convertArrayListToJsonArray(desktopSettingsUsers).toString();
	}

	public String getDesktopSettingsGroups()
	{
		return desktopSettingsGroups;
	}

	public ArrayList<String> getDesktopSettingsGroupsList()
	{
		return parseJSONArrToStringArray(this.desktopSettingsGroups);
	}

	public JSONArray getDesktopSettingsGroupsJSONArr()
	{
		JSONArray desktopSettingsGroupsJSONArr;
		try
		{
			desktopSettingsGroupsJSONArr = new JSONArray(this.desktopSettingsGroups);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			desktopSettingsGroupsJSONArr = new JSONArray();
		}

		return desktopSettingsGroupsJSONArr;
	}

	public void setDesktopSettingsGroups(String desktopSettingsGroups)
	{
		this.desktopSettingsGroups = desktopSettingsGroups;
	}

	public void setDesktopSettingGroups(ArrayList<Object> desktopSettingsGroups)
	{
		this.desktopSettingsGroups = convertArrayListToJsonArray(desktopSettingsGroups).toString();
	}

	public boolean isPush()
	{
		return isPush;
	}

	public void setIsPush(boolean isPush)
	{
		this.isPush = isPush;
	}

	public String getPushSettingsUsers()
	{
		return pushSettingsUsers;
	}

	public ArrayList<String> getPushSettingsUsersList()
	{
		return parseJSONArrToStringArray(this.pushSettingsUsers);
	}

	public JSONArray getPushSettingsUsersJSONArr()
	{
		JSONArray pushSettingsUsersJSONArr;
		try
		{
			pushSettingsUsersJSONArr = new JSONArray(this.pushSettingsUsers);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			pushSettingsUsersJSONArr = new JSONArray();
		}

		return pushSettingsUsersJSONArr;
	}

	public void setPushSettingsUsers(String pushSettingsUsers)
	{
		this.pushSettingsUsers = pushSettingsUsers;
	}

	public void setPushSettingsUsers(ArrayList<Object> pushSettingsUsers)
	{
		this.pushSettingsUsers = convertArrayListToJsonArray(pushSettingsUsers).toString();
	}

	public String getPushSettingsGroups()
	{
		return pushSettingsGroups;
	}

	public ArrayList<String> getPushSettingsGroupsList()
	{
		return parseJSONArrToStringArray(this.pushSettingsGroups);
	}

	public JSONArray getPushSettingsGroupsJSONArr()
	{
		JSONArray pushSettingsGroupsJSONArr;
		try
		{
			pushSettingsGroupsJSONArr = new JSONArray(this.pushSettingsGroups);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			pushSettingsGroupsJSONArr = new JSONArray();
		}

		return pushSettingsGroupsJSONArr;
	}

	public void setPushSettingsGroups(String pushSettingsGroups)
	{
		this.pushSettingsGroups = pushSettingsGroups;
	}

	public void setPushSettingsGroups(ArrayList<Object> pushSettingsGroups)
	{
		this.pushSettingsGroups = convertArrayListToJsonArray(pushSettingsGroups).toString();
	}

	public boolean isEmail()
	{
		return isEmail;
	}

	public void setIsEmail(boolean isEmail)
	{
		this.isEmail = isEmail;
	}

	public String getEmailSettingsUsers()
	{
		return emailSettingsUsers;
	}

	public ArrayList<String> getEmailSettingsUsersList()
	{
		return parseJSONArrToStringArray(this.emailSettingsUsers);
	}

	public JSONArray getEmailSettingsUsersJSONArr()
	{
		JSONArray emailSettingsUsersJSONArr;
		try
		{
			emailSettingsUsersJSONArr = new JSONArray(this.emailSettingsUsers);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			emailSettingsUsersJSONArr = new JSONArray();
		}

		return emailSettingsUsersJSONArr;
	}

	public void setEmailSettingsUsers(String emailSettingsUsers)
	{
		this.emailSettingsUsers = emailSettingsUsers;
	}

	public void setEmailSettingsUsers(ArrayList<Object> emailSettingsUsers)
	{
		this.emailSettingsUsers = convertArrayListToJsonArray(emailSettingsUsers).toString();
	}

	public String getEmailSettingsGroups()
	{
		return emailSettingsGroups;
	}

	public ArrayList<String> getEmailSettingsGroupsList()
	{
		return parseJSONArrToStringArray(this.emailSettingsGroups);
	}

	public JSONArray getEmailSettingsGroupsJSONArr()
	{
		JSONArray emailSettingsGroupsJSONArr;
		try
		{
			emailSettingsGroupsJSONArr = new JSONArray(this.emailSettingsGroups);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			emailSettingsGroupsJSONArr = new JSONArray();
		}

		return emailSettingsGroupsJSONArr;
	}

	public void setEmailSettingsGroups(String emailSettingsGroups)
	{
		this.emailSettingsGroups = emailSettingsGroups;
	}

	public void setEmailSettingsGroups(ArrayList<Object> emailSettingsGroups)
	{
		this.emailSettingsGroups = convertArrayListToJsonArray(emailSettingsGroups).toString();
	}

	public boolean isEmailDigest()
	{
		return isEmailDigest;
	}

	public void setIsEmailDigest(boolean isEmailDigest)
	{
		this.isEmailDigest = isEmailDigest;
	}

	public int getDigestInterval()
	{
		return digestInterval;
	}

	public void setDigestInterval(int digestInterval)
	{
		this.digestInterval = digestInterval;
	}

	public boolean isEmailReply()
	{
		return isEmailReply;
	}

	public void setIsEmailReply(boolean isEmailReply)
	{
		this.isEmailReply = isEmailReply;
	}

	public int getReplyTime()
	{
		return replyTime;
	}

	public void setReplyTime(int replyTime)
	{
		this.replyTime = replyTime;
	}

	/**
	 * Builds the list from the array's non-null entries in order, so the text ["a",null,"b"] gives
	 * the list a, b. Any exception is printed and whatever has been collected so far is returned.
	 * When parsing itself fails, that is an empty list.
	 */
	private ArrayList<String> parseJSONArrToStringArray(String JsonString)
	{
		ArrayList<String> returnArr = new ArrayList<String>();

		try
		{
			JSONArray objArr = new JSONArray(JsonString);

			if (objArr == null)
			{
				returnArr = null;
			}
			else
			{
				for (int i = 0; i < objArr.length(); i++)
				{
					// Null entries are dropped rather than turned into text.
					if (!objArr.isNull(i))
					{
						returnArr.add(objArr.getString(i));
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return returnArr;
	}

	/**
	 * rowId alone decides between insert and update. At -1 it inserts and keeps the returned id;
	 * any other value updates the stored row. Exceptions are logged and swallowed, so the caller
	 * cannot tell a failed save from a good one. After a failed insert rowId stays -1, so the next
	 * save inserts again.
	 */
	public void save(Context context)
	{
		try
		{
			NotificationSettingsDAO dao = new NotificationSettingsDAO(context, this);

			if (dao != null)
				if (this.rowId == -1)
				{
					rowId = dao.save();
				}
				else
				{
					dao.update();
				}
		}
		catch (Exception e)
		{
			LogUtility.printErrorMessage(NotificationSetting.class.getSimpleName(), e);
		}
	}

	/**
	 * Maps each Group to its groupId and each UserInfo to its userId, in list order. Null entries
	 * and any other type are skipped. For example, a list holding a Group g, null and a UserInfo u
	 * gives an array of g's groupId followed by u's userId. A null list makes the loop throw,
	 * which is caught and yields an empty array.
	 */
	public JSONArray convertArrayListToJsonArray(ArrayList<Object> arrayList)
	{
		JSONArray jsonArray = new JSONArray();
		try
		{
			for (Object object : arrayList)
			{
				if (object == null) continue;
				if (object instanceof Group)
				{
					Group group = (Group) object;
					jsonArray.put(group.groupId);

				}
				else if (object instanceof UserInfo)
				{
					UserInfo userInfo = (UserInfo) object;
					jsonArray.put(userInfo.userId);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return jsonArray;
	}
}
