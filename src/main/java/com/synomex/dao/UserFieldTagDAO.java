/*
 * Keeps the links between users and organisation field tags in a local table through the app's
 * content provider. An instance wraps one UserFieldTag for save, update and remove, with the
 * latter two keyed on the table _id held in rowId. Reads go through getUserFieldTagFromCursor in
 * three ways: one user and tag pair, all users of one tag as a map keyed by user id, or all of a
 * user's tags filtered by isAdded, with each list result joined to its OrgFieldTag. JSON input is
 * applied either one object at a time, creating or reusing the matching stored row, or per array
 * element through UserFieldTag.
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
import com.synomex.model.OrgFieldTag;
import com.synomex.model.UserFieldTag;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Name: UserFieldTagDAO
 * Extends BaseDAO
 * Purpose: This class is responsible for insert,update,delete all user field tag table related data from local database.
 */
public class UserFieldTagDAO extends BaseDAO {

    /**
     * The tag acted on by save, update, remove and getContentValues. It is empty when built with
     * the context-only constructor.
     */
    UserFieldTag userFieldTag;

    public UserFieldTagDAO(Context context) {
        super(context);
        userFieldTag = new UserFieldTag();
    }

    public UserFieldTagDAO(Context context, UserFieldTag userFieldTag) {
        super(context);
        this.userFieldTag = userFieldTag;
    }

    public UserFieldTag getOrgFieldTag() {
        return this.userFieldTag;
    }

    public void updateItem() {

    }

    @Override
    public int save() throws Exception {

        // Stays -1 for a null tag or a missing URI; a returned URI ending in /9 gives 9.
        int insertedId = -1;

        if (userFieldTag != null) {
            Uri insertedUri = getContext().getContentResolver().insert(Tables.UserFieldTagTable.CONTENT_URI,
                    getContentValues());
            if (insertedUri != null) {
                insertedId = (int) ContentUris.parseId(insertedUri);
            }
        }

        return insertedId;
    }

    @Override
    public void update() throws Exception {

        if (userFieldTag != null) {
            // Matches only on the table _id from rowId, so tagId and userID can be rewritten in
            // place.
            getContext().getContentResolver().update(Tables.UserFieldTagTable.CONTENT_URI,
                    getContentValues(),
                    "_id =?",
                    new String[]{String.valueOf(userFieldTag.getRowId())});
        }
    }

    @Override
    public boolean remove() throws Exception {

        // False for a null tag, or when no row with that _id exists.
        return userFieldTag == null ? false : getContext()
                .getContentResolver()
                .delete(Tables.UserFieldTagTable.CONTENT_URI,
                        "_id =?",
                        new String[]{String.valueOf(userFieldTag.getRowId())}) > 0;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // Leaves out _id, so the table keeps its own row ids. isAdded goes in as the model's int
        // value.
        values.put("tagId", userFieldTag.getTagId());
        values.put("userID", userFieldTag.getUserId());
        values.put("value", userFieldTag.getValue());
        values.put("isAdded", userFieldTag.getIsAdded());

        return values;
    }

    /**
     * Reads the row the cursor is on, leaving its position and closing to the caller.
     */
    public static UserFieldTag getUserFieldTagFromCursor(Cursor cursor) {

        UserFieldTag userFieldTag = new UserFieldTag();

        userFieldTag.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        userFieldTag.setTagId(cursor.getString(cursor.getColumnIndex("tagId")));
        userFieldTag.setUserId(cursor.getString(cursor.getColumnIndex("userID")));
        userFieldTag.setValue(cursor.getString(cursor.getColumnIndex("value")));
        userFieldTag.setIsAdded(cursor.getInt(cursor.getColumnIndex("isAdded")));

        return userFieldTag;
    }


    /**
     * Fetch the stored User field tag
     */
    public UserFieldTag getStoredUserFieldTag(Context context, String userId, String tagId) {

        // Only userId is checked here. tagId goes straight into the selection arguments, so
        // callers check it first, as updateUserFieldTagItem does.
        if (TextUtils.isEmpty(userId)) {
            throw new NullPointerException("user id is null or empty");
        }

        ContentResolver cr = context.getContentResolver();
        UserFieldTag userFieldTag;

        Cursor cursor = cr.query(Tables.UserFieldTagTable.CONTENT_URI,
                null,
                "userID =? AND tagId =? ",
                new String[]{
                        userId,
                        tagId
                },
                null);

        userFieldTag = buildUserFieldTagFromCursor(cursor);

        return userFieldTag;
    }

    /**
     * Fetch All stored User field tag for the Org field tag as Map<userId, UserFieldTag>
     */
    public Map<String, UserFieldTag> getAllUserFieldTagByTagIdMap(Context context,
                                                                  OrgFieldTag orgFieldTag) {

        // The LinkedHashMap keeps the value ASC order of the query. If one user has several rows,
        // the later row replaces the earlier one but keeps the key's first position: rows A/a,
        // B/b, A/c give keys A, B, with A mapped to the c row.
        Map<String, UserFieldTag> userFieldTagHashMap = new LinkedHashMap<>();
        ContentResolver cr = context.getContentResolver();
        ArrayList<UserFieldTag> userFieldTagList;

        Cursor cursor = cr.query(Tables.UserFieldTagTable.CONTENT_URI,
                null,
                "tagId =? ",
                new String[]{
                        orgFieldTag.getTagId()
                },
                "value ASC");

        userFieldTagList = buildUserFieldTagList(cursor);


        for (UserFieldTag userFieldTag : userFieldTagList) {
            // Every tag gets the OrgFieldTag instance that was passed in, not one read from the
            // table.
            userFieldTag.setOrgFieldTag(orgFieldTag);
            // put into the user field tag map.
            userFieldTagHashMap.put(userFieldTag.getUserId(), userFieldTag);
        }

        return userFieldTagHashMap;
    }

    private UserFieldTag buildUserFieldTagFromCursor(Cursor cursor) {

        UserFieldTag userFieldTag = null;

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    userFieldTag = getUserFieldTagFromCursor(cursor);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return userFieldTag;
    }


    /**
     * Fetch All stored User field tag for user
     */
    public static ArrayList<UserFieldTag> getAllUserFieldTagForUser(Context context,
                                                                    String userId,
                                                                    int isAdded) {

        if (TextUtils.isEmpty(userId))
            throw new NullPointerException("user id is null or empty ");

        // isAdded is compared as text, so 1 becomes the selection argument "1".
        Cursor cursor = context.getContentResolver().query(Tables.UserFieldTagTable.CONTENT_URI,
                null,
                "userID =? AND isAdded =? ",
                new String[]{
                        userId,
                        String.valueOf(isAdded)
                },
                null);

        ArrayList<UserFieldTag> fieldTagArrayList = buildUserFieldTagList(cursor);

        /**
         * Assign the Organization field tag
         */
        for (int i = 0; i < fieldTagArrayList.size(); i++) {

            UserFieldTag userFieldTag = fieldTagArrayList.get(i);
            OrgFieldTagDAO orgFieldTagDAO = new OrgFieldTagDAO(context);

            // Rows without a tagId skip the lookup; the others get their org tag read from the
            // table by tagId.
            if (userFieldTag.getTagId() != null) {
                OrgFieldTag orgFieldTag = orgFieldTagDAO.getStoredOrgFieldTag(context, userFieldTag.getTagId());
                userFieldTag.setOrgFieldTag(orgFieldTag);
            }

        }

        return fieldTagArrayList;
    }

    private static ArrayList<UserFieldTag> buildUserFieldTagList(Cursor cursor) {
        ArrayList<UserFieldTag> userTagList = new ArrayList<>();
        // Errors while reading are printed and the tags read so far are returned. The cursor is
        // closed in every case.
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        UserFieldTag userFieldTag = getUserFieldTagFromCursor(cursor);
                        userTagList.add(userFieldTag);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userTagList;
    }

    /**
     * Parse the User field JSon Object and make it userfieldTag model.
     */
    public void updateUserFieldTagItem(JSONObject userTagJsonObj) throws JSONException {

        // The user id comes from addedUserID and the tag id from tagID; these key names differ
        // from the columns they fill.
        String userId = (String) Utility.getJsonObjectValue(userTagJsonObj, "addedUserID");
        String tagId = (String) Utility.getJsonObjectValue(userTagJsonObj, "tagID");
        int isAdded = Utility.getJsonObjectIntValue(userTagJsonObj, "isAdded");

        // Nothing is stored without a tagId. With one, a matching stored row is reused so its
        // rowId is kept; otherwise a new model is filled. A null or empty userId makes
        // getStoredUserFieldTag throw before anything is saved.
        if (tagId != null) {
            UserFieldTag userFieldTagModel = getStoredUserFieldTag(getContext(),
                    userId,
                    tagId);

            if (userFieldTagModel == null) {
                userFieldTagModel = new UserFieldTag();
            }

            userFieldTagModel.setUserId(userId);
            userFieldTagModel.setTagId(tagId);
            userFieldTagModel.setIsAdded(isAdded);

            userFieldTagModel.save(getContext());
        }

    }

    public void updateUserFieldTagItemInBulk(JSONArray tagJSONArr) throws JSONException {
        for (int i = 0; i < tagJSONArr.length(); i++) {
            // getJSONObject throws JSONException for an entry that is not an object. That ends the
            // loop, with earlier entries already applied.
            JSONObject userFieldTags = tagJSONArr.getJSONObject(i);

            if (userFieldTags != null) {
                // Here the user id is read from userId, not from addedUserID as in the single-item
                // path, and the whole entry goes to UserFieldTag.updateOrAddUserFieldTagValues.
                String userId = (String) Utility.getJsonObjectValue(userFieldTags, "userId");
                UserFieldTag.updateOrAddUserFieldTagValues(getContext(), userId, userFieldTags);
            }

        }

    }
}
