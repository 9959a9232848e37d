/*
 * Moves integration records between JSON, an Integration model and the integration table, which it
 * reaches through the content resolver. An instance holds one Integration, and save, update,
 * remove and getContentValue all act on it. That model comes from a constructor, or in the JSON
 * constructor from the stored row for the JSON's integrationID with the JSON fields merged over
 * it. Read methods query the table and turn each row into a new Integration through
 * getIntegrationFromCursor, so the columns read there must match those written by getContentValue.
 * Static helpers record custom app versions from a JSON array, build the JSON list of custom app
 * versions, and set or clear the secret, token and expiry columns.
 */
package com.synomex.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.IntegrationCommand;
import com.synomex.model.dto.Integration;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationDAO extends BaseDAO {

    /**
     * The record that save, update, remove and getContentValue act on; updateIntegration and
     * getLatestCreatedIntegration replace it.
     */
    private Integration integration;
    /**
     * Its two placeholders take the integration id first and the user id second, as
     * getConfiguredIntegrationDetails passes them.
     */
    private String whereClause = "integrationId =? AND authUserId =?";

    public IntegrationDAO(Context context) {
        super(context);
        // An empty model keeps the field non-null, so getLatestCreatedIntegration returns this
        // empty model rather than null when the table has no rows.
        integration = new Integration();
    }

    public IntegrationDAO(final Context context, final Integration integration) {
        super(context);
        this.integration = integration;
    }

    /**
     * Throws if the JSON is null or lacks integrationID, because updateIntegration reads that key
     * with getString.
     */
    public IntegrationDAO(Context context, JSONObject jsonObject) throws Exception {
        super(context);
        updateIntegration(jsonObject);
    }

    public Integration getIntegration() {
        return integration;
    }

    /**
     * Merges the JSON over the row already stored for the same integrationID, so fields that are
     * empty or missing in the JSON keep their stored values.
     */
    private void updateIntegration(JSONObject integrationJsonObj) throws Exception {
        if(integrationJsonObj == null)throw new IllegalArgumentException("Invalid JSON object");

        String integrationID = integrationJsonObj.getString("integrationID");

        String integrationName = (String) Utility.getJsonObjectValue(integrationJsonObj, "name");

        // Empty when the key is missing; an empty value keeps the stored config URL.
        String apiURL = integrationJsonObj.has("apiURL") ?
                        integrationJsonObj.getString("apiURL") : "" ;
        String index  =  (String) Utility.getJsonObjectValue(integrationJsonObj, "index");
        boolean isOAuth =  Utility.getJsonObjectBooleanValue(integrationJsonObj, "isOauth");
        String  label = (String) Utility.getJsonObjectValue(integrationJsonObj, "label");
        String  mobileIcon = (String) Utility.getJsonObjectValue(integrationJsonObj, "mobileIcon");
        int sort = Utility.getJsonObjectIntValue(integrationJsonObj, "sort");
        int appVer = Utility.getJsonObjectIntValue(integrationJsonObj, "ver");

        // Defaults to 0 when missing, and the value is always written, so a payload without this
        // key resets a stored header flag to 0.
        int hideMobileHeader = integrationJsonObj.has("hideMobileHeader") ?
                Utility.getJsonObjectIntValue(integrationJsonObj, "hideMobileHeader") : 0;

        // A failed lookup is logged and then handled like a missing row, and a fresh Integration
        // is created below.
        try{
            integration = getIntegrationDetails(integrationID);
        }catch (Exception ex){ex.printStackTrace();
            KinsisLog.sendExceptionLog("IntegrationDAO :: updateIntegration :: "+ex.getMessage());}
        if(this.integration == null) integration = new Integration();
        integration.setIntegrationName(integrationName);
        integration.setIntegrationId(integrationID);
        // The comparison runs before the version is overwritten. Stored 3 with ver 4 sets the flag
        // and stores 4. Stored 3 with ver 0 also sets the flag but keeps 3, because only positive
        // versions are written.
        integration.setAppVerChanged(appVer != integration.getAppVersion());
        if(appVer > 0)
            integration.setAppVersion(appVer);
        if(!TextUtils.isEmpty(apiURL)) integration.setConfigURL(apiURL);
        if(!TextUtils.isEmpty(index)) integration.setIndex(index);
        // Guarded with has so that a missing key leaves the stored OAuth flag unchanged.
        if(integrationJsonObj.has("isOauth"))integration.setOAuth(isOAuth);
        if(!TextUtils.isEmpty(label)) integration.setLabel(label);
        if(!TextUtils.isEmpty(mobileIcon)) integration.setMobileIcon(mobileIcon);
        if(sort > 0) integration.setSort(sort);
        integration.setHideMobileHeader(hideMobileHeader);
    }

    /**
     * Returns null when no model is held. _id is not written, so an insert gets a new row id from
     * the table.
     */
    public ContentValues getContentValue() {
        ContentValues values = null;
        if(integration != null) {
            values = new ContentValues();
            values.put("authUserId", integration.getAuthUserId());
            values.put("integrationId", integration.getIntegrationId());
            values.put("integrationName", integration.getIntegrationName());
            values.put("creationDate",integration.getCreationDate());
            values.put("displayOrder",integration.getDisplayOrder());
            values.put("configUrl",integration.getConfigURL());
            values.put("indexOfIntegration",integration.getIndex());
            // Stored as the text "true" or "false"; getIntegrationFromCursor reads it back with
            // ContentValues.getAsBoolean.
            values.put("isOAuth", Boolean.toString(integration.isOauth()));
            values.put("label", integration.getLabel());
            values.put("mobileIcon",integration.getMobileIcon());
            values.put("sort",integration.getSort());
            // Stored as 1 or 0 so that getAllCustomAppIntegrations can match it against "1", and
            // so it is read back by comparing getInt with 1.
            values.put("isCustomApp", integration.isCustomApp() ? 1 : 0);
            values.put("isAppVerChanged", integration.isAppVerChanged() ? 1 : 0);
            values.put("appVersion", integration.getAppVersion());
            values.put("secretKey",integration.getSecretKey());
            values.put("tokenKey",integration.getTokenKey());
            // Stored as decimal text and read back with cursor.getLong.
            values.put("expiredTime", Long.toString(integration.getExpiredTime()));
            values.put("lFC",integration.getLoadFromClient());
            values.put("hideMobileHeader", integration.getHideMobileHeader());
        }
        return values;
    }

    @Override
    public int save() {
        int integrationId = -1;
        if(integration != null){
            ContentResolver cr = getContext().getContentResolver();
            Uri tableUri = cr.insert(Tables.IntegrationTableModel.CONTENT_URI, getContentValue());
            if( tableUri != null){
                saveIntegrationCommand();
                integrationId = (int) ContentUris.parseId(tableUri);
            }
        }
        return integrationId;
    }

    /**
     * Stamps each command with this integration's id before saving it, which ties the commands to
     * the integration. A null list saves nothing. save and update both call this.
     */
    private void saveIntegrationCommand(){
        List<IntegrationCommand> integrationCommandList = integration.getIntegrationCommands();
        if(integrationCommandList != null){
            for(IntegrationCommand command : integrationCommandList){
                command.setIntegrationId(integration.getIntegrationId());
                command.save(getContext());
            }
        }
    }

    /**
     * builds the integrations of the cursor; null when the cursor is null or has no rows
     */
    private List<Integration> buildIntegrationObject(final Cursor cursor){
        List<Integration> integrationList = null;
        if(cursor != null){
            integrationList = new ArrayList<Integration>();
            try
            {
                if (cursor.moveToNext()) {
                    do {
                        Integration integration = getIntegrationFromCursor(cursor);
                        integrationList.add(integration);
                    } while (cursor.moveToNext());
                } else {
                    integrationList = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // The cursor is closed here, so callers hand it over and must not use it again.
                if(cursor != null)cursor.close();
            }
        }
        return integrationList;
    }

    /**
     * Reads the cursor's current row without moving it. Every column named here must be in the
     * projection, and every caller in this class queries with a null projection, which returns all
     * columns.
     */
    private Integration getIntegrationFromCursor(Cursor cursor){
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
        Integration integration = new Integration();
        // _id becomes the row id that update and remove use to target the row.
        integration.setRowId(contentValues.getAsInteger("_id"));
        integration.setAuthUserId(contentValues.getAsString("authUserId"));
        integration.setIntegrationId(contentValues.getAsString("integrationId"));
        integration.setIntegrationName(contentValues.getAsString("integrationName"));
        integration.setCreationDate(contentValues.getAsLong("creationDate"));
        integration.setDisplayOrder(contentValues.getAsInteger("displayOrder"));
        integration.setConfigURL(contentValues.getAsString("configUrl"));
        integration.setIndex(contentValues.getAsString("indexOfIntegration"));
        integration.setOAuth(contentValues.getAsBoolean("isOAuth"));
        integration.setLabel(contentValues.getAsString("label"));
        integration.setMobileIcon(contentValues.getAsString("mobileIcon"));
        integration.setSort(contentValues.getAsInteger("sort"));
        integration.setCustomApp(cursor.getInt(cursor.getColumnIndex("isCustomApp")) == 1);
        integration.setAppVerChanged(cursor.getInt(cursor.getColumnIndex("isAppVerChanged")) == 1);
        integration.setAppVersion(cursor.getInt(cursor.getColumnIndex("appVersion")));
        integration.setSecretKey(contentValues.getAsString("secretKey"));
        integration.setTokenKey(contentValues.getAsString("tokenKey"));
        integration.setExpiredTime(cursor.getLong(cursor.getColumnIndex("expiredTime")));
        integration.setLoadFromClient(cursor.getInt(cursor.getColumnIndex("lFC")));
        integration.setHideMobileHeader(cursor.getInt(cursor.getColumnIndex("hideMobileHeader")));
        return integration;
    }

    /**
     * gets integration details for an auth user
     */
    public Integration getConfiguredIntegrationDetails(String integrationId){
        Integration integration = null;
        Cursor cursor = null;
        if(integrationId != null) {
            try {
                if (AuthenticatedUser.currentUser() != null && AuthenticatedUser.currentUser().getUserId() != null) {
                    cursor = query(Tables.IntegrationTableModel.CONTENT_URI, null, whereClause,
                                   new String[]{integrationId, AuthenticatedUser.currentUser().getUserId()}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        integration = getIntegrationFromCursor(cursor);
                    }
                }
            }catch (Exception ex){ex.printStackTrace();}
            finally{
                if(cursor != null) cursor.close();
            }
        }
        return integration;
    }

    /**
     * gets integration details regardless of the auth user
     */
    public Integration getIntegrationDetails(final String integrationId){
        Integration integration = null;
        Cursor cursor = null;
        if(integrationId != null) {
            try {
            cursor = query(Tables.IntegrationTableModel.CONTENT_URI,null, "integrationId =?",
                           new String[]{integrationId},null);
            if(cursor != null && cursor.moveToFirst()){
                integration = getIntegrationFromCursor(cursor);
            }
            }catch(Exception ex){ex.printStackTrace();}
            finally{
                if(cursor != null) cursor.close();
            }
        }
        return integration;
    }

    /**
     * Sorts names case-insensitively; buildIntegrationObject returns null when the table is empty.
     */
    public List<Integration> getAllIntegrations(){
        Cursor cursor = query(Tables.IntegrationTableModel.CONTENT_URI, null, null, null,
                              "LOWER(integrationName) asc");
        return buildIntegrationObject(cursor);
    }

    /**
     * gets all custom app integrations
     */
    public List<Integration> getAllCustomAppIntegrations(final boolean isAppChanged){
        String whereClaus = "isCustomApp =?";
        String [] whereArgs = new String[]{String.valueOf(1)};
        if(isAppChanged){
            whereClaus += " AND isAppVerChanged =?";
            whereArgs = new String[]{String.valueOf(1), String.valueOf(1)};
        }
        Cursor cursor = query(Tables.IntegrationTableModel.CONTENT_URI, null, whereClaus, whereArgs,
                              "LOWER(integrationName) asc");
        return buildIntegrationObject(cursor);
    }

    /**
     * gets integrations for the logged in user
     */
    public List<Integration> getIntegrationsForAuthUser(String authUserId){
        List<Integration> integrationList = null;
        if(authUserId != null){
            Cursor cursor = query(Tables.IntegrationTableModel.CONTENT_URI, null,
                                  "authUserId =? ",
                                  new String[]{authUserId}, null);
            integrationList = buildIntegrationObject(cursor);
        }
        return integrationList;
    }

    /**
     * gets integrations for the logged in user
     */
    public List<Integration> getIntegrationsForAuthUser(String authUserId, final boolean ascending){
        List<Integration> integrationList = null;
        if(authUserId != null){
            String orderBy =  "isCustomApp" + (ascending ? " ASC " : " DESC ")+", "+
                              "sort" +" ASC ";
            Cursor cursor = query(Tables.IntegrationTableModel.CONTENT_URI, null,
                                  "authUserId =? ",
                                  new String[]{authUserId}, orderBy);
            integrationList = buildIntegrationObject(cursor);
        }
        return integrationList;
    }

    /**
     * gets custom app integrations for the logged in user
     */
    public List<Integration> getCustomAppIntegrationsForAuthUser(String authUserId, final boolean ascending){
        List<Integration> integrationList = null;
        if(authUserId != null){
            String orderBy =  "isCustomApp" + (ascending ? " ASC " : " DESC ")+", "+
                              "sort" +" ASC ";
            Cursor cursor = query(Tables.IntegrationTableModel.CONTENT_URI, null,
                                  "authUserId =? AND isCustomApp =?",
                                  new String[]{authUserId, String.valueOf(1)}, orderBy);
            integrationList = buildIntegrationObject(cursor);
        }
        return integrationList;
    }

    @Override
    public void update() {
        if(integration != null){
            ContentResolver cr = getContext().getContentResolver();
            cr.update(Tables.IntegrationTableModel.CONTENT_URI, getContentValue(),
                                        "_id =? ",
                                        new String[]{String.valueOf(integration.getRowId())});
            saveIntegrationCommand();
        }
    }

    @Override
    public boolean remove() {
        boolean isStatus = false;
        if(integration != null){
            ContentResolver cr = getContext().getContentResolver();
            int rowAffected = cr.delete(Tables.IntegrationTableModel.CONTENT_URI, "_id =? ",
                                        new String[]{String.valueOf(integration.getRowId())});
            if(rowAffected > 0)isStatus = true;
        }
        return isStatus;
    }

    /**
     * Gets latest created integration
     */
    public Integration getLatestCreatedIntegration(){
        Cursor cursor = null;
        try{
        cursor = getContext().getContentResolver().query(Tables.IntegrationTableModel.CONTENT_URI, null, null, null,
                                                         "creationDate DESC");
        if(cursor != null && cursor.moveToFirst()){
            integration = getIntegrationFromCursor(cursor);
        }}catch (Exception ex){ex.printStackTrace();}
        finally{
            if(cursor != null)cursor.close();
        }
        return  integration;
    }

    /**
     * updates integration app version
     * @throws org.json.JSONException
     */
    public static void updateIntegrationAppVersion(final JSONArray appVerJSONArr) throws JSONException {
        updateIntegrationAppVersion(appVerJSONArr, false);
    }

    /**
     * @param isSN true to read the version from the "2" key instead of "ver"
     * @throws JSONException
     */
    public static void updateIntegrationAppVersion(final JSONArray appVerJSONArr, final boolean isSN) throws JSONException {
        // The loop stops at the first null element, so later entries are not processed.
        for (int i = 0; i < appVerJSONArr.length() && !appVerJSONArr.isNull(i); i++) {
            JSONObject jsonObject = appVerJSONArr.getJSONObject(i);
            String intID = (String) Utility.getJsonObjectValue(jsonObject, "1");
            int appVersion = Utility.getJsonObjectIntValue(jsonObject, isSN ? "2" : "ver");
            String operationId = (String) Utility.getJsonObjectValue(jsonObject, "0");
            if (!TextUtils.isEmpty(intID)) {
                IntegrationDAO integrationDAO = new IntegrationDAO(App.getInstance().getApplicationContext());
                Integration configuredIntegration = integrationDAO.getConfiguredIntegrationDetails(intID);
                AuthenticatedUser currentUser = AuthenticatedUser.currentUser();
                // Without a current user the entry is skipped, since the new row would need an
                // authUserId.
                if (currentUser == null) continue;
                String authUserId = currentUser.getUserId();
                if (configuredIntegration == null) {
                    configuredIntegration = new Integration();
                    configuredIntegration.setIntegrationId(intID);
                    configuredIntegration.setAuthUserId(authUserId);
                } else if (configuredIntegration.getAppVersion() == appVersion) {
                    continue;
                }
                configuredIntegration.setCustomApp(true);
                configuredIntegration.setAppVersion(appVersion);
                configuredIntegration.setAppVerChanged(true);
                configuredIntegration.save(App.getInstance().getApplicationContext());
            }
        }
    }

    /**
     * builds JSON array of current custom apps and their versions
     * @param isAppChanged true to include only the integrations whose app version changed
     */
    public static JSONArray buildJSONArrIntegrationAppVer(final boolean isAppChanged){
        JSONArray jsonArray = new JSONArray();
        IntegrationDAO integrationDAO = new IntegrationDAO(App.getInstance().getApplicationContext());
        try{
        List<Integration> configuredIntegrations =
                        integrationDAO.getAllCustomAppIntegrations(isAppChanged);
        // Null here means no matching rows.
        if(configuredIntegrations != null) {
            for (Integration integration : configuredIntegrations) {
                if (integration != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("intID", integration.getIntegrationId());
                    jsonObject.put("ver", integration.getAppVersion());
                    jsonArray.put(jsonObject);
                }
            }
        }}catch(Exception ex){ex.printStackTrace();}
        return jsonArray;
    }

    /**
     * Updates every row with this integration id, whichever user it belongs to. The expiry is
     * stored as text, as getContentValue does.
     */
    public static void updateIntegrationSecretKeyTime(final String intID, final String secretKey,
                                                      final String tokenKey, final long expiredTime){
        ContentValues contentValues = new ContentValues();
        contentValues.put("secretKey", secretKey);
        contentValues.put("tokenKey", tokenKey);
        contentValues.put("expiredTime", Long.toString(expiredTime));
        App.getInstance().getApplicationContext().getContentResolver().update(Tables.IntegrationTableModel.CONTENT_URI,
                contentValues,
                "integrationId =? ",
                new String[]{intID});
    }

    /**
     * A null selection clears the secret, token and expiry on every row in the table, setting the
     * expiry to "0".
     */
    public static void resetAllIntegrationSecretKeyTime(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("secretKey", "");
        contentValues.put("tokenKey", "");
        contentValues.put("expiredTime", Long.toString(0L));
        App.getInstance().getApplicationContext().getContentResolver().update(Tables.IntegrationTableModel.CONTENT_URI,
                                  contentValues,
                                  null,
                                  null);
    }

}
