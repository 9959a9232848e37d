/*
 * Stores and reads per-user configuration rows through the app's content provider. An instance
 * wraps one UserConfig: save inserts its fields as a new row, while update and remove find the row
 * by the table _id held in its rowId. getStoredUserConfig looks up the row for a user and
 * organisation pair and turns the first match into a model through getUserConfigFromCursor.
 */
package com.synomex.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.database.Tables;
import com.synomex.model.configs.UserConfig;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Name: UserConfigDAO
 * Extend BaseDAO
 * Purpose: This set of function is responsible to insert, read, update of user config table from the local database.
 *
 */
public class UserConfigDAO extends BaseDAO {
    /**
     * The config acted on. The one-argument constructor starts it empty, while the other accepts
     * whatever is passed, including null, in which case save returns -1, update does nothing and
     * remove returns false.
     */
    private UserConfig userConfig;

    public UserConfigDAO(Context context) {
        super(context);
        userConfig = new UserConfig();
    }

    public UserConfigDAO(Context context, UserConfig userConfig) {
        super(context);
        this.userConfig = userConfig;
    }

    @Override
    public int save() throws Exception {
        // A value of -1 means nothing was inserted, either because the config is null or because
        // no URI came back. A URI ending in /4 yields 4.
        int insertedId = -1;

        if (userConfig != null) {
            Uri insertedUri = getContext().getContentResolver().insert(Tables.UserConfigTable.CONTENT_URI,
                    getContentValues());

            if (insertedUri != null) {
                insertedId = (int) ContentUris.parseId(insertedUri);
            }
        }
        return insertedId;
    }

    @Override
    public void update() throws Exception {
        if (userConfig != null) {
            // Only the row whose _id equals rowId changes. userID and orgID are rewritten from the
            // model along with the other columns.
            getContext().getContentResolver().update(Tables.UserConfigTable.CONTENT_URI,
                    getContentValues(),
                    "_id =?",
                    new String[]{String.valueOf(userConfig.getRowId())});
        }

    }

    @Override
    public boolean remove() throws Exception {
        // True only if the delete removed at least one row.
        return userConfig != null ? getContext().getContentResolver().delete(Tables.UserConfigTable.CONTENT_URI,
                "_id =?",
                new String[]{String.valueOf(userConfig.getRowId())}) > 0 : false;
    }


    /**
     * This function will set the content values.
     */
    public ContentValues getContentValues() {
        // Leaves out _id, so inserts and updates never set the row id. selectedTab, loadControl
        // and selectedTheme are stored as the model's int values.
        ContentValues values = new ContentValues();
        values.put("userID", userConfig.getUserID());
        values.put("orgID", userConfig.getOrgID());
        values.put("selectedTab", userConfig.getSelectedTab());
        values.put("loadControl", userConfig.getLoadControl());
        values.put("selectedTheme", userConfig.getSelectedTheme());

        return values;
    }

    /**
     * Builds a user config from the current cursor row.
     */
    public static UserConfig getUserConfigFromCursor(Cursor cursor) {
        UserConfig userConfig = new UserConfig();
        userConfig.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        userConfig.setUserID(cursor.getString(cursor.getColumnIndex("userID")));
        userConfig.setOrgID(cursor.getString(cursor.getColumnIndex("orgID")));
        userConfig.setSelectedTab(cursor.getInt(cursor.getColumnIndex("selectedTab")));
        userConfig.setLoadControl(cursor.getInt(cursor.getColumnIndex("loadControl")));
        userConfig.setSelectedTheme(cursor.getInt(cursor.getColumnIndex("selectedTheme")));

        return userConfig;
    }


    /**
     * Fetch the Existing UserConfig by User id and Org id
     */
    public UserConfig getStoredUserConfig(Context context, String userId, String orgId) {

        // Both ids are required because the query matches on the pair. Either one being null or
        // empty throws before the query runs.
        if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(orgId)) {
            throw new NullPointerException("user id or org id is null or empty");
        }

        UserConfig userConfig;
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(Tables.UserConfigTable.CONTENT_URI,
                null,
                "userID =? AND orgID =? ",
                new String[]{userId, orgId},
                null);

        // Null when no row matches; with several matches, only the first is used.
        userConfig = buildUserConfigFromCursor(cursor);

        return userConfig;
    }


    private UserConfig buildUserConfigFromCursor(Cursor cursor) {
        UserConfig userConfig = null;

        // Read errors are printed and yield null instead of throwing, and the cursor is closed
        // either way.
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    userConfig = getUserConfigFromCursor(cursor);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return userConfig;
    }


    /**
     * Walks every row starting from the first. A failure midway returns the configs read so far,
     * and the finally block closes the cursor in every case.
     */
    private static ArrayList<UserConfig> buildUserConfigList(Cursor cursor) {
        ArrayList<UserConfig> userConfigList = new ArrayList<>();

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        UserConfig userConfig = getUserConfigFromCursor(cursor);

                        userConfigList.add(userConfig);

                    } while (cursor.moveToNext());
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

        }

        return userConfigList;
    }

    public void updateUserConfigItem(JSONObject userConfigJsonObj) throws JSONException {
    }
}
