/*
 * Reads and writes the reaction table through the content resolver, one row per shortcode on a
 * message, each with a count and a display order. updateItem drives the main path: it looks up the
 * stored row for a shortcode and message, creates it or changes its count, saves it, and then uses
 * ReactionDetailsDAO to add or delete the matching per-user row, keyed by the reaction's row id.
 * save, update and remove act on the held reaction field, while the static helpers query, count,
 * clear or batch-apply without it.
 */
package com.synomex.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.Tables;
import com.synomex.model.dto.Reaction;
import com.synomex.model.dto.ReactionDetails;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//Reaction table
public class ReactionDAO extends BaseDAO {

    /**
     * Reaction that save, update and remove use; updateItem replaces it.
     */
    Reaction reaction;

    public ReactionDAO(Context context) {
        super(context);
        reaction = new Reaction();
    }

    public ReactionDAO(Context context, Reaction reaction) {
        super(context);
        this.reaction = reaction;
    }

    public Reaction getReaction() {
        return reaction;
    }

    public void updateItem(JSONObject jsonObject, String messageId) throws JSONException {
        updateItem(jsonObject, messageId, false);
    }

    /**
     * With isSN set, values come from the keys "0", "1" and "2" instead of "shortcode", "userId"
     * and "serverId"; a missing server id gives 0. An empty shortcode or message id makes
     * getStoredReaction throw inside the try, so the error is only printed and nothing is stored.
     */
    public void updateItem(JSONObject jsonObject, String messageId, boolean isSN) throws JSONException {
        String reaction = (String) Utility.getJsonObjectValue(jsonObject, isSN ? "0" : "shortcode");
        String userId = (String) Utility.getJsonObjectValue(jsonObject, isSN ? "1" : "userId");
        int serverId = jsonObject.has(isSN ? "2" : "serverId") ? jsonObject.getInt(isSN ? "2" : "serverId") : 0;
        ReactionDetailsDAO reactionDetailsDAO = new ReactionDetailsDAO(getContext());
        ReactionDetails reactionDetails = null;
        try {
            this.reaction = getStoredReaction(getContext(), reaction, messageId);
            if (this.reaction == null) {
                // A new reaction starts at count 1; reactionDetails stays null, so the user's
                // details row is added below.
                this.reaction = new Reaction();
                this.reaction.setMessageId(messageId);
                this.reaction.setReaction(reaction);
                this.reaction.setDisplayOrderId(serverId);
                this.reaction.setCount(1);
            } else {
                // An existing reaction by this user toggles it off, otherwise the count grows
                reactionDetails = reactionDetailsDAO.getStoredReactionDetails(getContext(), userId, (int) this.reaction.getRowId());
                // Example: a stored count of 3 becomes 2 and the user's details row is deleted if
                // that user already reacted, or becomes 4 if not. A count can reach 0 and is still
                // passed to save; getTotalCountOfReaction skips such rows.
                int count = reactionDetails != null ? this.reaction.getCount() - 1 : this.reaction.getCount() + 1;
                if (reactionDetails != null) {
                    reactionDetails.delete(getContext());
                }
                this.reaction.setCount(count);
            }
            this.reaction.save(getContext());
            // Null means the user had no details row here, so a row linking the user to the
            // reaction's row id is created. After a toggle-off the deleted object is non-null, so
            // nothing is re-added. The row id is read after the reaction's save call.
            if (reactionDetails == null) {
                reactionDetails = new ReactionDetails();
                reactionDetails.setUserId(userId);
                reactionDetails.setReactionId((int) this.reaction.getRowId());
                reactionDetails.save(getContext());
                this.reaction.setReactionDetails(reactionDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int save() throws Exception {
        // -1 when there is no reaction or the insert returns no URI; otherwise the id parsed from
        // the URI's last segment, narrowed to int.
        int rowId = -1;
        if (this.reaction != null) {
            Uri uri = getContext().getContentResolver().insert(Tables.ReactionTable.CONTENT_URI, getContentValue());
            if (uri != null)
                rowId = (int) (ContentUris.parseId(uri));
        }
        return rowId;
    }

    @Override
    public void update() throws Exception {
        // Matches by the reaction's row id, so the reaction must already hold one; all four value
        // columns are overwritten.
        if (this.reaction != null) {
            getContext().getContentResolver().update(Tables.ReactionTable.CONTENT_URI, getContentValue()
                    , "_id =?", new String[]{String.valueOf(this.reaction.getRowId())});
        }
    }

    @Override
    public boolean remove() throws Exception {
        if (this.reaction != null) {
            return getContext().getContentResolver().delete(Tables.ReactionTable.CONTENT_URI
                    , "_id =?", new String[]{String.valueOf(this.reaction.getRowId())}) > 0;
        }
        return false;
    }


    /**
     * A null selection deletes every reaction row of every message; the result is true if any row
     * was deleted.
     */
    public static boolean removeAll(Context context) {
        return context.getContentResolver().delete(Tables.ReactionTable.CONTENT_URI, null, null) > 0;
    }

    public static boolean removeAll(Context context, String messageId) {
        return context.getContentResolver().delete(Tables.ReactionTable.CONTENT_URI
                , "messageID =?", new String[]{messageId}) > 0;
    }

    /**
     * _id is left out, so an update keeps the key and an insert leaves it to the provider.
     */
    private ContentValues getContentValue() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("reaction", this.reaction.getReaction());
        contentValues.put("messageID", this.reaction.getMessageId());
        contentValues.put("count", this.reaction.getCount());
        contentValues.put("displayOrder", this.reaction.getDisplayOrderId());
        return contentValues;
    }

    /**
     * Throws for an empty message id; otherwise returns all of the message's reactions, or an
     * empty list when none match.
     */
    public static ArrayList<Reaction> getStoredReactionList(Context context, String messageId) {
        if (TextUtils.isEmpty(messageId))
            throw new NullPointerException("message id is null or empty");

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Tables.ReactionTable.CONTENT_URI, null, "messageID =?", new String[]{messageId}, null);
        return buildReactionListFromCursor(cursor);
    }

    /**
     * Both arguments must be non-empty or NullPointerException is thrown; returns null when no row
     * matches.
     */
    public Reaction getStoredReaction(Context context, String reaction, String messageId) {
        if (TextUtils.isEmpty(reaction))
            throw new NullPointerException("reaction is null or empty");
        if (TextUtils.isEmpty(messageId))
            throw new NullPointerException("message Id is null or empty");

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Tables.ReactionTable.CONTENT_URI, null, "reaction =? AND messageID =?", new String[]{reaction, messageId}, null);
        return buildReactionFromCursor(cursor);
    }

    /**
     * A read failure is printed and the rows read so far are returned; the cursor is closed either
     * way.
     */
    private static ArrayList<Reaction> buildReactionListFromCursor(Cursor cursor) {
        ArrayList<Reaction> reactionList = null;
        try {
            reactionList = new ArrayList<Reaction>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    reactionList.add(getReactionFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return reactionList;
    }

    /**
     * Only the first matching row is read; returns null for a null or empty cursor.
     */
    private Reaction buildReactionFromCursor(Cursor cursor) {
        Reaction reaction = null;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    reaction = getReactionFromCursor(cursor);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return reaction;
    }

    /**
     * Expects a cursor already on a row and neither moves nor closes it; columns are found by
     * name.
     */
    public static Reaction getReactionFromCursor(Cursor cursor) {
        Reaction reactionDB = new Reaction();
        int index = 0;
        reactionDB.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        index = cursor.getColumnIndex("reaction");
        reactionDB.setReaction(cursor.getString(index));
        index = cursor.getColumnIndex("messageID");
        reactionDB.setMessageId(cursor.getString(index));
        index = cursor.getColumnIndex("count");
        reactionDB.setCount(cursor.getInt(index));
        index = cursor.getColumnIndex("displayOrder");
        reactionDB.setDisplayOrderId(cursor.getInt(index));
        return reactionDB;
    }

    /**
     * Counts the message's rows with a positive count, not the sum of the counts: rows with counts
     * 2, 0 and 1 give 2. An empty message id or a query failure gives 0. It uses the application
     * context, so no instance is needed.
     */
    public static int getTotalCountOfReaction(String messageId) {
        int count = 0;
        Cursor cursor = null;
        ContentResolver contentResolver = App.getInstance().getApplicationContext().getContentResolver();
        try {
            if (!TextUtils.isEmpty(messageId)) {
                cursor = contentResolver.query(Tables.ReactionTable.CONTENT_URI, new String[]{"count(messageID) AS COUNT"}
                        , "messageID =? AND count > 0", new String[]{messageId}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(cursor.getColumnIndex("COUNT"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * A null list is ignored; remote and operation failures are printed, not rethrown, so callers
     * cannot tell whether the batch ran.
     */
    public static void applyBatch(ArrayList<ContentProviderOperation> contentProviderOperations) {
        if (contentProviderOperations != null) {
            try{
                App.getInstance().getContentResolver().applyBatch(
                        "com.gwcc.database",
                        contentProviderOperations);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            } catch (OperationApplicationException ex) {
                ex.printStackTrace();
            }
        }
    }
}
