/*
 * Sends the signed-in user's known integration IDs to the server as a syncUserIntegrations request
 * and applies the reply to local storage. buildPayload adds the IDs to the common emit object.
 * onSuccess hands the reply to storeIntegrations, which saves returned integrations in one batch
 * and unlinks deleted ones in a second, then reloads the user's integration list and sends a
 * broadcast. Failures while storing become an error with code -1 routed through onError, which
 * refreshes the token and fires the request again for code 1101 and otherwise reports the error to
 * the listener.
 */
package com.synomex.synchronizer;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;

import com.synomex.App;
import com.synomex.dao.IntegrationDAO;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Error;
import com.synomex.model.dto.Integration;
import com.synomex.service.ChatManager;
import com.synomex.service.IntegrationManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserIntegrationClientEvent extends RESTClientRequest implements ChatManager.DataListener<JSONObject> {

    private Context context;

    /**
     * The null check runs only after the superclass constructor has already received the context;
     * a null context then ends in IllegalArgumentException.
     */
    public UserIntegrationClientEvent(Context context) throws Exception {
        super(context);
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        this.context = context;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject object;
        try {
            object = constructEmitJSONObject(context);
            object.put("existingIntegrationIDs", getAllIntegrationIDs());
        } catch (Exception ex) {
            ex.printStackTrace();
            // If building the emit object or reading the user's IDs fails, the request falls back
            // to the superclass payload, which lacks existingIntegrationIDs.
            object = super.buildPayload();
        }
        return object;
    }

    @Override
    protected String getEventName() {
        return "syncUserIntegrations";
    }

    @Override
    public void onSuccess(JSONObject rootJSON) {
        try {
            // storeIntegrations passes its failures on, so the listener receives an error rather
            // than a partly filled set.
            Set<Integration> integrations = storeIntegrations(rootJSON);
            listener.onFinish(null, integrations, this);
        } catch (Exception e) {
            // Code -1 is not 1101, so onError skips the token refresh and passes this error
            // straight to the listener.
            Error error = new Error(-1, "");
            onError(error.createJSONObject());
            KinsisLog.sendExceptionLog("UserIntegrationClientEvent :: onSuccess : Exception = " + e.getMessage());
        }
    }

    @Override
    public void onError(JSONObject obj) {
        if (obj != null) {
            KinsisLog.putError("UserIntegrationClientEvent :: onError : = " + obj.toString());
        }
        final Error error = Error.createError(obj);

        // 1101: token expired, refresh it and retry the request
        if (error.getCode() == 1101) {
            // A refresh that returns a non-null process fires this same request again. Otherwise
            // the listener gets the original error.
            final Error tokenError = error;
            refreshTokenV2(App.getInstance().getApplicationContext(), new IWebSocketClientEvent() {
                @Override
                public void onFinish(Error error, Object process, WebSocketClientEvent socketClientEvent) {
                    if (process != null) {
                        UserIntegrationClientEvent.this.fire();
                    } else {
                        listener.onFinish(tokenError, null, UserIntegrationClientEvent.this);
                    }
                }
            });
        } else {
            listener.onFinish(error, null, this);
        }
    }

    /**
     * Collects the current user's integration IDs into a JSON array; a user with none yields an
     * empty array, which is still sent as existingIntegrationIDs.
     */
    private JSONArray getAllIntegrationIDs() {
        JSONArray jsonArray = new JSONArray();
        for (String integrationID : AuthenticatedUser.currentUser().getIntegrationsIds()) {
            jsonArray.put(integrationID);
        }
        return jsonArray;
    }

    /**
     * Either key may be absent from the reply, and then that batch is skipped. JSON read errors
     * and batch failures alike are rethrown wrapped in a RuntimeException.
     */
    private Set<Integration> storeIntegrations(JSONObject integrationJsonObject) {
        Set<Integration> integrations = null;

        try {
            integrations = new HashSet<>();
            JSONArray integrationArray = (JSONArray) Utility.getJsonObjectValue(
                    integrationJsonObject,
                    "userIntegrations");

            JSONArray deleteIntegrationArray = (JSONArray) Utility.getJsonObjectValue(
                    integrationJsonObject,
                    "deletedIntegrations");

            if (integrationArray != null) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                for (int i = 0; i < integrationArray.length(); i++) {
                    JSONObject jsonObject = integrationArray.getJSONObject(i);
                    IntegrationDAO integrationDAO = new IntegrationDAO(context, jsonObject);
                    Integration integration = integrationDAO.getIntegration();

                    if (integration != null) {
                        integration.setIntegrationName(IntegrationManager.getIntegrationPrefixNameByAppName(integration.getIntegrationName()));

                        // Tying the row to the signed-in user here is the counterpart of the
                        // deletion branch, which clears the user ID to an empty string instead of
                        // removing the row.
                        integration.setAuthUserId(AuthenticatedUser.currentUser().getUserId());
                        ContentProviderOperation contentOpr = integration.save();
                        // Only integrations whose save produced an operation enter the returned
                        // set; for example, three returned entries where one save gives null yield
                        // a set of two and a batch of two operations.
                        if (contentOpr != null) {
                            operations.add(contentOpr);
                            integrations.add(integrationDAO.getIntegration());
                        }
                    }
                }
                // All upserts are applied together in one batch against this authority, after the
                // loop has built every operation.
                App.getInstance().getApplicationContext().getContentResolver().
                        applyBatch("com.gwcc.database", operations);
            }

            if (deleteIntegrationArray != null) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                for (int i = 0; i < deleteIntegrationArray.length(); i++) {
                    String integrationID = deleteIntegrationArray.getString(i);
                    IntegrationDAO integrationDAO = new IntegrationDAO(context);
                    // IDs that have no locally configured integration are skipped.
                    Integration integration = integrationDAO.getConfiguredIntegrationDetails(integrationID);
                    if (integration != null) {
                        integration.setAuthUserId("");
                        operations.add(integration.save());
                    }
                }
                App.getInstance().getApplicationContext().getContentResolver().
                        applyBatch("com.gwcc.database", operations);
            }


            // Runs after both batches so the reload sees the saved and unlinked rows, and before
            // the broadcast that tells receivers to update.
            AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
            authenticatedUser.loadIntegrationList();

            context.sendBroadcast(new Intent("${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER"));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return integrations;
    }
}
