/*
 * Maps OrgFieldTag objects between the model, ContentValues and rows of the org field tag table,
 * and turns server JSON into stored tags. updateItem handles a single tag: it merges the JSON onto
 * any stored tag with the same tagId, saves it, and links it to a user through a UserFieldTag.
 * updateItemAllFieldTag instead replaces the whole table with one batch: a delete followed by
 * inserts. Reads go through cursors that the build helpers always close, and
 * getOrgFieldTagFromCursor is the one place that turns a row back into a model.
 */
package com.synomex.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.synomex.database.Tables;
import com.synomex.model.OrgFieldTag;
import com.synomex.model.UserFieldTag;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgFieldTagDAO extends BaseDAO {

    /**
     * The tag that save, update and remove act on. When it is null, those methods do nothing and
     * save returns -1.
     */
    OrgFieldTag orgFieldTag;

    public OrgFieldTagDAO(final Context context) {
        super(context);
        this.orgFieldTag = new OrgFieldTag();
    }

    public OrgFieldTagDAO(final Context context, final OrgFieldTag _orgFieldTag) {
        super(context);
        this.orgFieldTag = _orgFieldTag;
    }

    /**
     * @return the OrgFieldTag
     */
    public OrgFieldTag getOrgFieldTag() {
        return this.orgFieldTag;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.synomex.dao.BaseDAO#save()
     */
    @Override
    public int save() throws Exception {
        // Returns -1 when there is no tag or the provider returns no URI. Otherwise it returns the
        // new row's ID from its URI, narrowed to int.
        int orgFieldTagRowID = -1;
        if (this.orgFieldTag != null) {
            final Context context = this.getContext();
            final ContentResolver cr = context.getContentResolver();
            final Uri insertedUri = cr.insert(Tables.OrgFieldTagTable.CONTENT_URI, this.getContentValues());
            if (insertedUri != null) {
                orgFieldTagRowID = (int) ContentUris.parseId(insertedUri);
            }
        }
        return orgFieldTagRowID;

    }

    /*
     * (non-Javadoc)
     *
     * @see com.synomex.dao.BaseDAO#update()
     */
    @Override
    public void update() throws Exception {
        if (this.orgFieldTag != null) {
            // Finds the row by the model's row id and ignores how many rows changed, so an unknown
            // row id passes silently.
            this.getContext().getContentResolver().update(Tables.OrgFieldTagTable.CONTENT_URI, this.getContentValues(), BaseColumns._ID + " =?",
                    new String[]{String.valueOf(this.orgFieldTag.getRowId())});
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
        if (this.orgFieldTag != null) {
            resultInt = this.getContext().getContentResolver().delete(Tables.OrgFieldTagTable.CONTENT_URI, BaseColumns._ID + " =?",
                    new String[]{String.valueOf(this.orgFieldTag.getRowId())});
        }
        return resultInt > 0 ? true : false;
    }

    /**
     * Shared by save, update and the batch inserts. _id is left out, so inserts get an ID assigned
     * by the provider.
     */
    public ContentValues getContentValues() {
        final ContentValues values = new ContentValues();
        values.put("tagId", this.orgFieldTag.getTagId());
        values.put("name", this.orgFieldTag.getName());
        values.put("organizationId", this.orgFieldTag.getOrganizationId());
        values.put("isPublic", this.orgFieldTag.getIsPublic());
        values.put("fieldType", this.orgFieldTag.getFieldType());
        values.put("type", this.orgFieldTag.getType());
        values.put("createdBy", this.orgFieldTag.getCreatedBy());
        values.put("createdAt", this.orgFieldTag.getCreatedOn());
        values.put("isAppliedToAll", this.orgFieldTag.getIsAppliedToAll());
        return values;
    }

    /**
     * Returns {@link java.util.List} of {@link OrgFieldTag} instances
     *
     * @param context
     * @param orgID
     * @return
     */
    public static ArrayList<OrgFieldTag> getAllOrgFieldTagList(final Context context, final String orgID) {
        // Nothing here catches this, so an empty orgID reaches the caller as an exception. The
        // isAppliedToAll filter is passed as the text "1" because selection arguments are strings.
        // When nothing matches, the result is an empty list, never null.
        if (TextUtils.isEmpty(orgID)) {
            throw new NullPointerException("org id is null or empty ");
        }
        final Cursor cursor = context.getContentResolver().query(Tables.OrgFieldTagTable.CONTENT_URI, null,
                "organizationId =? AND isAppliedToAll =?",
                new String[]{orgID, String.valueOf(1)}, null);
        return buildOrgFieldTagList(cursor);
    }

    /**
     * Returns the list of {@link OrgFieldTag} instances read from {@link Cursor}
     *
     * @param cursor
     * @return
     */
    private static ArrayList<OrgFieldTag> buildOrgFieldTagList(final Cursor cursor) {
        // If reading a row fails, the exception is logged and the rows read so far are returned.
        // The cursor is closed in every case.
        final ArrayList<OrgFieldTag> userTagList = new ArrayList<OrgFieldTag>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final OrgFieldTag orgFieldTag = getOrgFieldTagFromCursor(cursor);
                    userTagList.add(orgFieldTag);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userTagList;
    }

    /**
     * Returns an instance of {@link OrgFieldTag}  from {@link Cursor}
     *
     * @param cursor
     * @return
     */
    public static OrgFieldTag getOrgFieldTagFromCursor(final Cursor cursor) {
        // Reads the row at the cursor's current position without moving or closing it; the caller
        // is responsible for both.
        final OrgFieldTag orgFieldTag = new OrgFieldTag();
        orgFieldTag.setRowId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        orgFieldTag.setTagId(cursor.getString(cursor.getColumnIndex("tagId")));
        orgFieldTag.setName(cursor.getString(cursor.getColumnIndex("name")));
        orgFieldTag.setOrganizationId(cursor.getString(cursor.getColumnIndex("organizationId")));
        orgFieldTag.setIsPublic(cursor.getInt(cursor.getColumnIndex("isPublic")));
        orgFieldTag.setFieldType(cursor.getInt(cursor.getColumnIndex("fieldType")));
        orgFieldTag.setType(cursor.getInt(cursor.getColumnIndex("type")));
        orgFieldTag.setCreatedBy(cursor.getString(cursor.getColumnIndex("createdBy")));
        orgFieldTag.setCreatedOn(cursor.getString(cursor.getColumnIndex("createdAt")));
        orgFieldTag.setIsAppliedToAll(cursor.getInt(cursor.getColumnIndex("isAppliedToAll")));
        return orgFieldTag;
    }

    /**
     * Saves the org field tag from JSON and links it to the user
     *
     * @param userTagJsonObj
     * @throws JSONException
     */
    public void updateItem(final JSONObject userTagJsonObj) throws JSONException {
        final String userId = (String) Utility.getJsonObjectValue(userTagJsonObj, "userId");


        // A JSON object without an "_id" makes getStoredOrgFieldTag throw NullPointerException
        // here, before anything is saved.
        OrgFieldTag orgFieldTagModel = getOrgFieldTagFromJson(userTagJsonObj);
        orgFieldTagModel.save(this.getContext());

        final UserFieldTagDAO userFieldTagDAO = new UserFieldTagDAO(this.getContext());
        // Looks up any existing link for this user and tag, so an existing link is reused rather
        // than replaced by a new UserFieldTag.
        UserFieldTag userFieldTag = userFieldTagDAO.getStoredUserFieldTag(this.getContext(), userId, orgFieldTagModel.getTagId());
        if (userFieldTag == null) {
            userFieldTag = new UserFieldTag();
        }

        userFieldTag.setTagId(orgFieldTagModel.getTagId());
        userFieldTag.setUserId(userId);
        userFieldTag.save(this.getContext());
    }

    /**
     * Merges the JSON onto the stored tag with the same "_id", or onto a new tag when none is
     * stored, and writes nothing itself. The fields set below replace the stored values.
     * isAppliedToAll is not read from JSON, so a stored tag keeps its value and its row id.
     */
    public OrgFieldTag getOrgFieldTagFromJson(final JSONObject userTagJsonObj) throws JSONException {
        final String tagId = (String) Utility.getJsonObjectValue(userTagJsonObj, "_id");
        final String userId = (String) Utility.getJsonObjectValue(userTagJsonObj, "userId");
        final String organizationID = (String) Utility.getJsonObjectValue(userTagJsonObj, "organizationID");
        final String name = (String) Utility.getJsonObjectValue(userTagJsonObj, "name");
        final String createdOn = (String) Utility.getJsonObjectValue(userTagJsonObj, "createdOn");
        final String createdBy = (String) Utility.getJsonObjectValue(userTagJsonObj, "createdBy");
        final int isPublic = Utility.getJsonObjectIntValue(userTagJsonObj, "isPublic");
        final int type = Utility.getJsonObjectIntValue(userTagJsonObj, "type");
        final int fieldType = Utility.getJsonObjectIntValue(userTagJsonObj, "fieldType");

        OrgFieldTag orgFieldTagModel = getStoredOrgFieldTag(this.getContext(), tagId);

        if (orgFieldTagModel == null) {
            orgFieldTagModel = new OrgFieldTag();
        }

        orgFieldTagModel.setTagId(tagId);
        orgFieldTagModel.setOrganizationId(organizationID);
        orgFieldTagModel.setName(name);
        orgFieldTagModel.setCreatedOn(createdOn);
        orgFieldTagModel.setCreatedBy(createdBy);
        orgFieldTagModel.setIsPublic(isPublic);
        orgFieldTagModel.setType(type);
        orgFieldTagModel.setFieldType(fieldType);

        return orgFieldTagModel;
    }

    /**
     * A null array leaves the table alone. An empty array still sends the delete, so the table
     * ends up empty.
     */
    public void updateItemAllFieldTag(final JSONArray jsonArray) throws JSONException {
        if (jsonArray != null) {
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // A delete with no selection targets every row. It is added first so that it cannot
            // remove the inserts that follow it in the same batch.
            final ContentProviderOperation.Builder deleteAllBuilder = ContentProviderOperation.newDelete(Tables.OrgFieldTagTable.CONTENT_URI);

            ops.add(deleteAllBuilder.build());

            for (int index = 0; index < jsonArray.length(); index++) {
                // An element that is not a JSON object makes getJSONObject throw before applyBatch
                // runs, so the table is left unchanged.
                final JSONObject jsonObject = jsonArray.getJSONObject(index);
                if (jsonObject != null) {
                    // Each lookup runs before the batch is applied, so it sees the old rows. A tag
                    // already stored with isAppliedToAll 1 is inserted again with 1, while a new
                    // tag gets the model's default.
                    OrgFieldTag orgFieldTag = getOrgFieldTagFromJson(jsonObject);
                    OrgFieldTagDAO orgFieldTagDAO = new OrgFieldTagDAO(this.getContext(), orgFieldTag);
                    final ContentProviderOperation.Builder orgFieldTagBuilder = ContentProviderOperation.newInsert(Tables.OrgFieldTagTable.CONTENT_URI);
                    orgFieldTagBuilder.withValues(orgFieldTagDAO.getContentValues());
                    ops.add(orgFieldTagBuilder.build());
                }
            }

            Utility.applyBatch(ops);
        }
    }


    /**
     * Matches by tagId only, not by organization, and returns the first matching row or null. An
     * empty tagId throws NullPointerException to the caller.
     */
    public OrgFieldTag getStoredOrgFieldTag(final Context context, final String tagId) {
        if (TextUtils.isEmpty(tagId)) {
            throw new NullPointerException("tagId id is null or empty");
        }
        final ContentResolver cr = context.getContentResolver();
        final Cursor cursor = cr.query(Tables.OrgFieldTagTable.CONTENT_URI, null, "tagId =? ", new String[]{tagId}, null);
        return buildOrgFieldTagFromCursor(cursor);
    }

    /**
     * Closes the cursor on every path. A failure while reading columns is logged rather than
     * thrown, and the method then returns null.
     */
    private OrgFieldTag buildOrgFieldTagFromCursor(final Cursor cursor) {
        OrgFieldTag orgFieldTagResult = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                orgFieldTagResult = getOrgFieldTagFromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return orgFieldTagResult;
    }
}
