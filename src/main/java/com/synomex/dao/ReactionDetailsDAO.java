/*
 * Stores which user gave which reaction: each row of the reaction details table pairs a user id
 * with a reaction row id. ReactionDAO.updateItem calls getStoredReactionDetails to decide whether
 * a user is toggling a reaction off, while updateItem here finds or creates a row from JSON and
 * saves it. Cursor rows become ReactionDetails through getReactionDetailsFromCursor, and the build
 * helpers close the cursor when done.
 */
package com.synomex.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.synomex.database.Tables;
import com.synomex.model.dto.Reaction;
import com.synomex.model.dto.ReactionDetails;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactionDetailsDAO extends BaseDAO {
    /**
     * Row that save, update and remove act on; updateItem replaces it.
     */
    ReactionDetails reactionDetails;

    public ReactionDetailsDAO(Context context) {
        super(context);
        reactionDetails = new ReactionDetails();
    }

    public ReactionDetailsDAO(Context context, ReactionDetails reactionDetails) {
        super(context);
        this.reactionDetails = reactionDetails;
    }

    /**
     * Finds the row for the JSON userId on this reaction, or starts a new one, then sets both
     * fields and saves it. Negative reaction ids are skipped. An empty userId makes the lookup
     * throw NullPointerException, which is not caught here.
     */
    public void updateItem(JSONObject jsonObject, int reactionId) throws JSONException {
        if (reactionId >= 0) {
            String userId = (String) Utility.getJsonObjectValue(jsonObject, "userId");
            this.reactionDetails = getStoredReactionDetails(getContext(), userId, reactionId);
            if (this.reactionDetails == null)
                this.reactionDetails = new ReactionDetails();
            this.reactionDetails.setUserId(userId);
            this.reactionDetails.setReactionId(reactionId);
            this.reactionDetails.save(getContext());
        }
    }

    @Override
    public int save() throws Exception {
        int rowId = -1;
        // -1 when there is no row object or the insert returns no URI; otherwise the parsed new
        // id, narrowed to int.
        if (this.reactionDetails != null) {
            Uri uri = getContext().getContentResolver().insert(Tables.ReactionDetailsTable.CONTENT_URI, getContentValue());
            if (uri != null)
                rowId = (int) (ContentUris.parseId(uri));
        }
        return rowId;
    }

    @Override
    public void update() throws Exception {
        // Rewrites both columns of the row whose _id matches the object's row id.
        if (this.reactionDetails != null) {
            getContext().getContentResolver().update(Tables.ReactionDetailsTable.CONTENT_URI, getContentValue()
                    , "_id =?", new String[]{String.valueOf(this.reactionDetails.getRowId())});
        }
    }

    @Override
    public boolean remove() throws Exception {
        if (this.reactionDetails != null) {
            return getContext().getContentResolver().delete(Tables.ReactionDetailsTable.CONTENT_URI
                    , "_id =?", new String[]{String.valueOf(this.reactionDetails.getRowId())}) > 0;
        }
        return false;
    }

    private ContentValues getContentValue() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("reactionID", this.reactionDetails.getReactionId());
        contentValues.put("userID", this.reactionDetails.getUserId());
        return contentValues;
    }

    /**
     * An empty userId throws even when reactionId is -1. A reactionId of exactly -1 skips the
     * query and returns null, which ReactionDAO.updateItem reads as no prior reaction. Any other
     * id is queried, and the first match, if there is one, is returned.
     */
    public ReactionDetails getStoredReactionDetails(Context context, String userId, int reactionId) {
        ReactionDetails reactionDetails = null;
        if (TextUtils.isEmpty(userId)) {
            throw new NullPointerException("userId or is null or empty");
        }
        if (reactionId != -1) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(Tables.ReactionDetailsTable.CONTENT_URI, null, "userID =? AND reactionID =?", new String[]{userId, String.valueOf(reactionId)}, null);
            reactionDetails = buildReactionDetailsFromCursor(cursor);
        }
        return reactionDetails;
    }

    private ReactionDetails buildReactionDetailsFromCursor(Cursor cursor) {
        ReactionDetails details = null;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    details = getReactionDetailsFromCursor(cursor);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return details;
    }

    /**
     * Reads the row the cursor is on, by column name; it neither moves nor closes the cursor.
     */
    public static ReactionDetails getReactionDetailsFromCursor(Cursor cursor) {
        ReactionDetails reactionDetails = new ReactionDetails();
        int index = 0;
        reactionDetails.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        index = cursor.getColumnIndex("reactionID");
        reactionDetails.setReactionId(cursor.getInt(index));
        index = cursor.getColumnIndex("userID");
        reactionDetails.setUserId(cursor.getString(index));
        return reactionDetails;
    }

    /**
     * Always returns a list, empty for a null or empty cursor; on a read failure it keeps the rows
     * read so far. The cursor is closed in every case.
     */
    public static ArrayList<ReactionDetails> buildReactionDetailsListFromCursor(Cursor cursor) {
        ArrayList<ReactionDetails> reactionDetailsArrayList = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    reactionDetailsArrayList.add(getReactionDetailsFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return reactionDetailsArrayList;
    }

    /**
     * loadInBackground runs the query on the calling thread and returns the cursor directly, so
     * this call blocks until the rows are read. The reaction must be non-null and is matched by
     * its row id.
     */
    public static ArrayList<ReactionDetails> getStoredReactionDetailsListForReaction(Context context, Reaction reaction) {
        CursorLoader cursorLoader = new CursorLoader(context, Tables.ReactionDetailsTable.CONTENT_URI
                , null, "reactionID =?"
                , new String[]{String.valueOf(reaction.getRowId())}, null);
        return buildReactionDetailsListFromCursor(cursorLoader.loadInBackground());
    }

}
