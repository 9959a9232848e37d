/*
 * Reads and writes toolbar menu rows through the app's content provider, and turns server JSON
 * into ToolbarMenu models. An instance wraps one ToolbarMenu. save, update and remove act on it,
 * with update and remove matching the table _id held in its rowId, while getContentValues maps its
 * fields onto columns. Rows become models through getToolbarMenuFromCursor, which serves both the
 * sorted full list and the single lookup by ToolbarMenuId. JSON input goes either one item at a
 * time through the model's own save, or as a whole array into one batch that first deletes every
 * row and then inserts the new set.
 */
package com.synomex.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.database.Tables;
import com.synomex.model.ToolbarMenu;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Name: ToolbarMenuDAO
 * Extends Base DAO
 * Purpose: ToolbarMenu contains Save and Update records.
 *
 */
public class ToolbarMenuDAO extends BaseDAO {

    Context mContext;
    /**
     * The record that save, update, remove and getContentValues act on. The one-argument
     * constructor starts it as an empty ToolbarMenu, so it is null only when null is passed to the
     * two-argument constructor.
     */
    ToolbarMenu toolbarMenu;

    public ToolbarMenuDAO(Context context) {
        super(context);
        mContext = context;
        toolbarMenu = new ToolbarMenu();
    }

    public ToolbarMenuDAO(Context context,
                          ToolbarMenu toolbarMenu) {
        super(context);

        mContext = context;
        this.toolbarMenu = toolbarMenu;
    }

    @Override
    public int save() throws Exception{
        // Stays -1 when the model is null or the insert returns no URI. Otherwise it is the id at
        // the end of the URI, so a returned URI ending in /12 gives 12.
        int insertedId = -1;

        if(toolbarMenu != null) {
            Uri insertedUri = getContext().getContentResolver().insert(Tables.ToolbarMenuTable.CONTENT_URI,
                    getContentValues());

            if (insertedUri != null) {
                insertedId = (int) ContentUris.parseId(insertedUri);
            }
        }

        return insertedId;
    }


    @Override
    public void update() throws Exception{
        if(toolbarMenu != null) {
            // Matches on the table _id taken from rowId, not on ToolbarMenuId, so a row changes
            // only if the model's rowId matches a stored row.
            getContext().getContentResolver().update(Tables.ToolbarMenuTable.CONTENT_URI,
                    getContentValues(),
                    "_id =?",
                    new String[]{String.valueOf(toolbarMenu.getRowId())});
        }
    }

    @Override
    public boolean remove() throws Exception {
        // True only when at least one row was deleted. A null model, or a rowId that matches no
        // row, gives false.
        return toolbarMenu == null ? false : getContext().getContentResolver().delete(Tables.ToolbarMenuTable.CONTENT_URI,
                "_id =?",
                new String[] {String.valueOf(toolbarMenu.getRowId())}) > 0;
    }

    /**
     * Leaves out _id, so the row id is never written here and inserts get whatever id the table
     * assigns. Expects toolbarMenu to be non-null; save and update call it only after checking.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("ToolbarMenuId", toolbarMenu.getToolbarId());
        values.put("createdOn", toolbarMenu.getCreatedOn());
        values.put("icon", toolbarMenu.getIcon());
        values.put("integrationID", toolbarMenu.getIntegrationID());
        values.put("label", toolbarMenu.getLabel());
        values.put("name", toolbarMenu.getName());
        values.put("nativAppFunction", toolbarMenu.getNativAppFunction());
        values.put("redirectAppFunction", toolbarMenu.getRedirectAppFunction());
        values.put("updatedOn", toolbarMenu.getUpdatedOn());
        values.put("sort", toolbarMenu.getSortOrder());

        return values;
    }

   public static ArrayList<ToolbarMenu> getAllToolbarMenuList(Context context) {
        ArrayList<ToolbarMenu> toolbarMenuList;

        // The null projection returns every column, which getToolbarMenuFromCursor reads. Rows
        // come back ordered by sort, so sort values 3, 1, 2 give list order 1, 2, 3.
        Cursor cursor = context.getContentResolver().query(Tables.ToolbarMenuTable.CONTENT_URI,
                null, null, null, "sort ASC ");

        toolbarMenuList = buildToolbarMenuList(cursor);

        return toolbarMenuList;
    }

    private static ArrayList<ToolbarMenu> buildToolbarMenuList(Cursor cursor) {
        ArrayList<ToolbarMenu> toolbarMenuList = new ArrayList<>();

        // Any exception while reading is printed and the rows read so far are returned. A null or
        // empty cursor gives an empty list, and the cursor is closed in every case.
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ToolbarMenu toolbarMenu = getToolbarMenuFromCursor(cursor);

                        toolbarMenuList.add(toolbarMenu);
                    } while (cursor.moveToNext());
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return toolbarMenuList;
    }

    /**
     * Reads only the row the cursor already sits on and neither moves nor closes it; the caller
     * positions and closes the cursor.
     */
    public static ToolbarMenu getToolbarMenuFromCursor(Cursor cursor) {
        ToolbarMenu toolbarMenuModel = new ToolbarMenu();

        toolbarMenuModel.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        toolbarMenuModel.setToolbarId(cursor.getString(cursor.getColumnIndex("ToolbarMenuId")));
        toolbarMenuModel.setCreatedOn(cursor.getString(cursor.getColumnIndex("createdOn")));
        toolbarMenuModel.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
        toolbarMenuModel.setIntegrationID(cursor.getString(cursor.getColumnIndex("integrationID")));
        toolbarMenuModel.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        toolbarMenuModel.setName(cursor.getString(cursor.getColumnIndex("name")));
        toolbarMenuModel.setNativAppFunction(cursor.getString(cursor.getColumnIndex("nativAppFunction")));
        toolbarMenuModel.setRedirectAppFunction(cursor.getString(cursor.getColumnIndex("redirectAppFunction")));
        toolbarMenuModel.setUpdatedOn(cursor.getString(cursor.getColumnIndex("updatedOn")));
        toolbarMenuModel.setSortOrder(cursor.getInt(cursor.getColumnIndex("sort")));

        return toolbarMenuModel;
    }

    public void updateToolbarMenuItem(JSONObject toolBarMenuJsonObj) throws JSONException {
        ToolbarMenu ToolbarMenuModel = getToolbarMenuFromJson(toolBarMenuJsonObj);
        ToolbarMenuModel.save(getContext());
    }

    public ToolbarMenu getToolbarMenuFromJson(JSONObject toolbarMenuJsonObj) throws JSONException {
        // The JSON _id is the server's id and goes to the ToolbarMenuId column, not to the table's
        // own _id. Likewise, mobileIcon fills icon.
        String toolbarID = (String) Utility.getJsonObjectValue(toolbarMenuJsonObj, "_id");
        String createdOn = (String) Utility.getJsonObjectValue(toolbarMenuJsonObj, "createdOn");
        String icon = (String) Utility.getJsonObjectValue(toolbarMenuJsonObj, "mobileIcon");
        String integrationID = (String) Utility.getJsonObjectValue(toolbarMenuJsonObj, "integrationID");
        String label = (String) Utility.getJsonObjectValue(toolbarMenuJsonObj, "label");
        String name = (String) Utility.getJsonObjectValue(toolbarMenuJsonObj, "name");
        String nativAppFunction = (String) Utility.getJsonObjectValue(toolbarMenuJsonObj, "nativAppFunction");
        String redirectAppFunction = (String) Utility.getJsonObjectValue(toolbarMenuJsonObj, "redirectAppFunction");
        String updatedOn = (String) Utility.getJsonObjectValue(toolbarMenuJsonObj, "updatedOn");

        int sort = Utility.getJsonObjectIntValue(toolbarMenuJsonObj, "sort");

        // Reuses the stored row with the same ToolbarMenuId when one exists, so the result keeps
        // that row's rowId; otherwise a fresh model is used. A null or empty id makes
        // getStoredToolbarMenu throw before any field is set.
        ToolbarMenu toolbarMenuModel = getStoredToolbarMenu(getContext(),
                toolbarID);

        if (toolbarMenuModel == null) {
            toolbarMenuModel = new ToolbarMenu();
        }

        toolbarMenuModel.setToolbarId(toolbarID);
        toolbarMenuModel.setCreatedOn(createdOn);
        toolbarMenuModel.setIcon(icon);
        toolbarMenuModel.setIntegrationID(integrationID);
        toolbarMenuModel.setLabel(label);
        toolbarMenuModel.setName(name);
        toolbarMenuModel.setNativAppFunction(nativAppFunction);
        toolbarMenuModel.setRedirectAppFunction(redirectAppFunction);
        toolbarMenuModel.setUpdatedOn(updatedOn);
        toolbarMenuModel.setSortOrder(sort);

        return toolbarMenuModel;
    }


    public void updateAllToolbarMenus(JSONArray toolbarMenuJSArr) throws JSONException {
        if (toolbarMenuJSArr != null) {
            JSONObject jsonObject;

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // A delete with no selection, placed first so the batch clears the table before the
            // new rows are inserted. With an empty array, the batch holds only this delete.
            ops.add(ContentProviderOperation.newDelete(Tables.ToolbarMenuTable.CONTENT_URI).build());

            for (int i = 0; i < toolbarMenuJSArr.length(); i++) {
                try {
                    // Null entries are skipped. An entry that fails, such as one with an empty
                    // _id, is printed and skipped, while the remaining entries still go into the
                    // batch.
                    if (!toolbarMenuJSArr.isNull(i)) {
                        jsonObject = toolbarMenuJSArr.getJSONObject(i);
                        ToolbarMenu toolbarMenu = getToolbarMenuFromJson(jsonObject);
                        // A throwaway DAO used only to reach getContentValues. Because those
                        // values leave out _id, any rowId found by the lookup is not carried into
                        // the insert.
                        ToolbarMenuDAO toolbarMenuDAO = new ToolbarMenuDAO(getContext(), toolbarMenu);

                        ops.add(ContentProviderOperation.newInsert
                                (Tables.ToolbarMenuTable.CONTENT_URI)
                                .withValues(toolbarMenuDAO.getContentValues())
                                .build());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            Utility.applyBatch(ops);
        }
    }


    /**
     * Fetch the Existing Toolbar Menu by Toolbar id
     */
    public ToolbarMenu getStoredToolbarMenu(Context context, String toolbarMenuId) {

        // Thrown as NullPointerException even for an empty string.
        if(TextUtils.isEmpty(toolbarMenuId)) {
            throw new NullPointerException("toolbarMenuId id is null or empty");
        }

        ToolbarMenu toolbarMenu;
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(Tables.ToolbarMenuTable.CONTENT_URI,
                null,
                "ToolbarMenuId =? ",
                new String[]{toolbarMenuId},
                null);

        // If several rows share the id, only the first row the cursor returns is used; no match
        // gives null.
        toolbarMenu = buildToolbarMenuFromCursor(cursor);

        return toolbarMenu;
    }

    private ToolbarMenu buildToolbarMenuFromCursor(Cursor cursor) {
        ToolbarMenu toolbarMenu = null;

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    toolbarMenu = getToolbarMenuFromCursor(cursor);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return toolbarMenu;
    }
}
