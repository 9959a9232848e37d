/*
 * Static helpers shared across the app's screens for fragment navigation, relative date and time
 * labels, chat export, storage paths, message status icons and a few preference lookups. The date
 * helpers each follow the same pattern: they build local-midnight boundaries for today, yesterday,
 * seven days back and January 1st, then pick a label and pattern by comparing the timestamp
 * against those boundaries. The chat export queries the chat message provider for one conversation
 * and splits the rows into formatted text lines and media paths. Most methods read the current
 * user, organization or ringtone settings from preferences on each call rather than caching them.
 */
package com.synomex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.synomex.App;
import com.synomex.R;
import com.synomex.constant.AppConstant;
import com.synomex.database.Tables;
import com.synomex.fragment.ContactInfoFragment;
import com.synomex.fragment.SupportBaseFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Message;
import com.synomex.model.User;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.Organization;
import com.synomex.pref.SynomexPref;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SynomexHelper {
	/**
	 * Buffer size in bytes for stream copies: 8 * 1024 = 8192.
	 */
	public static final int IO_BUFFER_SIZE = 8 * 1024;
	private static final String TAG = SynomexHelper.class.getSimpleName();
	/**
	 * Connection-type codes: 1 for Wi-Fi, 2 for mobile and 0 for no connection.
	 */
	public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;
	
	

	// Push the selected Fragment to upper hierarchy
	public static void fragmentTransaction(String tag, int newFragmentId,
			Fragment fragment, Context activity, boolean addToBackStack) {
		
		// The Context must really be an Activity; any other Context makes this cast throw
		// ClassCastException.
		FragmentManager fragmentManager = ((Activity) activity)
				.getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// An empty or null tag replaces without a tag, so the fragment cannot later be found by
		// tag.
		if (TextUtils.isEmpty(tag)) {
			// replace removes every fragment currently in the container before adding the new one.
			ft.replace(newFragmentId, fragment);
		} else {
			ft.replace(newFragmentId, fragment, tag);
		}
		
		if (addToBackStack) {
			// The back stack entry has no name, so it can only be popped in order, not by name.
			ft.addToBackStack(null);
		}
		// commit schedules the transaction rather than running it at once; it is applied on a
		// later pass of the main thread.
		ft.commit();
	}
	
	

        

	/**
	 * Same steps as the platform-fragment overload, but for support-library fragments, so the
	 * Context must be a FragmentActivity.
	 */
	public static void fragmentTransaction(String tag, int newFragmentId,
			SupportBaseFragment fragment, Context activity, boolean addToBackStack) {
		
		android.support.v4.app.FragmentManager fragmentManager = ((FragmentActivity) activity)
				.getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();
		if (TextUtils.isEmpty(tag)) {
			ft.replace(newFragmentId, fragment);
		} else {
			ft.replace(newFragmentId, fragment, tag);
		}
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}


	/**
	 * PreferenceFragment extends the platform Fragment, so this overload goes through the same
	 * platform FragmentManager as the first one.
	 */
	public static void fragmentTransaction(String tag, int newFragmentId,
			PreferenceFragment fragment, Context activity, boolean addToBackStack) {
		
		FragmentManager fragmentManager = ((Activity) activity)
				.getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (TextUtils.isEmpty(tag)) {
			ft.replace(newFragmentId, fragment);
		} else {
			ft.replace(newFragmentId, fragment, tag);
		}
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	/**
	 * Method for converting cursor data into contentValues
	 */
	public static ArrayList<ContentValues> getContentValueFromCursor(
			Cursor cursor, boolean closeCursor) {
		// A null cursor, an empty cursor or a failure all still return this list, empty or partly
		// filled, never null.
		ArrayList<ContentValues> retVal = new ArrayList<ContentValues>();
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {

						ContentValues map = new ContentValues();
						// Copies every column of the current row into its own ContentValues, so
						// each list entry is a snapshot that stays valid after the cursor is
						// closed.
						DatabaseUtils.cursorRowToContentValues(cursor, map);
						retVal.add(map);

					} while (cursor.moveToNext());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// Catching OutOfMemoryError keeps the rows copied so far, so a very large cursor can
			// come back truncated instead of crashing.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				// Only closes when asked; with closeCursor false the caller still owns the cursor
				// and must close it.
				if (closeCursor) {
					cursor.close();
				}
			}
		}

		return retVal;
	}

	/**
	 * Returns the current date time in Milliseconds after calling this function
	 */
	public static long getCurrentDateTimeInMS() {
		// Yields the same epoch milliseconds as the system clock; time zone plays no part in this
		// value.
		Calendar calendar = Calendar.getInstance();
		return calendar.getTime().getTime();
	}

	/*
	 * Method to clear times(hours , minutes, seconds, milliseconds) from current
	 * calendar called with Today, Yesterday and a week less date
	 */
	private static Calendar clearTimes(Calendar c) {
		// Mutates the given Calendar in place and returns that same instance, giving local
		// midnight of its current day.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static String calculateDateTime(long timeInMs) {
		
		// Produces only the time of day, with no date, whatever the age of the timestamp.
		return calculateTodayDateTime(timeInMs);
	}
	
	/*
	 * Formatting Today Time
	 */	
	@SuppressLint("SimpleDateFormat") private static String calculateTodayDateTime(long timeInMS) {

		Date date = new Date(timeInMS);
		// Formats in the device's default locale and time zone, e.g. 15:05 gives "3:05 PM".
		DateFormat formatter = new SimpleDateFormat("h:mm a");
		return formatter.format(date);
	}
	
	/*
	 * Formatting day before yesterday Date
	 */
	@SuppressLint("SimpleDateFormat") private static String calculateDayBeforeYesterdayDate(String pattern,
			long timeInMS) {
		Date date = new Date(timeInMS);
		// Plain formatter for any pattern; callers use it for dates both older and newer than
		// yesterday.
		DateFormat formatter = new SimpleDateFormat(pattern);
		return formatter.format(date);
	}
	
	/*
	 * Formatting date and time for use in file names
	 */
	@SuppressLint("SimpleDateFormat") public static String covertMilliSecForFileName(long timeInMS) {

		Date date = new Date(timeInMS);
		// Sortable 24-hour stamp with no separators that a file name cannot hold, e.g. 3:05:09 PM
		// gives the time part "150509".
		DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
		return formatter.format(date);
	}

	// Returns date and time. Date will be /Today/Yesterday/WeekDay/date.
	public static String convertSimpleDayFormat(long val) {

		// Each boundary below comes from its own getInstance call because clearTimes mutates the
		// Calendar it is given.
		Calendar today = Calendar.getInstance();
		today = clearTimes(today);
		Calendar yesterday = Calendar.getInstance();
		// Subtracting a day of year before clearing crosses month and year ends correctly, e.g.
		// from January 1st it lands on December 31st of the prior year.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		yesterday = clearTimes(yesterday);

		Calendar weekdays = Calendar.getInstance();
		weekdays.add(Calendar.DAY_OF_YEAR, -7);
		weekdays = clearTimes(weekdays);

		Calendar year = Calendar.getInstance();
		// Month and day are set first, then the time is cleared, giving January 1st 00:00 of the
		// current year.
		year = clearTimes(setStartOfYearMonth(year));

		// Zero is treated as an unset time and gives an empty label.
		if (val == 0) {
			return "";
		} else if (val > today.getTimeInMillis()) {// Today
			return calculateTodayDateTime(val);
		} else if (val > yesterday.getTimeInMillis()) {// yesterday
			return String.format("%s %s",
					App.getInstance().getResources().getString(R.string.label_yesterday),
					calculateTodayDateTime(val));// Yesterday
		} else if (val > weekdays.getTimeInMillis()) {// within the last week
			return calculateWeekDaysDateTime(val);
		} else {// before the last week
			// Only values older than seven days reach this check, so the year is shown only for
			// dates before January 1st of this year.
			if (val < year.getTimeInMillis()) {// date is of past year
				return calculateDayBeforeYesterdayDate(
						"MMM d yyyy h:mm a", val);// date ...year
			} else { // date of this year
				return calculateDayBeforeYesterdayDate("MMM d h:mm a",
						val);// date
			}
		}
	}
	
	/*
	 * Moves the calendar to January 1st of its year
	 */
	private static Calendar setStartOfYearMonth(Calendar c) {
		// Mutates the given Calendar to January 1st without touching the time; callers clear the
		// time afterwards.
		c.set(Calendar.MONTH, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c;
	}

	// Returns date for Chat Mentions.
	public static String convertSimpleDayFormatForMentions(long val) {

		Calendar today = Calendar.getInstance();
		today = clearTimes(today);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		yesterday = clearTimes(yesterday);

		Calendar weekdays = Calendar.getInstance();
		weekdays.add(Calendar.DAY_OF_YEAR, -7);
		weekdays = clearTimes(weekdays);

		Calendar year = Calendar.getInstance();
		year = clearTimes(setStartOfYearMonth(year));

		if (val == 0) {
			return "";
		} else if (val >= today.getTimeInMillis()) {// Today
			return App.getInstance().getResources().getString(R.string.label_today_1);
		} else if (val >= yesterday.getTimeInMillis()) {// yesterday
			return App.getInstance().getResources().getString(R.string.label_yesterday);
		} else if (val > weekdays.getTimeInMillis()) {// within the last week
			return calculateWeekDays(val);
		} else {// before the last week
			if (val < year.getTimeInMillis()) {// date is of past year
				return calculateDayBeforeYesterdayDate(
						"MMM d yyyy", val);// date ...year
			} else { // date of this year
				return calculateDayBeforeYesterdayDate("MMM d",
						val);// date
			}
		}
	}
	
	// Returns date for Chat Section adapter
	public static String convertSimpleDayFormatSectionDate(long val) {

		Calendar today = Calendar.getInstance();
		today = clearTimes(today);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		yesterday = clearTimes(yesterday);

		Calendar weekdays = Calendar.getInstance();
		weekdays.add(Calendar.DAY_OF_YEAR, -7);
		weekdays = clearTimes(weekdays);

		Calendar year = Calendar.getInstance();
		year = clearTimes(setStartOfYearMonth(year));

		if (val == 0) {
			return "";
		} else if (val > today.getTimeInMillis()) {// Today
			return App.getInstance().getResources().getString(R.string.label_today_1);
		} else if (val > yesterday.getTimeInMillis()) {// yesterday
			return App.getInstance().getResources().getString(R.string.label_yesterday);
		} else {// before yesterday
			if (val < year.getTimeInMillis()) {// date is of past year
				// Both patterns end with a space, so the returned label carries a trailing blank.
				return calculateDayBeforeYesterdayDate(
						"MMM d, yyyy ", val);// date ...year
			} else { // date of this year
				return calculateDayBeforeYesterdayDate("MMM d ",
						val);// date
			}
		}
	}

	// Returns date and time. Date will be /Today/Yesterday/WeekDay/date.
	public static String convertSimpleDayFormatForFiles(long val) {

		Calendar today = Calendar.getInstance();
		today = clearTimes(today);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		yesterday = clearTimes(yesterday);

		Calendar weekdays = Calendar.getInstance();
		weekdays.add(Calendar.DAY_OF_YEAR, -7);
		weekdays = clearTimes(weekdays);

		Calendar year = Calendar.getInstance();
		year = clearTimes(setStartOfYearMonth(year));

		if (val == 0) {
			return "";
		} else if (val > today.getTimeInMillis()) {// Today
			return String
					.format("%s %s %s", App.getInstance().getResources()
							.getString(R.string.label_today_1), App.getInstance().getResources()
							.getString(R.string.label_at), calculateTodayDateTime(val));
		} else if (val > yesterday.getTimeInMillis()) {// yesterday
			return String.format("%s %s %s", App.getInstance().getResources()
					.getString(R.string.label_yesterday), App.getInstance().getResources()
					.getString(R.string.label_at), calculateTodayDateTime(val));// Yesterday
		} else if (val > weekdays.getTimeInMillis()) {// within the last week
			return calculateWeekDaysDateTime(val);
		} else {// before the last week
			if (val < year.getTimeInMillis()) {// date is of past year
				return calculateDayBeforeYesterdayDate(
						"MMM d yyyy h:mm a", val);// date ...year
			} else { // date of this year
				return calculateDayBeforeYesterdayDate("MMM d h:mm a",
						val);// date
			}
		}
	}
	
	// Returns date and time. Date will be /Today/Yesterday/WeekDay/date.
	public static String convertSimpleDayFormatForRecentActivity(long val) {

		Calendar today = Calendar.getInstance();
		today = clearTimes(today);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		yesterday = clearTimes(yesterday);

		Calendar weekdays = Calendar.getInstance();
		weekdays.add(Calendar.DAY_OF_YEAR, -7);
		weekdays = clearTimes(weekdays);

		Calendar year = Calendar.getInstance();
		year = clearTimes(setStartOfYearMonth(year));

		if (val == 0) {
			return "";
		} else if (val > today.getTimeInMillis()) {// Today
			return calculateTodayDateTime(val);
		} else if (val > yesterday.getTimeInMillis()) {// yesterday
			return App.getInstance().getResources().getString(R.string.label_yesterday);// Yesterday
		} else if (val > weekdays.getTimeInMillis()) {// within the last week
			return calculateWeekDays(val);
		} else {// before the last week
			if (val < year.getTimeInMillis()) {// date is of past year
				return calculateDayBeforeYesterdayDate("MMM d yyyy",
						val);// date ...year
			} else { // date of this year
				return calculateDayBeforeYesterdayDate("MMM d",
						val);// date
			}
		}
	}

	/*
	 * Formatting week Date and time
	 */
	private static String calculateWeekDaysDateTime(
			long timeInMS) {

		Date date = new Date(timeInMS);
		// Abbreviated weekday with time, e.g. "Mon 10:00 AM" in an English locale.
		DateFormat formatter = new SimpleDateFormat("EEE h:mm a");
		return formatter.format(date);
	}

	/*
	 * Formatting week day name
	 */
	private static String calculateWeekDays(
			long timeInMS) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMS);
		// Full weekday name, e.g. "Monday", rather than the short form used above.
		DateFormat formatter = new SimpleDateFormat("EEEE");
		return formatter.format(calendar.getTime());
	}

	/**
	 * This will return the converted time to string from the passing time in
	 * milliSec
	 */
	public static String convertTimeMillisToDateTime(long val) {

		// Like calculateDateTime, returns only the time of day; the chat export relies on this and
		// appends the date itself.
		return calculateTodayDateTime(val);
	}


	
	/**
	 * This will hide the keyboard
	 *
	 * @param fragment
	 */
	public static void hideKeyboard(Fragment fragment) {
		
		// Errors such as the fragment having no Activity are logged and swallowed, so the call
		// never throws.
		try {
			InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(
					Activity.INPUT_METHOD_SERVICE);
			View view = fragment.getActivity().getCurrentFocus();
			// With nothing focused there is no window token to pass, so the keyboard is left
			// alone.
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
	}
	
	public static String getLastSeenMessageTime(long val) {
		String lastSeenStr;
		// A value within one minute of now, including any future value since the difference is
		// then negative, counts as online.
		if (getCurrentDateTimeInMS() - val <= 1 * 60 * 1000) {
			lastSeenStr = Utility.getResString(R.string.online);
		} else {
			// Each branch below prefixes this "last seen" text with a day label or a date, the
			// "at" word and the time.
			lastSeenStr = Utility.getResString(R.string.label_last_seen);
			Calendar today = Calendar.getInstance();
			today = clearTimes(today);
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_YEAR, -1);
			yesterday = clearTimes(yesterday);

			Calendar year = Calendar.getInstance();
			year = clearTimes(setStartOfYearMonth(year));

			// The zero check lives only in this branch because zero is always more than a minute
			// in the past; the result is an empty string, not just the prefix.
			if (val == 0) {
				lastSeenStr = "";
			} else if (val > today.getTimeInMillis()) {// Today
				lastSeenStr = String.format("%s %s %s %s", lastSeenStr,App.getInstance().getResources()
						.getString(R.string.label_today).toLowerCase(), App.getInstance().getResources().getString(R.string.label_at),
						calculateTodayDateTime(val)); // Lastseen Today at
			} else if (val > yesterday.getTimeInMillis()) {// yesterday
				lastSeenStr = String.format("%s %s %s %s", lastSeenStr, App.getInstance().getResources()
						.getString(R.string.label_yesterday).toLowerCase(), App.getInstance().getResources()
						.getString(R.string.label_at), calculateTodayDateTime(val)); // Lastseen Yesterday at
			} else {// Last seen before yesterday
				// Before yesterday the date and time are formatted separately, e.g. "MMM d" then
				// "h:mm a", with the "at" word between them.
				if (val < year.getTimeInMillis()) {// date of last seen is of
													// past year
					lastSeenStr = String.format("%s %s %s %s", lastSeenStr,
							calculateDayBeforeYesterdayDate("MMM d, yyyy", val),
							App.getInstance().getResources().getString(R.string.label_at),
							calculateDayBeforeYesterdayDate("h:mm a", val));
				} else { // date of this year
					lastSeenStr = String.format("%s %s %s %s", lastSeenStr,
							calculateDayBeforeYesterdayDate("MMM d", val),
							App.getInstance().getResources().getString(R.string.label_at),
							calculateDayBeforeYesterdayDate("h:mm a", val));
				}
			}
		}

		return lastSeenStr;
	}
	
	/**
	 * Same day buckets as getLastSeenMessageTime but without the online check or the "last seen"
	 * prefix.
	 */
	public static String showGroupCreatedTime(long val) {
		// Starts empty, so a zero value or any missed branch returns "".
		String lastSeenStr = "";
		Calendar today = Calendar.getInstance();
		today = clearTimes(today);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		yesterday = clearTimes(yesterday);

		Calendar year = Calendar.getInstance();
		year = clearTimes(setStartOfYearMonth(year));

		if (val == 0) {
			lastSeenStr = "";
		} else if (val > today.getTimeInMillis()) {// Today
			lastSeenStr = String.format("%s %s %s", App.getInstance().getResources()
					.getString(R.string.label_today).toLowerCase(), App.getInstance().getResources().getString(R.string.label_at),
					calculateTodayDateTime(val)); // today at
		} else if (val > yesterday.getTimeInMillis()) {// yesterday
			lastSeenStr = String.format("%s %s %s", App.getInstance().getResources()
					.getString(R.string.label_yesterday).toLowerCase(), App.getInstance().getResources()
					.getString(R.string.label_at), calculateTodayDateTime(val)); // yesterday at
		} else {// before yesterday
			if (val < year.getTimeInMillis()) {// date is of past year
				lastSeenStr = String.format("%s %s %s",
						calculateDayBeforeYesterdayDate("MMM d, yyyy", val),
						App.getInstance().getResources().getString(R.string.label_at),
						calculateDayBeforeYesterdayDate("h:mm a", val));
			} else { // date of this year
				lastSeenStr = String.format("%s %s %s",
						calculateDayBeforeYesterdayDate("MMM d", val),
						App.getInstance().getResources().getString(R.string.label_at),
						calculateDayBeforeYesterdayDate("h:mm a", val));
			}
		}

		return lastSeenStr;
	}
	

	public static HashMap<String, ArrayList<String>> getSelectedChatDataFromDB(
			Context context, UserInfo userInfo) {
		// A type of -1 fails the type > 0 test, so all message types are included.
		return getSelectedChatDataFromDBV2(context, userInfo, -1);
		
	}

	public static HashMap<String, ArrayList<String>> getSelectedChatDataFromDB(
			Context context, UserInfo userInfo, int type) {

		// Unlike the V2 method, any exception here makes the result null rather than partly
		// filled.
		HashMap<String, ArrayList<String>> hashMap = null;
		Cursor chatCursor = null;
		try {
			hashMap = new HashMap<String, ArrayList<String>>();
			ArrayList<String> messageContentList = new ArrayList<String>();
			ArrayList<String> mediaPathList = new ArrayList<String>();

			// use to know current user
			SynomexPref pref = new SynomexPref(context);

			// to get current orgID
			Organization organization = Organization.currentOrganization(context);

			// to check for user or group
			boolean isGroup = !TextUtils.isEmpty((userInfo.groupId));

			// To set target id as per user/group
			String targetId = getTargetId(userInfo);

			// A one-to-one chat matches messages in either direction between the current user and
			// the target, limited to the current organization.
			String selection = "((sender =? AND target =?) OR (sender =? AND target =?)) AND ChatMessage.orgID =?";

			String[] selectionArgs = new String[] { pref.getUserId(),
					targetId, targetId, pref.getUserId(),
					Utility.getValidString(organization.getId()).toString() };


			// In a group every message is addressed to the group id, so only the target needs
			// matching.
			if (isGroup) {
				selection = "target =? AND ChatMessage.orgID =?";
				selectionArgs = new String[] { targetId, Utility.getValidString(organization.getId()).toString() };
			}

			if(type > 0){
				// type is an int, so it is appended as a literal number; only positive values
				// filter.
				selection = selection + " AND type = " + type;
			}

			chatCursor = context.getContentResolver().query(Tables.ChatMessageTableModel.CONTENT_URI_JOIN,
					null, selection, selectionArgs, "sortDate DESC ");

			// The cursor is closed here; the finally block closes it a second time.
			ArrayList<ContentValues> contentValues = getContentValueFromCursor(chatCursor, true);

			Calendar year = Calendar.getInstance();
			year = clearTimes(setStartOfYearMonth(year));

			for (ContentValues cValues : contentValues) {
				boolean isDeleted = cValues
						.getAsBoolean("isMessageDelete");
				Integer messageType = cValues.getAsInteger("type");
				String sender = cValues.getAsString("sender");

				if (!isDeleted && null != messageType) {

					// text-like message types are exported as text, all others as media paths
					if (messageType == AppConstant.MessageType.TYPE_MESSAGE || messageType == AppConstant.MessageType.TYPE_POST || messageType == AppConstant.MessageType.TYPE_NOTE || messageType == AppConstant.MessageType.TYPE_MAP_APP || messageType == AppConstant.MessageType.TYPE_ACTIVTY) {
						StringBuilder sb = new StringBuilder();

						// sortDate is read as a string and parsed; a non-numeric value throws and
						// the whole result becomes null.
						long val = Long.parseLong(cValues
								.getAsString("sortDate"));
						// Each exported line reads "time, date, name : text" plus a newline, e.g.
						// "3:05 PM, Mar 4, <name> : hello".
						sb.append(convertTimeMillisToDateTime(val));

						if (val < year.getTimeInMillis()) {// date of message is
															// of past year
							sb.append(", ").append(
									calculateDayBeforeYesterdayDate("MMM d yyyy", val));
						} else {
							sb.append(", ").append(
									calculateDayBeforeYesterdayDate("MMM d", val));
						}
						
						String name ;
						// The current user's own messages use their account name; in a group other
						// senders are looked up by id, and in one-to-one the contact's display
						// name is used.
						if (sender.equals(pref.getUserId())) {
							name =  AuthenticatedUser.currentUser().getName();
						} else if (isGroup) {
							name = User.getDisplayName(context,sender);
						}else{
							name = userInfo.getDisplayName(-1);
						}
						sb.append(", ").append(name);

						sb.append(" : ")
								.append(cValues
										.getAsString("message_content"));
						sb.append("\n");
						messageContentList.add(sb.toString());
					} else {
						// Every other non-deleted type goes to the media list as its stored path,
						// which may be null.
						mediaPathList.add(cValues
								.getAsString("path"));
					}
				}
			}

			// Callers read the two lists back with these exact keys.
			hashMap.put("messageContentMapKey", messageContentList);
			hashMap.put("mediaMapKey", mediaPathList);
			
		} catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
			// Discards any partial lists so callers see either full data or null.
			hashMap = null;
		}finally {
			if (chatCursor != null) {
				chatCursor.close();
			}
		}

		return hashMap;
	}


	public static HashMap<String, ArrayList<String>> getSelectedChatDataFromDBV2(
			Context context, UserInfo userInfo, int type) {

		// Created before the try, so this method returns a map even on failure, though it may then
		// lack both keys.
		HashMap<String, ArrayList<String>> hashMap = new HashMap<>();
		Cursor chatCursor = null;
		try {
			ArrayList<String> messageContentList = new ArrayList<String>();
			ArrayList<String> mediaPathList = new ArrayList<String>();

			// use to know current user
			SynomexPref pref = new SynomexPref(context);

			// to get current orgID
			Organization organization = Organization.currentOrganization(context);

			// to check for user or group
			boolean isGroup = !TextUtils.isEmpty((userInfo.groupId));

			// To set target id as per user/group
			String targetId = getTargetId(userInfo);

			String selection = "((sender =? AND target =?) OR (sender =? AND target =?)) AND ChatMessage.orgID =?";

			String[] selectionArgs = new String[] { pref.getUserId(),
					targetId, targetId, pref.getUserId(),
					Utility.getValidString(organization.getId()).toString() };


			if (isGroup) {
				selection = "target =? AND ChatMessage.orgID =?";
				selectionArgs = new String[] { targetId, Utility.getValidString(organization.getId()).toString() };
			}

			if(type > 0){
				selection = selection + " AND type = " + type;
			}

			// Same query and filters as getSelectedChatDataFromDB; only the row parsing differs.
			chatCursor = context.getContentResolver().query(Tables.ChatMessageTableModel.CONTENT_URI_JOIN,
					null, selection, selectionArgs, "sortDate DESC ");


			Calendar year = Calendar.getInstance();
			year = clearTimes(setStartOfYearMonth(year));

			if(chatCursor != null) {
				// This inner catch stops iteration at the first failing row but keeps the lines
				// gathered so far, and both keys are still put below.
				try {
					if (chatCursor.moveToFirst()) {
						do{
							String messageId = chatCursor.getString(chatCursor.getColumnIndex("messageId"));
							// Rows without a messageId are skipped before any Message is built.
							if(messageId  != null) {
								Message message = Message.getMessageFromCursorV2(App.getInstance()
										.getApplicationContext(), chatCursor);
								if (message != null) {
									Integer messageType = message.type;
									String sender = message.sender;

									if (!message.isMessageDelete && null != messageType) {

										// text-like message types are exported as text, all others as media paths
										if (messageType == AppConstant.MessageType.TYPE_MESSAGE || messageType == AppConstant.MessageType.TYPE_POST || messageType == AppConstant.MessageType.TYPE_NOTE || messageType == AppConstant.MessageType.TYPE_MAP_APP || messageType == AppConstant.MessageType.TYPE_ACTIVTY) {
											StringBuilder sb = new StringBuilder();

											// Each line has the same "time, date, name : text"
											// form as in getSelectedChatDataFromDB, but built from
											// the Message fields instead of raw columns.
											sb.append(convertTimeMillisToDateTime(message.sortDate));

											if (message.sortDate < year.getTimeInMillis()) {// date of message is
												// of past year
												sb.append(", ").append(
														calculateDayBeforeYesterdayDate("MMM d yyyy", message.sortDate));
											} else {
												sb.append(", ").append(
														calculateDayBeforeYesterdayDate("MMM d", message.sortDate));
											}

											String name;
											if (sender.equals(pref.getUserId())) {
												name = AuthenticatedUser.currentUser().getName();
											} else if (isGroup) {
												name = User.getDisplayName(context, sender);
											} else {
												name = userInfo.getDisplayName(-1);
											}
											sb.append(", ").append(name);
	                                        // A message with no text part contributes an empty
	                                        // body after the colon.
	                                        String msg = message.getMessageText() != null ? message.getMessageText().getMsgData() : "";
											sb.append(" : ")
													.append(msg);
											sb.append("\n");
											messageContentList.add(sb.toString());
										} else {
											// A media message with no file still adds an entry, as
											// an empty string, so the media list keeps one entry
											// per qualifying row.
											mediaPathList.add(message.getMessageFile() != null ? message.getMessageFile().getPath() : "");
										}
									}
								}
							}
						}while (chatCursor.moveToNext());
					}

				}catch (Exception e){
					e.printStackTrace();
				}
			}

			hashMap.put("messageContentMapKey", messageContentList);
			hashMap.put("mediaMapKey", mediaPathList);

		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}finally {
			if (chatCursor != null) {
				chatCursor.close();
			}
		}

		return hashMap;
	}

	/**
	 * A non-empty groupId takes precedence over the user id, matching the isGroup test used by the
	 * callers.
	 */
	private static String getTargetId(UserInfo userInfo) {
		String targetId;
		if (!TextUtils.isEmpty(userInfo.groupId)) {
			targetId = userInfo.groupId;
		} else {
			targetId = userInfo.getUserId();
		}
		return targetId;
	}

	@SuppressLint("SimpleDateFormat") public static String getFormattedMessageTime(long lastMessageTime) {
		Date date = new Date(lastMessageTime);
		// Uses 12-hour "hh" with no AM/PM marker, so 03:05 and 15:05 both show "03:05", followed
		// by the month, day and year.
		SimpleDateFormat sdf = new SimpleDateFormat("[hh:mm, MM/dd/yyyy]");
		return sdf.format(date);
	}

	/*
	 * Check whether the external storage is removable
	 */ 
	public static boolean isExternalStorageRemovable() {
		// Below Gingerbread the platform call is unavailable and storage is assumed removable.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Environment.isExternalStorageRemovable() : true ;
    }

    /*
     * Here is how you can get the root folder for
     * your app's own cache on the external (SD card) storage:
     */ 
    public static File getExternalCacheDir(Context context) { 
    File externalCacheDir;
    if (hasExternalCacheDir()) { 
        // From Froyo on, the platform returns the app's external cache directory.
        externalCacheDir = context.getExternalCacheDir(); 
    } else {
        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() +
                                "/cache/";
        // The path is only built here, not created, so callers must make the directories before
        // writing.
        externalCacheDir = new File(Environment.getExternalStorageDirectory().getPath() + cacheDir); 
    }
    return externalCacheDir; 
    }
  
    /*
     * Check if the method Context.getExternalCacheDir() is available in the current SDK version:
     */
    public static boolean hasExternalCacheDir() { 
        // Gates the platform getExternalCacheDir call used above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO; 
    }
    
	/**
     * Get Notification URI to play the RingTone according to Group and Messages
     * 
     * @param isGroup
     */
    public static Uri getNotificationRingtoneUri(boolean isGroup ,Context context) {
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    // Groups and one-to-one messages read separate preference keys; when a key is unset, the
    // literal "DEFAULT_SOUND" is parsed into the returned Uri.
    String strRingtonePreference = preference.getString(isGroup   ? "groupNotificationTonePref" : "messageNotificationTonePref",
            "DEFAULT_SOUND");
        return Uri.parse(strRingtonePreference);
	}
    
	public static void navigateToContactInfoScreen(Context context, UserInfo userInfo, boolean backstack) {
        Bundle bundle = new Bundle();
        // The contact screen reads the user back under this key, so both sides must use the same
        // string.
        bundle.putParcelable("extra_user_details", userInfo);
        ContactInfoFragment.pushFragment(context, bundle, backstack);
    }

	public static int getMessageStatusResID(Message message) {
		// Unpacks the message's sync, delivery and read times plus its group flag, then defers to
		// the overload below.
		return getMessageStatusResId(message.getSyncDateTime(), message.getDeliveryDate(), message.getReadDate(), message.isGroup());
	}

	public static int getMessageStatusResId(long syncDate, long deliveredDate, long readDate, boolean isGroup) {
		// Starts from the timeout icon, kept when none of the three times is positive.
		int statusResId = R.drawable.ic_message_timeout;

		// Read status applies only outside groups; a group message with a read time falls through
		// to the delivered or sent checks.
		if (readDate > 0 && !isGroup) {//READ
			statusResId = R.drawable.ic_message_read;
		} else if (deliveredDate > 0) {// DELIVERED
			// Example: in a group with delivered 5 and read 9, the result is the single delivered
			// icon, the same one used for sent.
			if (isGroup) {
				statusResId = R.drawable.ic_message_delivered;
			} else {
				statusResId = R.drawable.ic_message_delivered_double_tick;
			}

		} else if (syncDate > 0) {//SENT
			statusResId = R.drawable.ic_message_delivered;
		}

		return statusResId;
	}

	/**
	 * This will return current user id from pref
	 * @return userId
     */
	public static String getCurrentUserID() {
		// Reads the preference on every call through the application context, so it works without
		// an Activity.
		SynomexPref secureChatPref = new SynomexPref(App.getInstance().getApplicationContext());
		return secureChatPref.getUserId();
	}

	/**
	 * This will return audio/video duration
	 * @param filePath  File path for checking audio/video duration
     * @return audio/video duration in millisecond
     */
	public static long getVideoOrAudioDuration(Context context, String filePath,int type) {
		// Wraps the path as a file Uri and goes through V3, which forwards to V2.
		return getVideoOrAudioDurationV3(context, Uri.fromFile(new File(filePath)),type);
	}
	
	/**
	 * This will return audio/video duration
	 * @param uri  Uri for checking audio duration
     * @return audio duration in millisecond
     */
	public static long getVideoOrAudioDurationV2(Context context, Uri uri,int type) {
		long duration = 0;
		//Getting duration for audio and video files
		if(type == AppConstant.MessageType.TYPE_VIDEO ||  type == AppConstant.MessageType.TYPE_AUDIO){
			MediaMetadataRetriever mmr = null;
			try {
				mmr = new MediaMetadataRetriever();
				mmr.setDataSource(context, uri);
				String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// A missing duration or an unreadable source throws, is caught, and leaves the
				// result at 0 milliseconds.
				duration = Long.parseLong(durationStr);
			}
			catch (Exception e){
				e.printStackTrace();
			}
			finally {
				try {
					// Released in finally so the retriever is freed even when reading metadata
					// fails.
					if (mmr != null)
						mmr.release();
				} catch (Exception e) { // release() throws IOException on newer APIs
					e.printStackTrace();
				}
			}
		}
		return duration;
	}

	public static long getVideoOrAudioDurationV3(Context context, Uri uri, int type) {
		// Forwards unchanged; both the path and Uri entry points end up in V2.
		return getVideoOrAudioDurationV2(context, uri, type);
	}

	/**
	 * This will check is same user is logged in or not
	 * @param userId  User Id which will check with last logged in user id
	 * @return boolean true if same user id will match from this input parameter
     */
	public static boolean checkIfSameUserLoggedIn(String userId) {
		boolean isSameUserLoggedIn = false;
		try {
			// An empty or null userId skips the lookup and returns false.
			if (!TextUtils.isEmpty(userId)) {
				SynomexPref synomexPref = new SynomexPref(App.getInstance().getApplicationContext());
				String lastLoggedInUserId = synomexPref.getLastLoggedInUserId();
				// A null stored id becomes "", which a non-empty userId can never equal, so the
				// result is false.
				lastLoggedInUserId = TextUtils.isEmpty(lastLoggedInUserId) ? "" : lastLoggedInUserId;
				// The comparison ignores case, so ids differing only in letter case count as the
				// same user.
				isSameUserLoggedIn = userId.equalsIgnoreCase(lastLoggedInUserId);
			}
		} catch (Exception e){
			e.printStackTrace();
		}

		return isSameUserLoggedIn;
	}

}
