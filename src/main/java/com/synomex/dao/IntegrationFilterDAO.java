/*
 * Stores filter criteria for each integration, scoped to the current user and organization, in the
 * integration filter table through the content resolver. An instance holds one IntegrationFilter,
 * which save, update, remove and getContentValues act on; update and remove target its row id.
 * Reads map rows through getIntegrationFilterFromCursor. updateIntegrationFilterItem looks up the
 * current user's filter for an integration, fills in the criteria, user and organization, and
 * passes it to the model's own save.
 */
package com.synomex.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.IntegrationFilter;

import java.util.ArrayList;

public class IntegrationFilterDAO extends BaseDAO {

    private IntegrationFilter integrationFilter;

    public IntegrationFilterDAO(Context context) {
        super(context);
        integrationFilter = new IntegrationFilter();
    }

    public IntegrationFilterDAO(Context context, IntegrationFilter integrationFilter) {
        super(context);
        this.integrationFilter = integrationFilter;
    }

    /**
     * Always inserts a new row. Returns its id, or -1 when no filter is held or the insert returns
     * null.
     */
    @Override
    public int save() throws Exception {
        int recordId = -1;
        if(integrationFilter != null){
          Uri rowUri = getContext().getContentResolver().insert(Tables.IntegrationFilterTable.CONTENT_URI, getContentValues());
            if(rowUri != null){
                recordId = (int) ContentUris.parseId(rowUri);
            }
        }
        return recordId;
    }

    @Override
    public void update() throws Exception {
        if(integrationFilter != null){
            getContext().getContentResolver().update(Tables.IntegrationFilterTable.CONTENT_URI, getContentValues(),
                                                     "_id =?",
                                                     new String[]{String.valueOf(integrationFilter.getRowId())});
        }
    }

    @Override
    public boolean remove() throws Exception {
        boolean status = false;
        if(integrationFilter != null){
            int rowCount = getContext().getContentResolver().delete(Tables.IntegrationFilterTable.CONTENT_URI,
                                                                    "_id =?",
                                                                    new String[]{String.valueOf(integrationFilter.getRowId())});
            status = rowCount > 0;
        }
        return status;
    }

    /**
     * _id is left out, so an insert gets a new row id.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("integrationId", integrationFilter.getIntegrationID());
        values.put("filterCriteria", integrationFilter.getFilterCriteria());
        values.put("authUserId", integrationFilter.getAuthUserId());
        values.put("organizationID", integrationFilter.getOrgId());
        return values;
    }

    /**
     * Reads the current row without moving the cursor. The projection must include these five
     * columns; getStoredIntegrationFilter passes null, which returns all of them.
     */
    public static IntegrationFilter getIntegrationFilterFromCursor(final Cursor cursor){
        IntegrationFilter integrationFilter = new IntegrationFilter();
        integrationFilter.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        integrationFilter.setIntegrationID(cursor.getString(cursor.getColumnIndex("integrationId")));
        integrationFilter.setFilterCriteria(cursor.getString(cursor.getColumnIndex("filterCriteria")));
        integrationFilter.setAuthUserId(cursor.getString(cursor.getColumnIndex("authUserId")));
        integrationFilter.setOrgId(cursor.getString(cursor.getColumnIndex("organizationID")));
        return integrationFilter;
    }

    /**
     * gets stored integration filter
     */
    public IntegrationFilter getStoredIntegrationFilter(Context context, final String intId){
        if(TextUtils.isEmpty(intId)) throw new NullPointerException("user id or org id is null or empty");
        ContentResolver cr = context.getContentResolver();
        String whereClause = "integrationId =? AND authUserId =? AND organizationID =?";

        Cursor cursor = cr.query(Tables.IntegrationFilterTable.CONTENT_URI, null, whereClause,
                                 new String[]{intId, AuthenticatedUser.currentUser().getUserId(),
                                 AuthenticatedUser.currentUser().getOrgID()},
                                 null);
        return buildIntegrationFilterFromCursor(cursor);
    }

    /**
     * Returns the first row only, or null for a null or empty cursor. The cursor is closed either
     * way.
     */
    private IntegrationFilter buildIntegrationFilterFromCursor(final Cursor cursor){
        IntegrationFilter integrationFilter = null;
        if(cursor != null){
            try{
            if(cursor.moveToFirst()){
                integrationFilter = getIntegrationFilterFromCursor(cursor);
            }}catch(Exception ex){
                ex.printStackTrace();
            }
            finally{
                if(cursor != null) cursor.close();
            }
        }
        return  integrationFilter;
    }

    /**
     * Returns an empty list, never null, when the cursor is null or has no rows, and closes the
     * cursor.
     */
    private static ArrayList<IntegrationFilter> buildIntegrationFilterList(final Cursor cursor){
        ArrayList<IntegrationFilter> integrationFilterArrayList = new ArrayList<IntegrationFilter>();
        if(cursor != null){
            try{
             if(cursor.moveToFirst()){
                do{
                    IntegrationFilter integrationFilter = getIntegrationFilterFromCursor(cursor);
                    integrationFilterArrayList.add(integrationFilter);
                }while(cursor.moveToNext());
             }}catch(Exception ex){
                ex.printStackTrace();
            }
             finally{
              if(cursor != null)
                 cursor.close();
            }

        }
        return integrationFilterArrayList;
    }

    /**
     * updates the stored integration filter, creating it if missing
     */
    public static void updateIntegrationFilterItem(final String integrationId, final String filterCriteriaJson){

        Context context = App.getInstance().getApplicationContext();
        AuthenticatedUser currentUser = AuthenticatedUser.currentUser();

        // The current user is checked here, before getStoredIntegrationFilter reads its ids.
        if(TextUtils.isEmpty(integrationId) || TextUtils.isEmpty(filterCriteriaJson) || currentUser == null)return;
        try{

            IntegrationFilterDAO integrationFilterDAO = new IntegrationFilterDAO(context);
            IntegrationFilter filter = integrationFilterDAO.getStoredIntegrationFilter(context, integrationId);

            // A stored filter keeps the row id read from the cursor; a new one starts without one.
            if(filter == null){
                  filter = new IntegrationFilter();
            }

            // All four fields are set, so the saved filter matches the selection used by
            // getStoredIntegrationFilter next time.
            filter.setIntegrationID(integrationId);
            filter.setFilterCriteria(filterCriteriaJson);
            filter.setAuthUserId(currentUser.getUserId());
            filter.setOrgId(currentUser.getOrgID());
            filter.save(context);

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }
}
