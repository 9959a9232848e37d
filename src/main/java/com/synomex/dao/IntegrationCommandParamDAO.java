/*
 * Moves one integration command parameter between a JSON payload, an in-memory
 * IntegrationCommand.Parameters object and the parameter table reached through the
 * ContentResolver. updateCommandParameter loads the stored row for a command row id, or starts a
 * new object, and overwrites its fields from the JSON. getContentValue then turns the held object
 * into column values, which save inserts and update writes back by row id. The held commandParam
 * is the state every instance method shares, so update and remove act on whatever it holds when
 * they are called. Static helpers read all rows for a command and convert each cursor row into a
 * Parameters object.
 */
package com.synomex.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import com.synomex.database.Tables;
import com.synomex.model.IntegrationCommand;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationCommandParamDAO extends BaseDAO {

    /**
     * With the one-argument constructor this starts as an empty object; updateCommandParameter
     * replaces it with the stored or newly built parameter.
     */
    private IntegrationCommand.Parameters commandParam;

    public IntegrationCommandParamDAO(Context context) {
        super(context);
        commandParam = new IntegrationCommand.Parameters();
    }

    public IntegrationCommandParamDAO(Context context, IntegrationCommand.Parameters integrationCommand) {
        super(context);
        this.commandParam = integrationCommand;
    }

    public IntegrationCommand.Parameters getCommandParamter() {
        return commandParam;
    }

    public void updateCommandParameter(final JSONObject commandParamJSON, final int commandId) throws Exception {
        if (commandParamJSON == null) {
            throw new IllegalArgumentException("Invalid JSON object");
        }
        final String title = (String) Utility.getJsonObjectValue(commandParamJSON, "title");
        final String paramKey = (String) Utility.getJsonObjectValue(commandParamJSON, "paramKey");
        final String placeholder = (String) Utility.getJsonObjectValue(commandParamJSON, "placeholder");
        // Missing numeric keys default to 0. A present value that is not an integer makes getInt
        // throw a JSONException, which leaves this method before commandParam is touched.
        final int type = commandParamJSON.has("type") ? commandParamJSON.getInt("type") : 0;
        final int required = commandParamJSON.has("required") ? commandParamJSON.getInt("required") : 0;
        final int isSelect = commandParamJSON.has("isSelect") ? commandParamJSON.getInt("isSelect") : 0;

        final JSONArray optionsArray = (JSONArray) Utility.getJsonObjectValue(commandParamJSON, "options");


        // The lookup is by commandRowId, not by row id, and keeps only the first matching row. A
        // found object keeps its stored row id, so a later update() rewrites that same row.
        commandParam = getCommandParamFromCommandRowId(commandId);
        if (commandParam == null) {
            commandParam = new IntegrationCommand.Parameters();
            commandParam.setCommandRowId(commandId);
        }

        commandParam.setTitle(title);
        commandParam.setParamKey(paramKey);
        commandParam.setRequired(required);
        commandParam.setType(type);
        commandParam.setPlaceholder(placeholder);
        commandParam.setSelect(isSelect);

        // Options are replaced only for a non-empty array and are stored as the array's JSON text.
        // An absent or empty array leaves any options already loaded in place.
        if (optionsArray != null && optionsArray.length() > 0) {
            commandParam.setOptions(optionsArray.toString());
        }
    }

    /**
     * Returns null when no parameter is held. The keys must match the column names read back in
     * getCommandParamFromCursor.
     */
    public ContentValues getContentValue() {
        if (commandParam == null)
            return null;

        final ContentValues contentValues = new ContentValues();
        // The row id is not put here, so an insert lets the provider assign _ID.
        contentValues.put("commandRowId", commandParam.getCommandRowId());
        contentValues.put("title", commandParam.getTitle());
        contentValues.put("type", commandParam.getType());
        contentValues.put("paramKey", commandParam.getParamKey());
        contentValues.put("required", commandParam.getRequired());
        contentValues.put("placeholder", commandParam.getPlaceholder());
        contentValues.put("isSelect", commandParam.getSelect());
        contentValues.put("options", commandParam.getOptions());

        return contentValues;
    }

    @Override
    public int save() {
        int rowId = -1;
        if (commandParam == null)
            return rowId;

        final ContentResolver contentResolver = getContext().getContentResolver();
        // The provider returns a URI ending in the new row's id, which parseId reads. The result
        // stays -1 when the insert returns null or no parameter is held.
        final Uri uri = contentResolver.insert(Tables.IntegrationCommandParamTableModel.CONTENT_URI, getContentValue());
        if (uri != null)
            rowId = (int) ContentUris.parseId(uri);
        return rowId;
    }

    @Override
    public void update() {
        if (commandParam == null)
            return;

        final ContentResolver contentResolver = getContext().getContentResolver();
        // The row is matched by the held object's row id, so the object must come from a stored
        // row for this to reach one.
        contentResolver.update(Tables.IntegrationCommandParamTableModel.CONTENT_URI,
                getContentValue(),
                BaseColumns._ID + " =? ",
                new String[]{String.valueOf(commandParam.getRowId())});
    }

    @Override
    public boolean remove() {
        boolean result = false;
        if (commandParam == null)
            return result;

        final ContentResolver contentResolver = getContext().getContentResolver();
        final int numberOfRowsDeleted = contentResolver.delete(Tables.IntegrationCommandParamTableModel.CONTENT_URI,
                BaseColumns._ID + " =? ",
                new String[]{String.valueOf(commandParam.getRowId())});

        // True only when at least one row matched the held row id.
        result = numberOfRowsDeleted > 0;
        return result;
    }

    public boolean removeAll() {
        final ContentResolver contentResolver = getContext().getContentResolver();
        // A null selection deletes every row in the table, for all commands at once.
        final int numberOfRowsDeleted = contentResolver.delete(Tables.IntegrationCommandParamTableModel.CONTENT_URI, null, null);
        return numberOfRowsDeleted > 0;
    }

    private IntegrationCommand.Parameters getCommandParamFromCommandRowId(final int commandRowId) {
        IntegrationCommand.Parameters parameters = null;
        // -1 marks "no command", so null is returned without querying.
        if (commandRowId == -1)
            return parameters;

        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(Tables.IntegrationCommandParamTableModel.CONTENT_URI,
                    null,
                    "commandRowId =?",
                    new String[]{String.valueOf(commandRowId)},
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                parameters = getCommandParamFromCursor(cursor);
            }
        } catch (Exception ex) {
            // Query failures are printed and swallowed, so the caller sees null just as if no row
            // existed.
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return parameters;
    }

    public static List<IntegrationCommand.Parameters> getStoredCommandParams(Context context, final int commandRowId) {
        // -1 is rejected with this exception before any query is made.
        if (commandRowId == -1)
            throw new NullPointerException("command row id is -1");

        final ContentResolver contentResolver = context.getContentResolver();
        // The cursor is handed on unclosed; buildIntegrationCommandParamObject takes ownership and
        // closes it.
        final Cursor cursor = contentResolver.query(Tables.IntegrationCommandParamTableModel.CONTENT_URI,
                null,
                "commandRowId = ? ",
                new String[]{String.valueOf(commandRowId)},
                null);

        return buildIntegrationCommandParamObject(cursor);
    }

    /**
     * Returns null when the cursor is null or empty; the cursor is always closed.
     */
    private static List<IntegrationCommand.Parameters> buildIntegrationCommandParamObject(Cursor cursor) {
        List<IntegrationCommand.Parameters> commandParameters = null;

        // On a fresh cursor moveToNext lands on the first row, so the do-while reads that row
        // before advancing. With three rows, the loop body runs three times and the list holds
        // three objects.
        if (cursor != null && cursor.moveToNext()) {
            commandParameters = new ArrayList<>();
            try {
                do {
                    final IntegrationCommand.Parameters parameters = getCommandParamFromCursor(cursor);
                    commandParameters.add(parameters);

                } while (cursor.moveToNext());
            } catch (Exception ex) {
                // If conversion fails partway, the rows already added are still returned.
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if (cursor != null) {
            cursor.close();
        }
        return commandParameters;
    }

    private static IntegrationCommand.Parameters getCommandParamFromCursor(Cursor cursor) {
        final ContentValues contentValues = new ContentValues();
        // Copying the whole row lets each value be read by column name instead of by column index.
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

        final IntegrationCommand.Parameters integrationCommand = new IntegrationCommand.Parameters();
        integrationCommand.setRowId(contentValues.getAsInteger(BaseColumns._ID));
        integrationCommand.setCommandRowId(contentValues.getAsInteger("commandRowId"));
        integrationCommand.setTitle(contentValues.getAsString("title"));
        integrationCommand.setParamKey(contentValues.getAsString("paramKey"));
        integrationCommand.setRequired(contentValues.getAsInteger("required"));
        integrationCommand.setType(contentValues.getAsInteger("type"));
        integrationCommand.setPlaceholder(contentValues.getAsString("placeholder"));
        integrationCommand.setSelect(contentValues.getAsInteger("isSelect"));
        integrationCommand.setOptions(contentValues.getAsString("options"));

        return integrationCommand;
    }

}
