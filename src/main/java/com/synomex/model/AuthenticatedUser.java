/*
 * Holds the signed-in user's profile and settings, backed by an Android content-provider table in
 * which the active row is marked by isActive stored as the text "true". A static cached instance
 * is returned by currentUser(), which loads it lazily from the active row through assignValue;
 * deactivateAll and resetAuthData clear that cache so the next call reloads it. The parse methods
 * fill fields from server JSON in either a long-key or a single-letter-key form, and update()
 * writes most fields back to the row by _id. Each save method writes one column and then mirrors
 * the value into the field. The designation and the auth token live in shared preferences rather
 * than in the row.
 */
package com.synomex.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.dao.IntegrationCommandDAO;
import com.synomex.dao.IntegrationDAO;
import com.synomex.dao.OrganizationDAO;
import com.synomex.database.Tables;
import com.synomex.delegate.IAuthenticationProcess;
import com.synomex.model.dto.Integration;
import com.synomex.model.dto.Organization;
import com.synomex.model.dto.RolePermissions;
import com.synomex.pref.SynomexPref;
import com.synomex.service.IntegrationManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatedUser implements IAuthenticationProcess {
	
	
	/**
	 * Theme ids stored in the themeId column through setThemeId and update(); nothing in this
	 * class checks that a stored value is one of these.
	 */
	public static final int THEME_DEFAULT = 1;
	public static final int THEME_GRAY = 2;
	public static final int THEME_DARK_BLUE = 3;
	public static final int THEME_RED = 4;
	public static final int THEME_PURPLE = 5;
	public static final int THEME_CYNA = 6;
	public static final int THEME_GREEN = 7;
	public static final int THEME_BLUE = 8;
	public static final int THEME_PINK = 9;
	public static final int THEME_YELLOW = 10;
	public static final int THEME_DARK = 11;
	
	/**
	 * Values for the chatLayoutId column, held in chatLayoutDirection.
	 */
	public static final int CHAT_LAYOUT_DEFAULT = 1;
	public static final int CHAT_LAYOUT_LEFT = 2;
	/**
	 * setLastSeenPrivacy(boolean) maps true to ACTIVE and false to AWAY, and the long-key JSON
	 * parse uses ACTIVE when lastSeenPrivacy is absent.
	 */
	public static final int LAST_SEEN_PRIVACY_ACTIVE = 1;
	public static final int LAST_SEEN_PRIVACY_AWAY = 2;
	
	/**
	 * Process-wide cache shared by the static and instance methods; null means nothing is loaded
	 * yet, or deactivateAll has run since the last load.
	 */
	private static AuthenticatedUser currentUser;
	private static final String TAG = AuthenticatedUser.class.getSimpleName();

	/**
	 * Provider _id of this user's row, set only by createNewAndDeactivateAll or assignValue;
	 * update() matches on it, and the save methods fall back to it while userId is empty.
	 */
	private long rowId;
	private String userId;
	private String orgID;
	private String phone;
	private String name;
	private String photoPath;
	private String email;
	private String status;
	private String lastSeen;
	private String profilePhotoDownloadDate;
	private String profilePhotoUpdateDate;
	/**
	 * Cleared by removeOTPFromDB, which saves an empty string rather than null.
	 */
	private String otp;
	private boolean isActive;
	private String countryCode;
	private String otpMethod;
	private long profileVarificationDate;
	private long otpRequestDate;
	private long otpValidationDate;
	private long loadContactsDate;
	private long syncContactsDate;
	private long authenticationDate;
	private boolean isTermsAndConditionAccepted;
	private String webURL;
	private long syncDate;
	private String diactivationDate;
	private long lastSyncMessageDate;
	private String addressBookID;
	private String designation;
	/**
	 * Comma-and-space list of permission ints, for example "1, 2", built by getPermissionsFromJSON
	 * and searched as text by checkPermission.
	 */
	private String permission;
	private int roleId;
	private String personID;
	private String updateProfileKey;
	private String updateProfileThumb;
	private String profileKey;
	private long lastUpdateProfileDate;
	private String profileThumbURL;
	private int themeId;
	private int userType;
	/**
	 * Stored as 1 or 0; isFirstLogin() is true only for exactly 1.
	 */
	private int isFirstLogin;
	/**
	 * Any nonzero value counts as on in isNotificationSoundOn().
	 */
	private int isNotificationSoundOn;
	private int chatLayoutDirection;
	private boolean isEnabledLog;
	private boolean canSendLog;
	private int lastSeenPrivacy;
	private String chatBgFilePath;
	/**
	 * Rebuilt from integrationList on every getIntegrationsIds call, so the stored list never
	 * outlives one call.
	 */
	private List<String> integrationsIds;

	/**
	 * Filled by assignValue when the row is loaded, or again by loadIntegrationList.
	 */
	private List<Integration> integrationList;
	
	/**
	 * Returns null when no row is active or the load fails. A cached user is returned without
	 * reading the row again, but getRolePermissions is run with its roleId on every such call.
	 */
	public static AuthenticatedUser currentUser() {
		
		if (currentUser == null ) {
			currentUser = getActiveUserFromDB();
		}else {
			getRolePermissions(currentUser.getRoleId());
		}

		return currentUser;
	}
	
	/**
	 * Replaces the shared cache whatever instance it is called on, and leaves it null if no row is
	 * active.
	 */
	public void updateAuthenticatedUser() {
		currentUser = getActiveUserFromDB();

	}
	
	/**
	 * In SQLite, INSERT OR REPLACE deletes the matching row and inserts a new one, so columns
	 * missing from that statement lose their values. When the query is such a statement for
	 * AuthenticateUser, this writes the cached user's local settings back onto the row matched by
	 * userID and orgID. The caller therefore runs it after the replace. It needs a cached
	 * currentUser; any exception is printed and swallowed.
	 */
	public void updateAuthenticatedUser(String query, SQLiteDatabase mdb) {
		
		try {
			
			if( query != null && query.startsWith("INSERT OR REPLACE INTO AuthenticateUser") ) {
				// The numeric and boolean settings are joined into the SQL text itself, while the
				// background file name, userId and orgID are bound to the three ? placeholders in
				// that order.
				String restoreSettingsSql = "UPDATE AuthenticateUser SET  themeId = " +  currentUser.themeId + ", " +
												"chatLayoutId = " + currentUser.chatLayoutDirection + ", " +
												"isNotificationSoundOn = "  +  this.currentUser.isNotificationSoundOn + ", " +
												"isFirstLogin = "  +  String.valueOf(this.currentUser.isFirstLogin) + ", " +
												"isEnabledLogs = \""  +  String.valueOf(this.currentUser.isEnabledLog) + "\", " +
												"canSendLog = \""  + String.valueOf(this.currentUser.canSendLog) + "\", " +
												"syncContactsDate = \""  + String.valueOf(this.currentUser.getContactSyncTime()) + "\", " +
												"lastSyncMessageDate = \""  + String.valueOf(this.currentUser.lastSyncMessageDate) + "\", " +
												"chatBgFilename = ? " +
												"WHERE userID = ? AND orgID = ?"
												;
				mdb.execSQL(restoreSettingsSql, new Object[] {
						String.valueOf(this.currentUser.chatBgFilePath),
						String.valueOf(currentUser.userId),
						String.valueOf(currentUser.orgID) });
			}
			
			
		} catch(Exception ex) {
			
			ex.printStackTrace();
		}
	    
	}
	
	public static List<AuthenticatedUser> allAuthenticatedUsers() {
		
		List<AuthenticatedUser> allAuthenticatedUsers = null;
		
		return allAuthenticatedUsers;
	}

	// create new authenticated user and save it in DB 
	public static void createNewAndDeactivateAll() {
		
		try {
			Context context = App.getInstance().getApplicationContext();
			deactivateAll(context);
			
			ContentValues contentValues = new ContentValues();

			contentValues.put("isActive",
					Boolean.toString(true));
			AuthenticatedUser authenticatedUser = new AuthenticatedUser();

			Uri uri = context.getContentResolver().insert(
					Tables.AuthenticatedUserTableModel.CONTENT_URI,
					contentValues);

			// The provider returns the new row's URI; parseId reads the trailing numeric id, which
			// becomes the _id used by update().
			authenticatedUser.rowId = ContentUris.parseId(uri);
			
			currentUser = authenticatedUser;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a null selection the update marks every row inactive. The rows themselves are kept,
	 * which isFirstTimeLogin and getUserLoggedPrevious rely on.
	 */
	public static void deactivateAll(Context context) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("isActive",
				Boolean.toString(false));

		context.getContentResolver().update(
				Tables.AuthenticatedUserTableModel.CONTENT_URI, contentValues,
				null, null);
		// Forces the next currentUser() call to query again, and that call returns null until some
		// row is active.
		currentUser = null;
	}
	
	
	/**
	 * Short-key form: a field changes only when its key is present, so {"c":"u1","e":3} changes
	 * userId and roleId and keeps the rest. isActive is always set true, and nothing is written to
	 * the database until update() runs.
	 */
	public void parseAuthenticateUserDataFromJsonObjectSN(JSONObject json) throws JSONException{
		
		this.userId = (json.has("c")) ? (String) Utility.getJsonObjectValue(json, "c") : this.userId;
		this.name = (json.has("a")) ? (String) Utility.getJsonObjectValue(json, "a") : this.name;
		this.status = (json.has("d")) ? (String) Utility.getJsonObjectValue(json, "d") : this.status;
		this.email = (json.has("b")) ? (String) Utility.getJsonObjectValue(json, "b") : this.email;
		this.lastSeen =  (json.has("l")) ? (String) Utility.getJsonObjectValue(json, "l") : this.lastSeen;
		this.isActive = true;
		this.roleId = (json.has("e")) ? json.getInt("e") : this.roleId;
		this.userType = (json.has("q")) ? json.getInt("q") : this.userType;
		this.lastSeenPrivacy = 	(json.has("s")) ? Utility.getJsonObjectIntValue(json, "s") : this.lastSeenPrivacy;
		// Runs with the roleId just parsed, or the old one when "e" was absent.
		getRolePermissions(roleId);
		if( json.has("f") ) {
			this.profileThumbURL = (String) Utility.getJsonObjectValue(json, "f");
		}
	}

	/**
	 * Long-key form. Unlike the short form, most string fields are assigned straight from
	 * Utility.getJsonObjectValue, so whatever it returns for a missing key replaces the old value.
	 * roleId and profileThumbURL are kept when their keys are absent.
	 */
	public void parseAuthenticateUserDataFromJsonObject(JSONObject json) throws JSONException {
		
		String tempDate = this.profilePhotoUpdateDate;
		
		this.userId = (String) Utility.getJsonObjectValue(json, "userID");
		// The id may arrive as userID or userId; the second key is read only when the first gives
		// null.
		if(this.userId == null) {
			this.userId = (String) Utility.getJsonObjectValue(json, "userId");
		}
		this.phone = (String) Utility.getJsonObjectValue(json, "mNumber");
		this.name = (String) Utility.getJsonObjectValue(json, "name");
		this.status = (String) Utility.getJsonObjectValue(json, "status");
		this.webURL = (String) Utility.getJsonObjectValue(json, "userURL");
		this.email = (String) Utility.getJsonObjectValue(json, "email");
		this.lastSeen =  (String) Utility.getJsonObjectValue(json, "lastSeen");
		this.profilePhotoUpdateDate =  (String) Utility.getJsonObjectValue(json, "profilePhotoUpdateDate");
		this.isActive = true;
		this.personID = (String) Utility.getJsonObjectValue(json, "personID");
		this.roleId =  (json.has("roleType")) ? json.getInt("roleType") : this.roleId;
		// A missing userType becomes 1 instead of keeping the previous value.
		this.userType = (json.has("userType")) ? json.getInt("userType") : 1;
		// The boolean is turned into the 1/0 form that isFirstLogin() and the database column use.
		this.isFirstLogin = (Utility.getJsonObjectBooleanValue(json, "isFirstLogin")) ? 1 : 0;
		this.permission = getPermissionsFromJSON(json);
		this.profileKey = (String) Utility.getJsonObjectValue(json, "photoID");
		this.designation = (String) Utility.getJsonObjectValue(json, "designation");
		this.lastSeenPrivacy = 	(json.has("lastSeenPrivacy")) ? Utility.getJsonObjectIntValue(json, "lastSeenPrivacy") : LAST_SEEN_PRIVACY_ACTIVE;
		// Also copies the designation into shared preferences, where getDesignation reads it back.
		setDesignation(this.designation);
		getRolePermissions(roleId);		
		if( json.has("profileThumb") ) {
			this.profileThumbURL = (String) Utility.getJsonObjectValue(json, "profileThumb");
		}
	}
	
	
	/**
	 * Joins the JSON "permission" array into text: [3, 7, 12] becomes "3, 7, 12". A missing or
	 * empty array gives null, and a non-integer element makes getInt throw JSONException to the
	 * caller.
	 */
	private String getPermissionsFromJSON(JSONObject json) throws JSONException{
	
		String permission = null;
		JSONArray array = (JSONArray) Utility.getJsonObjectValue(json, "permission");
		if(array != null) {
			for( int i = 0; i < array.length(); i++) {
				// The string is empty only before the first element, so no separator is put in
				// front of the first value.
				if( TextUtils.isEmpty(permission) ) {
					permission = "" + array.getInt(i);
				}else  {
					permission = permission + ", " + array.getInt(i);
				}
			}
		}
		
		
		return permission;
	}
	
	
	
	/**
	 * Reads profilePhotoUpdateDate from the first row whose userID matches this user. Returns null
	 * when there is no such row or the query throws, and the cursor is closed in every case.
	 */
	public String getUserPhotoUpdateDateFromLocalDB() {
		
		String photoUpdatedDate = null;
		String query = "userID =?";
		String[] selectionArgs = { userId };
		Cursor cursor = null;
		
		
		try {
			cursor = App.getInstance().getApplicationContext()
					.getContentResolver()
					.query(Tables.AuthenticatedUserTableModel.CONTENT_URI,
							null, query, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				
				photoUpdatedDate = cursor.getString(cursor.getColumnIndex("profilePhotoUpdateDate"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return photoUpdatedDate;
	}
	

	/**
	 * Writes the listed fields over the row whose _id equals rowId, so the instance must come from
	 * assignValue or createNewAndDeactivateAll. Columns not listed here keep their stored values,
	 * for example otp, countryCode, isActive and the dates written only by the save methods.
	 * Failures are logged and swallowed.
	 */
	public void update(Context context) {
		try {
			
			ContentValues values = new ContentValues();
			values.put("orgID", orgID);
			values.put("addressBookID",addressBookID);
			values.put("phone", phone);
			values.put("userID", userId);
			values.put("personID", personID);
			values.put("name", name);
			values.put("status", status);
			values.put("email_Id", email);
			values.put("webURL", webURL);
			values.put("lastSeen", lastSeen);
			values.put("profilePhotoPath",
					photoPath);
			values.put("profilePhotoUpdateDate",
					profilePhotoUpdateDate);
			values.put("permission",permission);
			values.put("roleId",roleId);
			values.put("profileThumbURL", profileThumbURL);
			values.put("profileKey", profileKey);
			values.put("updateProfileKey", updateProfileKey);
			values.put("updateProfileThumb", updateProfileThumb);
			values.put("lastUpdateProfileDate", lastUpdateProfileDate);
			values.put("lastSyncMessageDate", lastSyncMessageDate);
			
			values.put("syncContactsDate", syncContactsDate);
			values.put("themeId", themeId);
			values.put("chatLayoutId", chatLayoutDirection);
			values.put("isNotificationSoundOn", isNotificationSoundOn);
			values.put("userType", userType);
			values.put("isFirstLogin", isFirstLogin);
			// Booleans go in as 1 or 0, which matches assignValue reading these columns with
			// getInt(...) == 1.
			values.put("isEnabledLogs", this.isEnabledLog ? 1 : 0 );
			values.put("canSendLog", this.canSendLog ? 1 : 0 );
			values.put("lSPrivacy", this.lastSeenPrivacy);
			values.put("chatBgFilename", chatBgFilePath);
			
			String selectionClause = "_id=?";
			String[] selectionArgs = new String[] { Long.toString(rowId) };
			
			context.getContentResolver().update(
					Tables.AuthenticatedUserTableModel.CONTENT_URI, values, selectionClause, selectionArgs);
			
		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
		
	}
	
	public String getWebURL() {
		return webURL;
	}

	public long getProfileVarificationDate() {
		return profileVarificationDate;
	}

	public String getOTP() {
		return otp;
	}

	public String getPhone() {
		return phone;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getOTPMethod() {
		return otpMethod;
	}

	public String getStatus() {
		return status;
	}

	public long getOtpValidationDate() {
		return otpValidationDate;
	}

	public long getAuthenticationDate() {
		return authenticationDate;
	}

	public long getOTPRequestDate() {
		return otpRequestDate;
	}
	
	public long getContactSyncTime() {
		return syncContactsDate;
	}
	
	public long getLoadContactTime() {
		return loadContactsDate;
	}
	
	public long getSyncDate() {
		return syncDate;
	}

	public boolean isTermsAndConditionAccepted() {
		return isTermsAndConditionAccepted;
	}

	public String getProfilePhotoUpdateDate() {
		return profilePhotoUpdateDate;
	}
	
	public void setProfilePhotoUpdateDate(String profilePhotoUpdateDate) {
		this.profilePhotoUpdateDate = profilePhotoUpdateDate;
	}
	
	
	public String getName() {
		return name;
	}
	public String getPhotoPath() {
		return photoPath;
	}

	public String getEmail() {
		return email;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	
	
	public String getProfilePhotoDownloadDate() {
		return profilePhotoDownloadDate;
	}

	public void setProfilePhotoDownloadDate(String profilePhotoDownloadDate) {
		this.profilePhotoDownloadDate = profilePhotoDownloadDate;
	}
	
	
	public String getOrgID() {
		return orgID;
	}
	public void setOrgID(String orgID) {
		this.orgID = orgID;
	}


	public String getUpdateProfileKey() {
		return updateProfileKey;
	}
	
	public List<Integration> getIntegrationList() {
		return this.integrationList;
	}
	public void setUpdateProfileKey(String updateProfileKey) {
		this.updateProfileKey = updateProfileKey;
	}

	public String getProfileKey() {
		return profileKey;
	}

	public void setProfileKey(String profileKey) {
		this.profileKey = profileKey;
	}

	public String getUpdateProfileThumb() {
		return updateProfileThumb;
	}


	public void setUpdateProfileThumb(String updateProfileThumb) {
		this.updateProfileThumb = updateProfileThumb;
	}


	public long getLastUpdateProfileDate() {
		return lastUpdateProfileDate;
	}


	public void setLastUpdateProfileDate(long lastUpdateProfileDate) {
		this.lastUpdateProfileDate = lastUpdateProfileDate;
	}


	public String getProfileThumbURL() {
		return profileThumbURL;
	}


	public void setProfileThumbURL(String profileThumbURL) {
		this.profileThumbURL = profileThumbURL;
	}


	public static String getTag() {
		return TAG;
	}


	public boolean isNotificationSoundOn() {
		// A stored 0 means off; 1 or any other value means on.
		return this.isNotificationSoundOn != 0;
	}


	public void setNotificationSoundOn(int isNotificationSoundOn) {
		this.isNotificationSoundOn = isNotificationSoundOn;
	}


	public int getChatLayoutDirection() {
		return chatLayoutDirection;
	}

	public void setChatLayoutDirection(int chatLayoutDirection) {
		this.chatLayoutDirection = chatLayoutDirection;
	}


	public int getThemeId() {
		return themeId;
	}


	public void setThemeId(int themeId) {
		this.themeId = themeId;
	}


	public int getUserType() {
		return userType;
	}


	public void setUserType(int userType) {
		this.userType = userType;
	}


	public boolean isFirstLogin() {
		return isFirstLogin == 1;
	}
	public void setFirstLogin(int isFirstLogin) {
		this.isFirstLogin = isFirstLogin;
	}
	public boolean isEnabledLog() {
		return isEnabledLog;
	}
	public void setEnabledLog(boolean isEnabledLog) {
		this.isEnabledLog = isEnabledLog;
	}
	public boolean canSendLog() {
		return canSendLog;
	}
	public void setCanSendLog(boolean canSendLog) {
		this.canSendLog = canSendLog;
	}
	
	public int getLastSeenPrivacy() {
		return lastSeenPrivacy;
	}
	
	/**
	 * True only for LAST_SEEN_PRIVACY_ACTIVE; AWAY and any other stored value give false.
	 */
	public boolean isLastSeenPrivacyActive() {
		return lastSeenPrivacy == LAST_SEEN_PRIVACY_ACTIVE;
	}

	public String getChatBgFilePath() {
		return chatBgFilePath;
	}

	public void setChatBgFilePath(String chatBgFilePath) {
		this.chatBgFilePath = chatBgFilePath;
	}

	public void setLastSeenPrivacy(int lastSeenPrivacy) {
		this.lastSeenPrivacy = lastSeenPrivacy;
	}

	public void setLastSeenPrivacy(boolean isActive) {
		this.lastSeenPrivacy = isActive ? LAST_SEEN_PRIVACY_ACTIVE : LAST_SEEN_PRIVACY_AWAY;
	}

	/**
	 * Shared preferences are the source here: each call reads the value from them and overwrites
	 * the field, so the value set through setDesignation on any instance is seen by all of them.
	 */
	public String getDesignation() {

		SynomexPref pref = new SynomexPref(App.getInstance().getApplicationContext());
		
		this.designation = pref.getAuthUserDesignation();
		
		return this.designation;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
		SynomexPref pref = new SynomexPref(App.getInstance().getApplicationContext());
		pref.setAuthUserDesignation(designation);
	}

	/**
	 * True when contacts have never synced (syncContactsDate below 1, such as the 0 that
	 * assignValue uses for an empty column), or when the group-updates date in preferences is
	 * "-1", the value resetAuthData writes.
	 */
	public boolean shouldShowSplashScreen() {

		SynomexPref pref = new SynomexPref(App.getInstance().getApplicationContext());

		return ( getContactSyncTime() < 1 || pref.getGroupUpdatesSinceDate().equalsIgnoreCase("-1") );
	}
	
	/**
	 * Matches the text "true", because isActive is written with Boolean.toString.
	 */
	private static AuthenticatedUser getActiveUserFromDB() {
		String query = "isActive =?";
		String[] selectionArgs = { Boolean.toString(true) };
		Cursor cursor = App.getInstance().getApplicationContext()
				.getContentResolver()
				.query(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						null, query, selectionArgs, null);
		return assignValue(cursor);
	}
	
	// Builds a user from the last row of the cursor and closes the cursor
	private static AuthenticatedUser assignValue(Cursor cursor) {
		// A new instance is created for each row, so only the last row survives. A null or empty
		// cursor gives null, and an exception part way through returns the instance filled up to
		// that point.
		AuthenticatedUser authenticatedUser = null;

		try {
			while (cursor != null && cursor.moveToNext()) {
				authenticatedUser = new AuthenticatedUser();
				authenticatedUser.rowId = cursor.getInt(cursor
						.getColumnIndex("_id"));
				authenticatedUser.userId = cursor.getString(cursor
						.getColumnIndex("userID"));
				authenticatedUser.personID = cursor.getString(cursor
						.getColumnIndex("personID"));
				authenticatedUser.orgID = cursor.getString(cursor
						.getColumnIndex("orgID"));
				authenticatedUser.phone = cursor
						.getString(cursor.getColumnIndex("phone"));
				authenticatedUser.name = cursor.getString(cursor
						.getColumnIndex("name"));
				authenticatedUser.countryCode = cursor
						.getString(cursor.getColumnIndex(("countryCode")));
				authenticatedUser.status = cursor
						.getString(cursor.getColumnIndex(("status")));
				authenticatedUser.email = cursor
						.getString(cursor.getColumnIndex(("email_Id")));
				authenticatedUser.photoPath = cursor.getString(cursor
						.getColumnIndex("profilePhotoPath"));
				authenticatedUser.lastSeen = cursor
						.getString(cursor.getColumnIndex(("lastSeen")));
				authenticatedUser.profilePhotoUpdateDate = cursor.getString(cursor
						.getColumnIndex("profilePhotoDownloadDate"));
				authenticatedUser.profilePhotoDownloadDate = cursor.getString(cursor
						.getColumnIndex("profilePhotoUpdateDate"));
				// isActive and isTermsAndConditionAccepted are stored as text, and parseBoolean
				// treats anything except "true" (in any case) as false.
				authenticatedUser.isActive = Boolean
						.parseBoolean(cursor.getString(cursor
								.getColumnIndex(("isActive"))));
				authenticatedUser.otp = cursor.getString(cursor
						.getColumnIndex("otp"));
				authenticatedUser.otpMethod = cursor.getString(cursor
						.getColumnIndex("otpMethod"));
				// Unlike the date columns below, this one has no empty check, so a null or empty
				// value throws here; the exception is caught below, and the fields after this line
				// stay at their defaults.
				authenticatedUser.profileVarificationDate = Long.parseLong(cursor
						.getString(cursor
								.getColumnIndex("profileVarificationDate")));
				authenticatedUser.isTermsAndConditionAccepted = Boolean
						.parseBoolean(cursor
								.getString(cursor
										.getColumnIndex("isTermsAndConditionAccepted")));
				authenticatedUser.webURL = cursor.getString(cursor
						.getColumnIndex("webURL"));
				String lastSyncDateVal = cursor.getString(cursor
						.getColumnIndex("lastSyncMessageDate"));

				// An empty or null column becomes "0", so a row that never synced messages yields
				// lastSyncMessageDate 0 instead of a parse error; the next three dates follow the
				// same rule.
				lastSyncDateVal = TextUtils.isEmpty(lastSyncDateVal) ? "0" : lastSyncDateVal;
				authenticatedUser.lastSyncMessageDate = Long.parseLong(lastSyncDateVal);
	
				String loadContactDate = cursor.getString(cursor
						.getColumnIndex("loadContactsDate"));
				loadContactDate = TextUtils.isEmpty(loadContactDate) ? "0" : loadContactDate;
				authenticatedUser.loadContactsDate = Long.parseLong(loadContactDate);
	
				String syncContactDate = cursor.getString(cursor
						.getColumnIndex("syncContactsDate"));
				syncContactDate = TextUtils.isEmpty(syncContactDate) ? "0" : syncContactDate;
				authenticatedUser.syncContactsDate = Long.parseLong(syncContactDate);
				
	
				String authenticationDate = cursor.getString(cursor
						.getColumnIndex("authenticationDate"));
				authenticationDate = TextUtils.isEmpty(authenticationDate) ? "0" : authenticationDate;
				authenticatedUser.authenticationDate = Long.parseLong(authenticationDate);
				
				authenticatedUser.permission = cursor.getString(cursor.getColumnIndex("permission"));
				
				authenticatedUser.roleId = cursor.getInt(cursor
						.getColumnIndex("roleId"));
				
				authenticatedUser.profileKey = cursor.getString(cursor
						.getColumnIndex("profileKey"));
				
				authenticatedUser.updateProfileKey = cursor.getString(cursor
						.getColumnIndex("updateProfileKey"));
				
				authenticatedUser.updateProfileThumb = cursor.getString(cursor
						.getColumnIndex("updateProfileThumb"));
				
				authenticatedUser.lastUpdateProfileDate = cursor.getLong(cursor
						.getColumnIndex("lastUpdateProfileDate"));
				authenticatedUser.profileThumbURL = cursor.getString(cursor
						.getColumnIndex("profileThumbURL"));
				
				authenticatedUser.themeId = cursor.getInt(cursor
						.getColumnIndex("themeId"));
				authenticatedUser.chatLayoutDirection = cursor.getInt(cursor
						.getColumnIndex("chatLayoutId"));
				
				authenticatedUser.isNotificationSoundOn = cursor.getInt(cursor
						.getColumnIndex("isNotificationSoundOn"));
				authenticatedUser.userType = cursor.getInt(cursor
						.getColumnIndex("userType"));
				
				authenticatedUser.isFirstLogin = cursor.getInt(cursor
						.getColumnIndex("isFirstLogin"));
				authenticatedUser.isEnabledLog = cursor.getInt(cursor
						.getColumnIndex("isEnabledLogs")) == 1;
				
				authenticatedUser.canSendLog = cursor.getInt(cursor
						.getColumnIndex("canSendLog")) == 1;
				
				authenticatedUser.lastSeenPrivacy = cursor.getInt(cursor
						.getColumnIndex("lSPrivacy"));
				
				authenticatedUser.chatBgFilePath = cursor.getString(cursor.getColumnIndex("chatBgFilename"));

				// Each row's user also gets its integration list, fetched by that row's userId.
				IntegrationDAO integrationDAO = new IntegrationDAO(App.getInstance().getApplicationContext()); 
				authenticatedUser.integrationList = integrationDAO.getIntegrationsForAuthUser(authenticatedUser.userId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return authenticatedUser;
	}

	/**
	 * Only the non-null arguments are changed, both in the row and in this instance. The row is
	 * chosen by the userId argument, not by this.userId. The fields change before the database
	 * write, so they stay changed even when the write fails. Returns true when at least one row
	 * was updated.
	 */
	public boolean updateAuthenticateUserProfileInLocalDB( Context context, String userId, String statusVal, String name, String email ) {
		try {
			ContentValues values = new ContentValues();
			String selectionClause = "userID= ?";
			String[] selectionArgs = new String[] { userId };

			if (statusVal != null) {
				values.put("status", statusVal);
				status = statusVal;
			}

			if (name != null) {
				values.put("name", name);
				this.name = name;
			}

			if( email != null ) {
				values.put("email_Id", email);
				this.email = email;
			}

			int count = context.getContentResolver().update(
					Tables.AuthenticatedUserTableModel.CONTENT_URI, values,
					selectionClause, selectionArgs);

			LogUtility.printDebugMessage(TAG + ": updateUserProfileStatusInLocalDB :: row id : "
					+ Integer.toString(count));
			return count > 0;
		} catch (Exception ex) {
			LogUtility.printErrorMessage(TAG, ex);
		}
		return false;
	}

	
	/**
	 * Writes only the non-null values to the rows for userId. When at least one row changes, the
	 * same two arguments are copied onto the cached current user. Any exception is logged and
	 * gives false.
	 */
	public static boolean updateAuthenticateUserPhotoAndDownloadDate(
			Context context, String userId, String photoPathVal, String photoDownloadDate) {
		try {
			ContentValues values = new ContentValues();
			String selectionClause = "userID= ?";
			String[] selectionArgs = new String[] { userId };

			if (photoDownloadDate != null) {
				values.put("profilePhotoDownloadDate",
						photoDownloadDate);
			}

			if (photoPathVal != null) {
				values.put("profilePhotoPath",
						photoPathVal);
			}
			
			int count = context.getContentResolver().update(
					Tables.AuthenticatedUserTableModel.CONTENT_URI, values,
					selectionClause, selectionArgs);

			LogUtility.printDebugMessage(TAG + ": updateAuthenticateUserPhotoAndDownloadDate :: row id : "
					+ Integer.toString(count));
			if (count > 0){
				AuthenticatedUser currentUser = AuthenticatedUser.currentUser();
				currentUser.setProfilePhotoDownloadDate(photoDownloadDate);
				currentUser.setPhotoPath(photoPathVal);
				
				return true;
			}
		} catch (Exception ex) {
			LogUtility.printErrorMessage(TAG, ex);

		}
		return false;
	}


	/**
	 * The save methods all share this selection rule: they match on _id = rowId until userId is
	 * known, then on userID. The field is assigned after the provider call whatever the row count,
	 * so memory and the database can differ if no row matched.
	 */
	@Override
	public void saveProfileVarificationDate(long profileVarificationDate) {

		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		// When userId is present it is also put into the values. That writes the same id back onto
		// the matched row, and it keeps the update from being empty.
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}

		values.put("profileVarificationDate",
				profileVarificationDate);
		App.getInstance()
				.getApplicationContext()
				.getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI, values,
						selectionClause, selectionArgs);
		this.profileVarificationDate = profileVarificationDate;
	}


	/**
	 * Same pattern; removeOTPFromDB clears the stored code by passing "".
	 */
	@Override
	public void saveOTP(String otp) {
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("otp",
				otp);
		App.getInstance().getApplicationContext().getContentResolver().update(
				Tables.AuthenticatedUserTableModel.CONTENT_URI, values,
				selectionClause, selectionArgs);
		this.otp = otp;
	}

	/**
	 * Same single-column pattern, for the phone column.
	 */
	@Override
	public void savePhone(String phone) {
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("phone", phone);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);

		this.phone = phone;
	}

	/**
	 * The email goes into the email_Id column, the same column that update() and assignValue use.
	 */
	@Override
	public void saveEmail(String email) {
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID",userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("email_Id", email);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.email = email;
	}

	/**
	 * Sets orgID for this row. updateAuthenticatedUser(String, SQLiteDatabase) and getOrganization
	 * later match on that value.
	 */
	@Override
	public void saveOrgID(String orgID) {
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("orgID", orgID);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.orgID = orgID;
	}

	@Override
	public void saveCountryCode(String countryCode) {
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("countryCode", countryCode);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.countryCode = countryCode;
	}

	@Override
	public void saveOTPMethod(String otpMethod) {
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("otpMethod", otpMethod);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.otpMethod = otpMethod;
	}

	@Override
	public void saveStatus(String status) {
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("status", status);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.status = status;
	}

	/**
	 * Single-column save for otpValidationDate; update() never writes this column, so this is its
	 * only writer in the class.
	 */
	@Override
	public void saveOtpValidationDate(long value) {

		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("otpValidationDate", value);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.otpValidationDate = value;	}

	/**
	 * Single-column save for authenticationDate, which assignValue reads back as 0 when the column
	 * is empty.
	 */
	@Override
	public void saveAuthenticationDate(long value) {
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("authenticationDate", value);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.authenticationDate = value;	
		}


	@Override
	public void saveOTPRequestDate(long value) {
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("otpRequestDate", value);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.otpRequestDate = value;
	}
	
	/**
	 * Writes syncContactsDate, which shouldShowSplashScreen checks against 1 to decide whether
	 * contacts were ever synced.
	 */
	@Override
	public void saveSyncContactTime(long value) {

		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("syncContactsDate", value);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.syncContactsDate = value;	}
	
	/**
	 * Stores one timestamp in both syncContactsDate and lastSyncMessageDate in a single provider
	 * update, so the two columns always end up equal after this call.
	 */
	public void saveLastSyncMessageDateAndSyncContactTime(long value) {

		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("syncContactsDate", value);
		values.put("lastSyncMessageDate", value);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.syncContactsDate = value;
		this.lastSyncMessageDate = value;
	}

	/**
	 * Single-column save for loadContactsDate, read back by getLoadContactTime.
	 */
	@Override
	public void saveLoadContactTime(long value) {

		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("loadContactsDate", value);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.loadContactsDate = value;	}
	
	/**
	 * Single-column save for syncDate, read back by getSyncDate.
	 */
	@Override
	public void saveSyncDate(long value) {
		
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("syncDate", value);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.syncDate = value;	}

	/**
	 * Stores the flag as the text "true" or "false", which assignValue reads back with
	 * parseBoolean.
	 */
	@Override
	public void saveTermAndConditionAcceptedFlag(boolean value) {
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("isTermsAndConditionAccepted", Boolean.toString(value));
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.isTermsAndConditionAccepted = value;
	}
	
	
	/**
	 * Looks only at the first row the provider returns, with no filter on isActive or userID, and
	 * reports whether its profilePhotoPath is non-empty. If there are no rows or the query throws,
	 * it returns false.
	 */
	public boolean isAvailableProfilePhoto(Context context) {

		boolean rtnVal = false;

		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(
					Tables.AuthenticatedUserTableModel.CONTENT_URI,
					null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {

				ContentValues values = new ContentValues();
				// Copies every column of the current row, so the path can be read by name without
				// a column index.
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				rtnVal = !TextUtils.isEmpty(values
						.getAsString(("profilePhotoPath")));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rtnVal;
	}
	
	/**
	 * Single-column save for profilePhotoUpdateDate, the value getUserPhotoUpdateDateFromLocalDB
	 * reads back.
	 */
	@Override
	public void saveProfilePhotoUpdateDate(String value) {

		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("profilePhotoUpdateDate", value);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.profilePhotoUpdateDate = value;
	}
	
	
	/**
	 * Single-column save for the message-sync time; update() writes the same column from the
	 * field.
	 */
	public void saveLastSyncMessageDate(long lastSyncMessageDate) {
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("lastSyncMessageDate", lastSyncMessageDate);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.lastSyncMessageDate = lastSyncMessageDate;
	}
	
	/**
	 * The value lands in the chatBgFilename column, the same column updateAuthenticatedUser
	 * restores after a row replace.
	 */
	public void saveChatBgFileName(String value) {
		ContentValues values = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			values.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		values.put("chatBgFilename", value);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						values, selectionClause, selectionArgs);
		this.chatBgFilePath = value;
	}
	
	public String getUserId() {
		return userId;
	}
	
	
	public long getLastSyncMessageDate() {
		return lastSyncMessageDate;
	}


	public void setLastSyncMessageDate(long lastSyncMessageDate) {
		this.lastSyncMessageDate = lastSyncMessageDate;
	}
	
	public void setSyncContactsDate(long syncContactsDate) {
		this.syncContactsDate = syncContactsDate;
	}
	
	/**
	 * A case-sensitive String.equals, so a null argument gives false; this user's userId must be
	 * set.
	 */
	public boolean isAuthenticatedUser(String userId) {
		
		return getUserId().equals(userId);
	}

	/**
	 * Requires an active user: it goes through currentUser(), and that user's own selection rule
	 * picks the row to clear.
	 */
	public static void removeOTPFromDB() {
		
		AuthenticatedUser user = currentUser();
		user.saveOTP("");
	}
	
	public String getPersonID() {
		return personID;
	}


	public void setPersonID(String personID) {
		this.personID = personID;
	}


	public String getPermission() {
		return permission;
	}
	
	/**
	 * Looks up the stored organization by this user's orgID on each call; nothing is cached.
	 */
	public Organization getOrganization() {
		
		Organization organization = null;
		
		Context applicationContext = App.getInstance().getApplicationContext();

		OrganizationDAO organizationDAO = new OrganizationDAO(applicationContext);
		organization = organizationDAO.getStoredOrgnaization(this.orgID);
		
		return organization;
	}

	/**
	 * A plain substring test on the permission text. With "1, 2", type 2 finds "2" and returns
	 * true; a null permission always gives false.
	 */
	public boolean checkPermission(int type) {
		if(this.permission != null && this.permission.contains(String.valueOf(type)) ) {
			return true;
		}
		return false;
	}
	
	
	public int getRoleId() {
		return roleId;
	}
	
	/**
	 * Builds a RolePermissions and asks it for this role. Any result is discarded here, so only
	 * the work done inside that call matters.
	 */
	private static void getRolePermissions(int authUserroleId) {
		
		RolePermissions permissions = new RolePermissions();
		permissions.getPermissionsForRole(authUserroleId);
	}

	/**
	 * Clears the stored id, token, secret key and address, and sets the group-updates date back to
	 * "-1" so shouldShowSplashScreen turns true. It then clears integration state and removes the
	 * commands of custom-app integrations. The last step, deactivateAll, marks every row inactive
	 * and empties the cached user.
	 */
	public static void resetAuthData() {
		
		Context context = App.getInstance().getApplicationContext();
		SynomexPref synomexPref = new SynomexPref(context);
		synomexPref.setUserId("");
		synomexPref.setToken("");
		synomexPref.setSecretKey("");
		synomexPref.setIp("");
		synomexPref.setGroupUpdatesSinceDate("-1");
		synomexPref.setNotificaionSoundPref(true);
		synomexPref.setUserFieldTagId("");
		synomexPref.setOnboarding(false);

		IntegrationManager.getInstance(App.getInstance().getApplicationContext()).clear();
		
		IntegrationDAO.resetAllIntegrationSecretKeyTime();

		IntegrationCommandDAO.deleteIntCommandsByIntegList(context, new IntegrationDAO(App.getInstance().getApplicationContext()).getAllCustomAppIntegrations(false));

		deactivateAll(context);
	}
	
	/**
	 * Pairs names with the integers kept in the permission text; pass getValue() to
	 * checkPermission, for example checkPermission(PERMISSION_TASK.getValue()) to look for 2.
	 */
	public enum Permission {

        PERMISSION_EMAIL(1),
        PERMISSION_TASK(2);

        private int value;

        private Permission(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

	/**
	 * The only data removed here is the recent chat messages, through RecentChatMessage.
	 */
	public static void deleteAllDataOfOtherUsers() {
	
		RecentChatMessage.deleteAllRecentMessages();
	}
	
	/**
	 * Looks for an inactive row with the current user's id; such a row exists only if this id was
	 * used before a deactivateAll. If one is found the result is false. When no user is active,
	 * currentUser() is null, the exception is printed and the result stays true.
	 */
	public static boolean isFirstTimeLogin() { 
		
		boolean isFirstTime = true;
		String query = "isActive =?  AND userID =?";
		Cursor cursor = null;
		try {
			
			Context context = App.getInstance().getApplicationContext();
			
			cursor = context.getContentResolver().query(Tables.AuthenticatedUserTableModel.CONTENT_URI,
					null, query, new String[] { Boolean.toString(false), currentUser().getUserId() }, null);
			
			if(cursor != null && cursor.moveToFirst()) {
				
				isFirstTime = false;
			} 
			
		}catch(Exception ex ) {
			ex.printStackTrace();
		}finally {
			
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return isFirstTime;
		}
	
	/**
	 * The token comes from shared preferences, not from the user row, and resetAuthData empties
	 * it.
	 */
	public String getAuthToken(Context context) {
		SynomexPref synomexPref = new SynomexPref(context);
		return synomexPref.getToken();
	}

	/**
	 * Returns ids of the loaded integrations, skipping those in
	 * IntegrationManager.skipIntegrationList and any repeats. For example A, B, A with B skipped
	 * gives [A]. A null integrationList gives an empty list.
	 */
	public List<String> getIntegrationsIds() {
		
		integrationsIds = new ArrayList<String>();

		if( integrationList != null ) {
			for (Integration integration : integrationList) {

				if( IntegrationManager.skipIntegrationList.contains( integration.getIntegrationId() ) == false
						&& integrationsIds.contains( integration.getIntegrationId() ) == false ) {
					integrationsIds.add( integration.getIntegrationId() );
				}

			}
		}

		return integrationsIds;
	}

	/**
	 * Records the new image key, file path and current time. profileKey is filled only while it is
	 * still empty, so later uploads change just the update fields. The whole row is then written
	 * through update(), which matches on rowId.
	 */
	public void saveAuthUserProfilePhotoDetails(String imageKey, String filePath) {
		setLastUpdateProfileDate(System.currentTimeMillis());
		setUpdateProfileKey(imageKey);
		setUpdateProfileThumb(filePath);
		if(TextUtils.isEmpty(getProfileKey())){
			setProfileKey(imageKey);
		}
		update(App.getInstance().getApplicationContext());
	}

	
	/**
	 * On error the exception is printed and the previous list is kept.
	 */
	public void loadIntegrationList(){
		try {
			IntegrationDAO integrationDAO = new IntegrationDAO(App.getInstance().getApplicationContext());
			this.integrationList = integrationDAO.getIntegrationsForAuthUser(userId);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The role checks below compare roleId with fixed values; roleId comes from the row, either
	 * JSON parse, or updateAuthUserRole.
	 */
	public boolean isGuestUser(){
		return roleId==100;
	}

	public boolean isRestrictedUser(){
		return roleId==50;
	}

	public boolean isAdminUser(){
		return roleId==1;
	}

	public boolean isModeratorUser(){
		return roleId==150;
	}

	public boolean isFullUser(){
		return roleId==20;
	}

	/**
	 * False when no current organization exists; otherwise compares the organization's admin id
	 * with this user's id.
	 */
	public boolean isOrgAdmin(){
		Organization organization = Organization.currentOrganization(App.getInstance().getApplicationContext());
		return organization!=null && organization.getAdmin().equals(getUserId());
	}

	/**
	 * Searches inactive rows for userID, newest _id first. Because assignValue keeps the last row
	 * it reads, the result is the matching row with the lowest _id, or null when none matches.
	 * loadInBackground runs the query on the calling thread.
	 */
	public static AuthenticatedUser getUserLoggedPrevious(String userID){

		AuthenticatedUser authenticatedUser = null;
		Cursor cursor = null;
		try {
			String query = "userID =? AND isActive =?";

			CursorLoader cursorLoader = new CursorLoader(App.getInstance().getApplicationContext(),
					Tables.AuthenticatedUserTableModel.CONTENT_URI, null, query, new String[]{userID,Boolean.toString(false)},
					"_id DESC");

			cursor = cursorLoader.loadInBackground();

			if (cursor != null){

				authenticatedUser = assignValue( cursor );
			}

		}catch (Exception ex){
			ex.printStackTrace();
		}finally {

			if( cursor != null ){
				cursor.close();
			}
		}
		return authenticatedUser;
	}

	/**
	 * Acts only when userId is non-empty and is this user's id. The field changes only when a row
	 * was updated, and then a role-change intent is broadcast so receivers registered for that
	 * action can react.
	 */
	public void updateAuthUserRole(Context context, String userId, int roleId){

		try{
			if(TextUtils.isEmpty(userId))
				return;

			if (!isAuthenticatedUser(userId)) return;

			ContentValues contentValues = new ContentValues();
			contentValues.put("roleId", roleId);
			int rowsUpdated = context.getContentResolver().update(Tables.AuthenticatedUserTableModel.CONTENT_URI, contentValues, "userID =?",
					new String[]{userId});

			if(rowsUpdated>0){

				this.roleId = roleId;
				Intent intent = new Intent("${applicationId}.USER_ROLE_CHANGE_RECEIVER");
				context.sendBroadcast(intent);
			}

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Same selection rule as the save methods: match by userID once it is known, otherwise by _id.
	 */
	public void updateAuthUsername(String username){

		ContentValues contentValues = new ContentValues();
		String selectionClause = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(rowId) };
		if (TextUtils.isEmpty(userId) == false) {
			contentValues.put("userID", userId);
			selectionClause = "userID=?";
			selectionArgs = new String[] { userId };
		}
		contentValues.put("name", username);
		App.getInstance().getApplicationContext().getContentResolver()
				.update(Tables.AuthenticatedUserTableModel.CONTENT_URI,
						contentValues, selectionClause, selectionArgs);
		this.name = username;
	}

}
