/*
 * Maps one NotificationSetting between the model object, ContentValues and rows of the
 * notification settings table, and turns a server JSON object into the stored settings of the
 * signed-in user. The instance methods save, update and remove act on the object held in the
 * notificationSetting field. Save and update also hand that object to the NotificationManager
 * singleton, but only after the provider reports success. The static readers query by user and org
 * ID and build the object from the first matching row. parseNotificationSettings ties these
 * together: it loads the stored row, overwrites it from JSON, publishes it to NotificationManager
 * and then saves it.
 */
package com.synomex.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.NotificationManager;
import com.synomex.model.NotificationSetting;
import com.synomex.utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsDAO extends BaseDAO {

    /**
     * The setting that every instance method reads and writes. The one-argument constructor starts
     * it as an empty object; the two-argument one may leave it null, and then save, update and
     * remove do nothing.
     */
    NotificationSetting notificationSetting;

    public NotificationSettingsDAO(final Context context) {
        super(context);
        this.notificationSetting = new NotificationSetting();
    }

    public NotificationSettingsDAO(final Context context, final NotificationSetting _notificationSetting) {
        super(context);
        this.notificationSetting = _notificationSetting;
    }

    /**
     * @return the NotificationSetting
     */
    public NotificationSetting getNotificationSetting() {
        return this.notificationSetting;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.synomex.dao.BaseDAO#save()
     */
    @Override
    public int save() throws Exception {
        // -1 is returned when there is no setting or the provider returns no URI. Otherwise the
        // result is the ID in the inserted row's URI, narrowed to int.
        int notificationSettingID = -1;
        if (this.notificationSetting != null) {
            final Context context = this.getContext();
            final ContentResolver cr = context.getContentResolver();

            final Uri insertedUri = cr.insert(Tables.NotificationSettingsTable.CONTENT_URI, this.getContentValues());
            if (insertedUri != null) {
                // NotificationManager only receives the setting after the provider has accepted
                // the insert, so a failed insert leaves the in-memory setting as it was.
                NotificationManager.getInstance(this.getContext()).setNotificationSetting(this.getNotificationSetting());
                notificationSettingID = (int) ContentUris.parseId(insertedUri);
            }
        }
        return notificationSettingID;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.synomex.dao.BaseDAO#update()
     */
    @Override
    public void update() throws Exception {
        if (this.notificationSetting != null) {
            // Finds the row only by its _id, taken from the model's row id, so the object must
            // carry the row id it was read with (see getNotificationSettingsFromCursor). User and
            // org ID are written but are not used to find the row.
            final int rowsUpdated = this.getContext().getContentResolver()
                    .update(Tables.NotificationSettingsTable.CONTENT_URI, this.getContentValues(), BaseColumns._ID + " =?",
                            new String[]{String.valueOf(this.notificationSetting.getRowId())});
            // The manager is updated only when at least one row matched, so an unknown row id
            // changes neither the table nor the manager.
            if (rowsUpdated > 0) {
                NotificationManager.getInstance(this.getContext()).setNotificationSetting(this.getNotificationSetting());
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.synomex.dao.BaseDAO#remove()
     */
    @Override
    public boolean remove() throws Exception {
        int resultInt = 0;
        if (this.notificationSetting != null) {
            // Deletes by row id only. Unlike save and update, this leaves NotificationManager
            // untouched, so the manager may still hold the removed setting.
            resultInt = this.getContext().getContentResolver().delete(Tables.NotificationSettingsTable.CONTENT_URI, BaseColumns._ID + " =?",
                    new String[]{String.valueOf(this.notificationSetting.getRowId())});
        }
        return resultInt > 0 ? true : false;
    }

    /**
     * Builds the column map used by both insert and update; save and update check the field for
     * null before calling it. Boolean flags are stored as the text "true" or "false" and are read
     * back with Boolean.parseBoolean. The user and group lists are stored as JSON array text. The
     * _id column is never put, so the provider assigns it on insert and update leaves it
     * unchanged.
     */
    public ContentValues getContentValues() {
        final ContentValues values = new ContentValues();
        values.put("userID", this.notificationSetting.getUserID());
        values.put("orgID", this.notificationSetting.getOrgID());
        values.put("snooze", this.notificationSetting.getSnooze());
        values.put("notifications", String.valueOf(this.notificationSetting.isNotification()));
        values.put("desktopSetting", String.valueOf(this.notificationSetting.isDesktop()));
        values.put("desktopSettingsUsers", this.notificationSetting.getDesktopSettingsUsers());
        values.put("desktopSettingsGroups", this.notificationSetting.getDesktopSettingsGroups());
        values.put("pushSetting", String.valueOf(this.notificationSetting.isPush()));
        values.put("pushSettingsUsers", this.notificationSetting.getPushSettingsUsers());
        values.put("pushSettingsGroups", this.notificationSetting.getPushSettingsGroups());
        values.put("emailSetting", String.valueOf(this.notificationSetting.isEmail()));
        values.put("emailSettingsUsers", this.notificationSetting.getEmailSettingsUsers());
        values.put("emailSettingsGroups", this.notificationSetting.getEmailSettingsGroups());

        values.put("emailDigest", String.valueOf(this.notificationSetting.isEmailDigest()));
        values.put("digestInterval", this.notificationSetting.getDigestInterval());
        values.put("emailReply", String.valueOf(this.notificationSetting.isEmailReply()));
        values.put("replyTime", this.notificationSetting.getReplyTime());
        return values;
    }

    /**
     * Returns the stored setting for one user in one org, or null when either ID is empty, no row
     * matches or the query fails. The NullPointerException for empty IDs is thrown inside the try
     * and caught below, so callers get null rather than an exception.
     */
    public static NotificationSetting getStoredNotificationSettings(final Context context, final String userID, final String orgID) {
        NotificationSetting notificationSetting = null;
        try {
            if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(orgID)) {
                throw new NullPointerException("user id is null or empty");
            }

            final ContentResolver cr = context.getContentResolver();
            final Cursor cursor = cr.query(Tables.NotificationSettingsTable.CONTENT_URI, null,
                    "userID =? AND orgID =? ",
                    new String[]{userID, orgID}, null);
            // If several rows share the same user and org ID, only the first one is used.
            notificationSetting = buildNotificationSettingsFromCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notificationSetting;
    }

    /**
     * Closes the cursor on every path, including an empty result and a failure while reading
     * columns.
     */
    private static NotificationSetting buildNotificationSettingsFromCursor(final Cursor cursor) {
        NotificationSetting notificationSettingResult = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                notificationSettingResult = getNotificationSettingsFromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notificationSettingResult;
    }

    /**
     * Returns an instance of {@link NotificationSetting} from {@link Cursor}
     *
     * @param cursor
     * @return
     */
    public static NotificationSetting getNotificationSettingsFromCursor(final Cursor cursor) {
        final NotificationSetting notificationSetting = new NotificationSetting();
        notificationSetting.setRowId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        notificationSetting.setUserID(cursor.getString(cursor.getColumnIndex("userID")));
        notificationSetting.setOrgID(cursor.getString(cursor.getColumnIndex("orgID")));
        notificationSetting.setSnooze(cursor.getInt(cursor.getColumnIndex("snooze")));
        notificationSetting.setIsNotification(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("notifications"))));
        notificationSetting.setIsDesktop(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("desktopSetting"))));
        notificationSetting.setDesktopSettingsUsers(cursor.getString(cursor.getColumnIndex("desktopSettingsUsers")));
        notificationSetting.setDesktopSettingsGroups(cursor.getString(cursor.getColumnIndex("desktopSettingsGroups")));
        notificationSetting.setIsPush(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("pushSetting"))));
        notificationSetting.setPushSettingsUsers(cursor.getString(cursor.getColumnIndex("pushSettingsUsers")));
        notificationSetting.setPushSettingsGroups(cursor.getString(cursor.getColumnIndex("pushSettingsGroups")));
        notificationSetting.setIsEmail(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("emailSetting"))));
        notificationSetting.setEmailSettingsUsers(cursor.getString(cursor.getColumnIndex("emailSettingsUsers")));
        notificationSetting.setEmailSettingsGroups(cursor.getString(cursor.getColumnIndex("emailSettingsGroups")));

        notificationSetting.setIsEmailDigest(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("emailDigest"))));
        notificationSetting.setDigestInterval(cursor.getInt(cursor.getColumnIndex("digestInterval")));
        notificationSetting.setIsEmailReply(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("emailReply"))));
        notificationSetting.setReplyTime(cursor.getInt(cursor.getColumnIndex("replyTime")));

        return notificationSetting;
    }


    /**
     * Applies a settings object from the server to the signed-in user. Nothing happens unless the
     * object is present and the current user has both a user ID and an org ID.
     */
    public static void parseNotificationSettings(final Context context, JSONObject notificationSettingsObject) {
        try {

            AuthenticatedUser currentUser = AuthenticatedUser.currentUser();

            if (notificationSettingsObject != null && currentUser != null &&
                    !TextUtils.isEmpty(currentUser.getUserId()) && !TextUtils.isEmpty(currentUser.getOrgID())) {

                // Starting from the stored row keeps that row's id on the object. A new object is
                // used only when this user and org have no row yet.
                NotificationSetting notificationSettingItem = getStoredNotificationSettings(context, currentUser.getUserId(), currentUser.getOrgID());

                if (notificationSettingItem == null) {
                    notificationSettingItem = new NotificationSetting();
                }

                final boolean isNotification = Utility.getJsonObjectBooleanValue(notificationSettingsObject, "notifications");
                final int snooze = Utility.getJsonObjectIntValue(notificationSettingsObject, "snooze");
                final boolean isDesktop = Utility.getJsonObjectBooleanValue(notificationSettingsObject, "desktop");


                // JSON keys differ from the column names: "desktop", "push" and "email" fill the
                // *Setting columns, and each *Settings object's "single" and "groups" arrays fill
                // the Users and Groups columns. A value of another type makes a cast throw; the
                // catch at the end logs it, and neither the manager nor the table changes.
                final JSONObject DesktopSettingJSONObj = (JSONObject) Utility.getJsonObjectValue(notificationSettingsObject, "desktopSettings");
                final JSONArray deskTopSettingUsersJSONArr = (JSONArray) Utility.getJsonObjectValue(DesktopSettingJSONObj, "single");
                final JSONArray deskTopSettingGroupsJSONArr = (JSONArray) Utility.getJsonObjectValue(DesktopSettingJSONObj, "groups");


                final boolean isPush = Utility.getJsonObjectBooleanValue(notificationSettingsObject, "push");
                final JSONObject pushSettingJSONObj = (JSONObject) Utility.getJsonObjectValue(notificationSettingsObject, "pushSettings");
                final JSONArray pushSettingUsersJSONArr = (JSONArray) Utility.getJsonObjectValue(pushSettingJSONObj, "single");
                final JSONArray pushSettingGroupsJSONArr = (JSONArray) Utility.getJsonObjectValue(pushSettingJSONObj, "groups");

                final boolean isEmail = Utility.getJsonObjectBooleanValue(notificationSettingsObject, "email");
                final JSONObject emailSettingJSONObj = (JSONObject) Utility.getJsonObjectValue(notificationSettingsObject, "emailSettings");
                final JSONArray emailSettingUsersJSONArr = (JSONArray) Utility.getJsonObjectValue(emailSettingJSONObj, "single");
                final JSONArray emailSettingGroupsJSONArr = (JSONArray) Utility.getJsonObjectValue(emailSettingJSONObj, "groups");

                final boolean isEmailDigest = Utility.getJsonObjectBooleanValue(notificationSettingsObject, "emailDigest");
                final int digestInterval = Utility.getJsonObjectIntValue(notificationSettingsObject, "digestInterval");
                final boolean isEmailReply = Utility.getJsonObjectBooleanValue(notificationSettingsObject, "emailReply");
                final int replyTime = Utility.getJsonObjectIntValue(notificationSettingsObject, "replyTime");


                notificationSettingItem.setUserID(currentUser.getUserId());
                notificationSettingItem.setOrgID(currentUser.getOrgID());
                notificationSettingItem.setIsNotification(isNotification);
                notificationSettingItem.setSnooze(snooze);
                notificationSettingItem.setIsDesktop(isDesktop);
                // A missing array is stored as the text of an empty array, "[]", so this path
                // never writes null into these columns. A present array keeps its JSON text, for
                // example ["u1","u2"].
                notificationSettingItem.setDesktopSettingsUsers(deskTopSettingUsersJSONArr == null ? new JSONArray().toString() : deskTopSettingUsersJSONArr.toString());
                notificationSettingItem.setDesktopSettingsGroups(deskTopSettingGroupsJSONArr == null ? new JSONArray().toString() : deskTopSettingGroupsJSONArr.toString());
                notificationSettingItem.setIsPush(isPush);
                notificationSettingItem.setPushSettingsUsers(pushSettingUsersJSONArr == null ? new JSONArray().toString() : pushSettingUsersJSONArr.toString());
                notificationSettingItem.setPushSettingsGroups(pushSettingGroupsJSONArr == null ? new JSONArray().toString() : pushSettingGroupsJSONArr.toString());
                notificationSettingItem.setIsEmail(isEmail);
                notificationSettingItem.setEmailSettingsUsers(emailSettingUsersJSONArr == null ? new JSONArray().toString() : emailSettingUsersJSONArr.toString());
                notificationSettingItem.setEmailSettingsGroups(emailSettingGroupsJSONArr == null ? new JSONArray().toString() : emailSettingGroupsJSONArr.toString());

                notificationSettingItem.setIsEmailDigest(isEmailDigest);
                notificationSettingItem.setDigestInterval(digestInterval);
                notificationSettingItem.setIsEmailReply(isEmailReply);
                notificationSettingItem.setReplyTime(replyTime);


                // The manager receives the new values before save runs, so if save throws, the
                // manager already holds settings that were not stored.
                NotificationManager.getInstance(context).setNotificationSetting(notificationSettingItem);

                notificationSettingItem.save(context);
            }


        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
