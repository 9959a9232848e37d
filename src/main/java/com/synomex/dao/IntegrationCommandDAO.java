/*
 * Moves integration commands between JSON payloads, an in-memory IntegrationCommand and rows of
 * the integration command table, reached through a ContentResolver. The instance methods work on
 * one held command. An update method parses JSON into it, reusing a stored row matched by
 * integration id and full command. getContentValue then turns it into column values, which save
 * inserts or update writes by row id, with the command's parameters batched after the command row.
 * Static helpers query, mark as deleted, delete and change badge counts by integration id and
 * command name. A positive badge count or a non-empty badge batch result sends a broadcast, and
 * many database errors are printed rather than thrown.
 */
package com.synomex.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.Tables;
import com.synomex.model.IntegrationCommand;
import com.synomex.model.dto.Integration;
import com.synomex.service.IntegrationManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data access object for command object (Integration)
 */
public class IntegrationCommandDAO extends BaseDAO {
    /**
     * The command that getContentValue, save, update and remove act on; each update method
     * replaces it with a loaded or new command, so it is not null after either of them runs.
     */
    private IntegrationCommand integrationCommand;

    /**
     * Instantiates a new Integration commands dao.
     *
     * @param context the context
     */
    public IntegrationCommandDAO(Context context) {
        super(context);
        integrationCommand = new IntegrationCommand();
    }

    /**
     * Instantiates a new Integration commands dao.
     *
     * @param context            the context
     * @param integrationCommand the integration command
     */
    public IntegrationCommandDAO(Context context, IntegrationCommand integrationCommand) {
        super(context);
        // The given command is held as is; if it is null, getContentValue returns null and save,
        // update and remove do nothing.
        this.integrationCommand = integrationCommand;
    }

    /**
     * Gets the integration command held by this dao.
     *
     * @return the integration command
     */
    public IntegrationCommand getIntegrationCommand() {
        // Returns the held object itself, so changes the caller makes to it are what a later save
        // or update writes.
        return integrationCommand;
    }

    /**
     * Update integration command.
     *
     * @param jsonObject    the json object
     * @param integrationId the integration id
     * @throws Exception the exception
     */
    public void updateIntegrationCommand(JSONObject jsonObject, String integrationId) throws Exception {
        // A null payload is rejected before any lookup, so the held command stays unchanged.
        if (jsonObject == null) {
            throw new IllegalArgumentException("Invalid JSON object");
        }

        String displayName = (String) Utility.getJsonObjectValue(jsonObject, "displayName");
        String command = (String) Utility.getJsonObjectValue(jsonObject, "command");
        String fullCommand = (String) Utility.getJsonObjectValue(jsonObject, "fullCommand");
        String searchField = (String) Utility.getJsonObjectValue(jsonObject, "searchField");
        String defaultField = (String) Utility.getJsonObjectValue(jsonObject, "defaultField");
        boolean dbCall = Utility.getJsonObjectBooleanValue(jsonObject, "isDatabaseCall");
        // A missing position or priority becomes 0; the "priority" key is what ends up as the
        // display order.
        int position = jsonObject.has("position") ? jsonObject.getInt("position") : 0;
        int order = jsonObject.has("priority") ? jsonObject.getInt("priority") : 0;
        String redirectURL = (String) Utility.getJsonObjectValue(jsonObject, "redirectURL");

        // Looks up an existing row by integration id and full command, so a command already stored
        // keeps its row id and other stored fields. Otherwise a new command of this integration is
        // used. Every parsed field below then overwrites the held command.
        integrationCommand = getCommandForIntegration(integrationId, fullCommand);
        // No stored row, or an empty integration id or full command, gives a fresh command tied to
        // this integration id.
        if (integrationCommand == null) {
            integrationCommand = new IntegrationCommand();
            integrationCommand.setIntegrationId(integrationId);
        }
        integrationCommand.setName(displayName);
        integrationCommand.setCommand(command);
        integrationCommand.setFullCommand(fullCommand);
        integrationCommand.setSearchField(searchField);
        integrationCommand.setDefaultField(defaultField);
        integrationCommand.setDBCall(dbCall);
        integrationCommand.setPosition(position);
        // A missing or empty redirect URL keeps the URL already on the loaded row instead of
        // clearing it.
        if (!TextUtils.isEmpty(redirectURL)) {
            integrationCommand.setRedirectURL(redirectURL);
        }
        // Unlike the apps variant, the order is always overwritten, so a payload without priority
        // resets a stored order to 0.
        integrationCommand.setOrder(order);
    }

    /**
     * Update integration command for apps.
     *
     * @param jsonObject    the json object
     * @param integrationId the integration id
     * @throws Exception the exception
     */
    public void updateIntegrationCommandForApps(JSONObject jsonObject, String integrationId) throws Exception {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Invalid JSON object");
        }

        // Apps payloads use short keys, and only some fields are read, so search field, default
        // field, position and the database-call flag keep the values of a loaded row.
        String displayName = (String) Utility.getJsonObjectValue(jsonObject, "dNm");
        String command = (String) Utility.getJsonObjectValue(jsonObject, "cmd");
        String fullCommand = (String) Utility.getJsonObjectValue(jsonObject, "fCmd");
        int order = jsonObject.has("order") ? jsonObject.getInt("order") : 0;
        String redirectURL = (String) Utility.getJsonObjectValue(jsonObject, "url");
        //Short code for text color (tClr)
        String redirectURLTextColor = (String) Utility.getJsonObjectValue(jsonObject, "tClr");
        //Short code for badge count (bCnt)
        int badgeCount = jsonObject.has("bCnt") ? jsonObject.getInt("bCnt") : 0;

        // Same lookup as the full variant: integration id plus full command picks the stored row
        // to update, so the row id survives and update can target it.
        integrationCommand = getCommandForIntegration(integrationId, fullCommand);
        if (integrationCommand == null) {
            integrationCommand = new IntegrationCommand();
            integrationCommand.setIntegrationId(integrationId);
        }
        integrationCommand.setName(displayName);
        integrationCommand.setCommand(command);
        integrationCommand.setFullCommand(fullCommand);
        if (!TextUtils.isEmpty(redirectURL)) {
            integrationCommand.setRedirectURL(redirectURL);
        }
        // An order of 0 or below, including a missing key, keeps the stored order; for example, a
        // payload without "order" on a row with disOrder 5 leaves it at 5.
        if (order > 0) {
            integrationCommand.setOrder(order);
        }
        // The badge count is always overwritten, so a payload without bCnt resets it to 0.
        integrationCommand.setBadgeCount(badgeCount);
    }

    /**
     * Gets content value.
     *
     * @return the content value
     */
    public ContentValues getContentValue() {
        // Column names here must match those read back in getIntegrationCommandFromCursor; the row
        // id is not included, so insert gets a new id and update leaves _id as it is.
        ContentValues values = null;
        if (integrationCommand == null) {
            return null;
        } else {
            values = new ContentValues();
            values.put("displayName", integrationCommand.getName());
            values.put("command", integrationCommand.getCommand());
            values.put("integrationId", integrationCommand.getIntegrationId());
            values.put("fullCommand", integrationCommand.getFullCommand());
            values.put("isFavourite", integrationCommand.isFavourite());
            // The database-call flag is stored as the text true or false, not as a number.
            values.put("isDatabaseCall", Boolean.toString(integrationCommand.isDBCall()));
            values.put("searchField", integrationCommand.getSearchField());
            values.put("defaultField", integrationCommand.getDefaultField());
            values.put("position", integrationCommand.getPosition());
            values.put("redirectUrl", integrationCommand.getRedirectURL());
            values.put("disOrder", integrationCommand.getOrder());
            values.put("badgeCnt", integrationCommand.getBadgeCount());
            // Stored as 1 or 0 so the selections in getStoredCommands and
            // updateCommandIsDeleteState, which pass "1" or "0", match it.
            values.put("deleted", integrationCommand.isDeleted() ? 1 : 0);
            values.put("fName", integrationCommand.getFileName());
            values.put("qMode", integrationCommand.getQueryMode());

            return values;
        }
    }

    /**
     * Always inserts a new row, even for a command loaded from the table. Returns the new row id,
     * or -1 when no command is held or the insert gives no URI.
     */
    @Override
    public int save() {
        if (integrationCommand != null) {
            int cmdId = -1;
            ContentResolver resolver = getContext().getContentResolver();
            Uri uri = resolver.insert(Tables.IntegrationCommandTableModel.CONTENT_URI, getContentValue());
            if (uri != null) {
                // The new id is the last path segment of the returned URI; parameters are stored
                // only after a successful insert, so they point at that id.
                cmdId = (int) ContentUris.parseId(uri);
                saveCommandParameter(cmdId);
            }
            return cmdId;
        }
        return -1;
    }

    /**
     * Writes the held command onto the row with its row id, then stores its parameters whether or
     * not any row matched.
     */
    @Override
    public void update() {
        if (integrationCommand != null) {
            ContentResolver resolver = getContext().getContentResolver();
            resolver.update(Tables.IntegrationCommandTableModel.CONTENT_URI, getContentValue(), "_id =? ", new String[]{String.valueOf(integrationCommand.getRowId())});
            saveCommandParameter(integrationCommand.getRowId());
        }
    }

    /**
     * A row id of -1 is taken as never stored. Parameters are removed before the command row, and
     * the result is true only if at least one command row was deleted.
     */
    @Override
    public boolean remove() {
        if (integrationCommand != null && integrationCommand.getRowId() != -1) {
            removeCommandParameter(integrationCommand.getRowId());
            ContentResolver resolver = getContext().getContentResolver();
            return resolver.delete(Tables.IntegrationCommandTableModel.CONTENT_URI, "_id =? ", new String[]{String.valueOf(integrationCommand.getRowId())}) > 0 ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Remove all boolean.
     *
     * @return true if commands are removed or false.
     */
    public boolean removeAll() {
        // A null selection deletes every command row of every integration; no parameter rows are
        // removed here.
        return getContext().getContentResolver().delete(Tables.IntegrationCommandTableModel.CONTENT_URI, null, null) > 0 ? true : false;
    }

    /**
     * Each held parameter is first stamped with the command's row id, so its remove operation
     * targets this command. Batch errors are only printed, so remove still goes on to delete the
     * command row.
     */
    private void removeCommandParameter(int rowID) {
        if (integrationCommand.getParams() != null) {
            ArrayList<ContentProviderOperation> cpa = new ArrayList<ContentProviderOperation>();
            for (IntegrationCommand.Parameters parameters : integrationCommand.getParams()) {
                parameters.setCommandRowId(rowID);
                cpa.add(parameters.remove());
            }
            try {
                getContentResolver().applyBatch("com.gwcc.database", cpa);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same stamping as for removal, so every parameter is tied to the row id just inserted or
     * updated. Batch errors are only printed, so save still returns the new id.
     */
    private void saveCommandParameter(int rowID) {
        if (integrationCommand.getParams() != null) {
            ArrayList<ContentProviderOperation> cpa = new ArrayList<ContentProviderOperation>();
            for (IntegrationCommand.Parameters parameters : integrationCommand.getParams()) {
                parameters.setCommandRowId(rowID);
                cpa.add(parameters.save());
            }
            try {
                getContentResolver().applyBatch("com.gwcc.database", cpa);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Check integration command are available for the given integration.
     *
     * @param context       the context
     * @param integrationId the integration id
     * @return true if any commnds else false.
     */
    public static boolean hasCommandsForIntegration(Context context, String integrationId) {
        // An empty id returns false without a query, and a query error also gives false.
        boolean hasCommands = false;
        Cursor cursor = null;
        if (Utility.isEmpty(integrationId)) {
            return hasCommands;
        }
        try {
            cursor = context.getContentResolver().query(Tables.IntegrationCommandTableModel.CONTENT_URI, null,
                    "integrationId = ? ", new String[]{integrationId}, null);
            // moveToFirst succeeds only when at least one row matches, which is all this check
            // needs.
            if (cursor != null && cursor.moveToFirst()) {
                hasCommands = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasCommands;
    }

    /**
     * Returns the first row whose integration id and full command match exactly. Gives null for an
     * empty argument, no match or a query error; the cursor is closed on every path.
     */
    private IntegrationCommand getCommandForIntegration(String integrationId, String fullcommand) {
        IntegrationCommand integrationCommand = null;
        Cursor cursor = null;
        try {
            if (Utility.isEmpty(integrationId) || Utility.isEmpty(fullcommand)) {
                return integrationCommand;
            }
            cursor = getContext().getContentResolver().query(Tables.IntegrationCommandTableModel.CONTENT_URI, null,
                    "integrationId =? AND fullCommand =?", new String[]{integrationId, fullcommand}, null);
            if (cursor != null && cursor.moveToFirst()) {
                integrationCommand = getIntegrationCommandFromCursor(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return integrationCommand;
    }

    /**
     * Gets commands of integration for the given integration Id.
     *
     * @param context       the context
     * @param integrationId the integration id
     * @return the stored commands
     */
    public static List<IntegrationCommand> getStoredCommands(Context context, String integrationId) {
        // Any empty id, not only null, raises NullPointerException. The query is not guarded, and
        // the result is null rather than an empty list when no rows match.
        if (Utility.isEmpty(integrationId)) {
            throw new NullPointerException("Integration id is null");
        }
        Cursor cursor = context.getContentResolver().query(Tables.IntegrationCommandTableModel.CONTENT_URI, null,
                "integrationId = ? ", new String[]{integrationId}, null);
        return buildIntegrationCommandObject(cursor);
    }

    /**
     * Gets commands of integration for the given integration Id.
     *
     * @param context       the context
     * @param integrationId the integration id
     * @return the stored commands
     */
    public static List<IntegrationCommand> getStoredCommands(Context context, String integrationId, boolean isDeleted) {
        if (Utility.isEmpty(integrationId)) {
            throw new NullPointerException("Integration id is null");
        }

        // Keeps only rows whose deleted flag matches the argument (false selects "0") and sorts
        // them by display order, lowest first.
        Cursor cursor = context.getContentResolver().query(Tables.IntegrationCommandTableModel.CONTENT_URI, null,
                "integrationId = ? AND deleted = ?", new String[]{integrationId, String.valueOf(isDeleted ? 1 : 0)}, "disOrder ASC");
        return buildIntegrationCommandObject(cursor);
    }

    /* To updated the delete state for selected command list */

    public static void updateCommandIsDeleteState(ArrayList<IntegrationCommand> selItemCmdList, boolean deleteState) {
        // A null list does nothing. Each command gets one update that sets its deleted flag and
        // display order, matched by integration id and command name rather than row id.
        if (selItemCmdList != null) {
            ArrayList<ContentProviderOperation> opr = new ArrayList<ContentProviderOperation>();
            try {
                String integrationId, cmdName;
                int order;
                for (int i = 0; i < selItemCmdList.size(); i++) {
                    IntegrationCommand integrationCommand = selItemCmdList.get(i);
                    integrationId = integrationCommand.getIntegrationId();
                    cmdName = integrationCommand.getCommand();
                    order = integrationCommand.getOrder();

                    opr.add(ContentProviderOperation.newUpdate(Tables.IntegrationCommandTableModel.CONTENT_URI)
                            .withValue("deleted", deleteState ? 1 : 0)
                            .withValue("disOrder", order)
                            .withSelection("integrationId =? AND command =? ", new String[]{integrationId, cmdName}).build());
                }
            } catch (Exception ex) {
                // An error while building stops the loop, but the operations built so far are
                // still applied below.
                ex.printStackTrace();
            }
            Utility.applyBatch(opr);
        }
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows, and an empty list
     * when every row is skipped. The cursor is closed in every case.
     */
    private static List<IntegrationCommand> buildIntegrationCommandObject(Cursor cursor) {
        List<IntegrationCommand> integrationCommands = new ArrayList<>();
        try {
            // On a fresh cursor moveToNext lands on the first row, and the do-while handles that
            // row before advancing.
            if (cursor != null && cursor.moveToNext()) {
                do {
                    IntegrationCommand integrationCommand = getIntegrationCommandFromCursor(cursor);
                    //Skip commands whose integration and name are both in the skip lists
                    if (IntegrationManager.skipCmdIntegrationList.contains(integrationCommand.getIntegrationId()) && IntegrationManager.skipCmdNameList.contains(integrationCommand.getName())) {
                        // Inside a do-while, continue jumps to the moveToNext condition, so the
                        // rows after a skipped one are still read.
                        continue;
                    }
                    integrationCommands.add(integrationCommand);
                } while (cursor.moveToNext());
                return integrationCommands;
            } else {
                integrationCommands = null;
            }
        } catch (Exception ex) {
            // An error partway through returns the commands already collected, since the list is
            // set to null only when there are no rows.
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return integrationCommands;
    }

    /**
     * Copies the current row into ContentValues and maps each column to the model; the cursor
     * position is not moved.
     */
    private static IntegrationCommand getIntegrationCommandFromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);

        IntegrationCommand integrationCommand = new IntegrationCommand();
        integrationCommand.setRowId(values.getAsInteger("_id"));
        integrationCommand.setIntegrationId(values.getAsString("integrationId"));
        integrationCommand.setName(values.getAsString("displayName"));
        integrationCommand.setFullCommand(values.getAsString("fullCommand"));
        integrationCommand.setCommand(values.getAsString("command"));
        integrationCommand.setDBCall(values.getAsBoolean("isDatabaseCall"));
        integrationCommand.setSearchField(values.getAsString("searchField"));
        integrationCommand.setDefaultField(values.getAsString("defaultField"));
        integrationCommand.setPosition(values.getAsInteger("position"));
        integrationCommand.setRedirectURL(values.getAsString("redirectUrl"));
        integrationCommand.setOrder(values.getAsInteger("disOrder"));
        integrationCommand.setBadgeCount(values.getAsInteger("badgeCnt"));
        // The deleted flag is read straight from the cursor; any value other than 1 counts as not
        // deleted.
        integrationCommand.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1 ? true : false);
        integrationCommand.setFileName(values.getAsString("fName"));
        integrationCommand.setQueryMode(values.getAsString("qMode"));
        return integrationCommand;
    }

    /* Reset count for given integration command */
    public static void resetCmdBadgeCount(Context context, String integrationId, String commandName) {
        // A count of 0 updates the row but, under the positive-count rule in updateCmdBadgeCount,
        // sends no broadcast.
        updateCmdBadgeCount(context, integrationId, commandName, 0);
    }

    /* Delete single integration command by given integration id and command name */
    public static void deleteIntegrationCommandByName(Context context, String integrationID, String commandName) {
        try {
            if (Utility.isEmpty(integrationID) || Utility.isEmpty(commandName)) {
                return;
            }
            //Prefix the command with "/" when it is missing
            commandName = commandName != null && !commandName.startsWith("/") ? "/" + commandName : commandName;
            context.getContentResolver().delete(Tables.IntegrationCommandTableModel.CONTENT_URI, "integrationId =? AND command =?", new String[]{integrationID, commandName}
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* Delete integration commands by given integration list */
    public static void deleteIntCommandsByIntegList(Context context, List<Integration> integrationList) {
        try {
            // A null list throws inside the try and is only printed, so nothing is deleted.
            if (!integrationList.isEmpty()) {
                // The ids are written into the selection as escaped literals, so no selection
                // arguments are passed; an empty string means no integration had an id, and
                // nothing is deleted.
                String str = getInOperatorSelectionStr(integrationList);
                if (TextUtils.isEmpty(str)) {
                    return;
                }
                context.getContentResolver().delete(Tables.IntegrationCommandTableModel.CONTENT_URI, "integrationId IN " + str, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static boolean isFirst(int index) {
        return index == 0;
    }

    /**
     * True only for the final index; for a size of 3 that is index 2.
     */
    private static boolean isLast(int index, int size) {
        return index == size - 1;
    }

    /**
     * Skips empty ids and escapes the rest with sqlEscapeString, which quotes them. For ids "a",
     * "" and "b'c" the result is ('a','b''c'); an empty result means none were usable.
     */
    private static String getInOperatorSelectionStr(List<Integration> integrationList) {
        StringBuilder sbr = new StringBuilder("");
        for (int i = 0; i < integrationList.size(); i++) {
            if (!TextUtils.isEmpty(integrationList.get(i).getIntegrationId()))
                sbr.append((sbr.length() > 0 ? "," : "") + DatabaseUtils.sqlEscapeString(integrationList.get(i).getIntegrationId()));
        }
        return sbr.length() > 0 ? "(" + sbr.toString() + ")" : "";
    }

    /*To get integration command based on the given integration Id and Command name  */
    public static IntegrationCommand getIntegrationCommand(Context context, String intID, String cmdName) {
        // Matches the short command name, not the full command, and returns the first match. Gives
        // null for empty arguments, no match or a query error.
        IntegrationCommand integrationCommand = null;
        Cursor cursor = null;
        try {
            if (Utility.isEmpty(intID) || Utility.isEmpty(cmdName)) {
                return integrationCommand;
            }
            cursor = context.getContentResolver().query(Tables.IntegrationCommandTableModel.CONTENT_URI, null,
                    "integrationId =? AND command =?", new String[]{intID, cmdName}, null);
            if (cursor != null && cursor.moveToFirst()) {
                integrationCommand = getIntegrationCommandFromCursor(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return integrationCommand;
    }



    /* To update badge count for the given integration command */

    public static void updateCmdBadgeCount(Context context, String intId, String cmdName, int count) {
        try {
            // Empty ids or names leave the table untouched and send no broadcast.
            if (TextUtils.isEmpty(intId) || TextUtils.isEmpty(cmdName)) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("badgeCnt", count);
            context.getContentResolver().update(Tables.IntegrationCommandTableModel.CONTENT_URI, values,
                    "integrationId =? AND command =?", new String[]{intId, cmdName});
            // The broadcast follows any positive count, whether or not a row matched; a reset to 0
            // does not notify.
            if (count > 0) {
                context.sendBroadcast(new Intent("${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * To updated badge count for integration commands using batch operation
     *
     * @param context
     * @param intId
     * @param cmdJSONArray
     */
    public static void
    updateCmdBadgeCountBatchOperation(Context context, String intId, JSONArray cmdJSONArray) {
        // A null array does nothing. The outer catch means a malformed entry stops the loop before
        // the batch is applied, so no update from the array is written.
        if (cmdJSONArray != null) {
            try {
                ArrayList<ContentProviderOperation> operationArrayList = new ArrayList<>();
                for (int i = 0; i < cmdJSONArray.length(); i++) {
                    // Null entries are skipped, and only entries whose uID is non-empty and
                    // matches the current user produce an update.
                    if (!cmdJSONArray.isNull(i)) {
                        //User ID (uID) which is sent to particular user
                        String currentUserId = (String) Utility.getJsonObjectValue(cmdJSONArray.getJSONObject(i), "uID");
                        if (!TextUtils.isEmpty(currentUserId) && Utility.isCurrentUser(currentUserId)) {
                            String cmdName = (String) Utility.getJsonObjectValue(cmdJSONArray.getJSONObject(i), "cNm");
                            int count = Utility.getJsonObjectIntValue(cmdJSONArray.getJSONObject(i), "bCnt");

                            ContentValues values = new ContentValues();
                            values.put("badgeCnt", count);

                            // Every update uses the integration id passed in, matched with the
                            // command name from the entry.
                            operationArrayList.add(ContentProviderOperation.newUpdate(Tables.IntegrationCommandTableModel.CONTENT_URI)
                                    .withSelection("integrationId =? AND command =?", new String[]{intId, cmdName})
                                    .withValues(values).build());
                        }
                    }
                }
                // The batch runs only with at least one operation, through the application-wide
                // resolver rather than the given context.
                if (operationArrayList.size() > 0) {
                    try {
                        ContentProviderResult[] contentProviderResult = App.getInstance().getContentResolver().applyBatch("com.gwcc.database", operationArrayList);
                        // applyBatch returns one result per operation, so any applied batch leads
                        // to the broadcast.
                        if (contentProviderResult.length > 0) {
                            context.sendBroadcast(new Intent("${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER"));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // Batch failures are printed and also sent through
                        // KinsisLog.sendExceptionLog with the method name and message, and they
                        // send no broadcast.
                        KinsisLog.sendExceptionLog("IntegrationCommandDAO :: updateCmdBadgeCountBatchOperation : RemoteException = " + e.getMessage());
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                        KinsisLog.sendExceptionLog("IntegrationCommandDAO :: updateCmdBadgeCountBatchOperation : OperationApplicationException = " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        KinsisLog.sendExceptionLog("IntegrationCommandDAO :: updateCmdBadgeCountBatchOperation : Exception = " + e.getMessage());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
