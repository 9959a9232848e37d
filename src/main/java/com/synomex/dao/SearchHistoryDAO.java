/*
 * Persists search history entries, each a search text with a score, through the content resolver.
 * save, update and remove work on the held SearchHistory field, and lookups return the first
 * matching row. getAllSearchHistory lists entries by score while leaving out filter-style
 * searches. updateItemAllSearchHistory swaps the whole table for a server list in one batch of
 * operations.
 */
package com.synomex.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.synomex.database.Tables;
import com.synomex.model.SearchHistory;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHistoryDAO extends BaseDAO {
    /**
     * Entry that save, update, remove and getContentValues act on; the one-argument constructor
     * leaves it null.
     */
    SearchHistory searchHistory;

    public SearchHistoryDAO(Context context) {
        super(context);
    }

    public SearchHistoryDAO(Context context, SearchHistory searchHistory) {
        super(context);
        this.searchHistory = searchHistory;
    }

    /**
     * Needs searchHistory to be set and the insert to return a URI, because getContentValues reads
     * the field and parseId reads the URI's last segment; unlike update and remove, there is no
     * null check here.
     */
    @Override
    public int save() throws Exception {
        ContentResolver contentResolver = getContext().getContentResolver();

        Uri insertUri = contentResolver.insert(Tables.SearchHistoryTable.CONTENT_URI, getContentValues());
        return (int) ContentUris.parseId(insertUri);
    }

    @Override
    public void update() throws Exception {
        if (this.searchHistory != null) {
            getContext().getContentResolver().update(Tables.SearchHistoryTable.CONTENT_URI,
                    getContentValues(),
                    "_id =?",
                    new String[]{String.valueOf(this.searchHistory.get_id())});
        }
    }

    @Override
    public boolean remove() throws Exception {
        if (this.searchHistory != null) {
            return getContext().getContentResolver().delete(Tables.SearchHistoryTable.CONTENT_URI,
                    "_id =?",
                    new String[]{String.valueOf(this.searchHistory.get_id())}) > 0;
        }
        return false;
    }

    /**
     * Exact match on searchText; returns the first matching entry or null.
     */
    public SearchHistory getStoredSearchkey(Context context, String searchKey) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Tables.SearchHistoryTable.CONTENT_URI, null,
                "searchText =? ", new String[]{searchKey}, null);
        return buildSearchHistoryFromCursor(cursor);
    }

    private SearchHistory buildSearchHistoryFromCursor(Cursor cursor) {
        SearchHistory searchHistory = null;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    searchHistory = getSearchHistoryFromCursor(cursor);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return searchHistory;
    }

    /**
     * _id is left out, so updates keep the key and inserts leave it to the provider.
     */
    protected ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("searchText", this.searchHistory.getSearchText());
        contentValues.put("searchKeyScore", this.searchHistory.getSearchKeyScore());
        return contentValues;
    }

    public static ArrayList<Object> getAllSearchHistory(Context context) {
        // Leaves out searches that use filter keywords
        String where = "searchText NOT LIKE ? AND "
                + "searchText NOT LIKE ? AND "
                + "searchText NOT LIKE ? AND "
                + "searchText NOT LIKE ?";
        // The % wildcards match the keyword anywhere in the text, so a search such as "report
        // from:team" is left out while "report" is kept. Results come highest score first.
        String[] whereArgs = {"%from:%", "%to:%", "%in:%", "%has:%"};
        // loadInBackground runs the query on the calling thread, so this call blocks.
        CursorLoader cursorLoader = new CursorLoader(context, Tables.SearchHistoryTable.CONTENT_URI, null, where, whereArgs
                , "searchKeyScore DESC");
        return buildSearchHistoryList(cursorLoader.loadInBackground());
    }

    /**
     * Items are SearchHistory objects in an Object list. A null or empty cursor gives an empty
     * list, and the cursor is always closed.
     */
    private static ArrayList<Object> buildSearchHistoryList(Cursor cursor) {
        ArrayList<Object> searchHistoryArrayList = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    searchHistoryArrayList.add(getSearchHistoryFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return searchHistoryArrayList;
    }

    /**
     * Reads the current row by column name without moving or closing the cursor.
     */
    public static SearchHistory getSearchHistoryFromCursor(Cursor cursor) {
        SearchHistory searchHistoryModel = new SearchHistory();
        int index = 0;
        searchHistoryModel.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
        index = cursor.getColumnIndex("searchText");
        searchHistoryModel.setSearchText(cursor.getString(index));
        index = cursor.getColumnIndex("searchKeyScore");
        searchHistoryModel.setSearchKeyScore(cursor.getString(index));
        return searchHistoryModel;
    }

    /**
     * A missing "data" array leaves the table unchanged. The JSON key "searchKey" fills the
     * searchText column.
     */
    public void updateItemAllSearchHistory(JSONObject jsonObject) throws JSONException {
        try {
            JSONArray jsonArray = (JSONArray) Utility.getJsonObjectValue(jsonObject, "data");
            if (jsonArray != null) {
                // Replaces the whole stored history with the received list
                ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
                // The delete with no selection is queued ahead of every insert, so when the list
                // is applied in order it clears the old history before the new rows arrive.
                contentProviderOperations.add(ContentProviderOperation.newDelete(Tables.SearchHistoryTable.CONTENT_URI).build());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject searchKeyJSONObj = jsonArray.getJSONObject(i);
                    String searchText = (String) Utility.getJsonObjectValue(searchKeyJSONObj, "searchKey");
                    String searchKeyScore = (String) Utility.getJsonObjectValue(searchKeyJSONObj, "searchKeyScore");
                    contentProviderOperations.add(ContentProviderOperation.newInsert(Tables.SearchHistoryTable.CONTENT_URI)
                            .withValue("searchText", searchText)
                            .withValue("searchKeyScore", searchKeyScore)
                            .build());
                }
                // The batch is applied only after every element has been read, so an error in any
                // element skips it and the stored history stays as it was.
                Utility.applyBatch(contentProviderOperations);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
