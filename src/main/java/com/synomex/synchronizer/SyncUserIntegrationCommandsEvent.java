/*
 * Fetches commands for integrations the current user has but whose commands are not yet in the
 * local database. fire collects those integration IDs and sends them under
 * "syncUserIntegrationCommands". When there are none, it tells the listener it has finished with
 * no data. onSuccess parses and stores the "integrationCommands" array through IntegrationManager
 * and hands the resulting items to the listener. onError refreshes the token on code 1101 and
 * fires again, or forwards the error. Unlike SocketClientEventRequest, no token is added to the
 * payload and no looper is used, so listener calls run on the thread that delivered the reply.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.App;
import com.synomex.dao.IntegrationCommandDAO;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Error;
import com.synomex.model.IntegrationItem;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.service.IntegrationManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncUserIntegrationCommandsEvent extends WebSocketClientEvent implements ChatManager.DataListener<JSONObject> {
    private Context context;

    /**
     * initialize runs before the context check, so a null context still throws afterwards.
     */
    public SyncUserIntegrationCommandsEvent(Context context) throws Exception {
        super.initialize();
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        this.context = context;
    }

    @Override
    public void fire() {
        if (getListener() == null) {
            // With no listener the event is only logged, under LoginClientEvent's name, and
            // nothing is sent.
            Error error = new Error(-1, "Web socket should not be null");
            LogUtility.printErrorMessage(LoginClientEvent.class.getSimpleName() + " = " + error.toString());
        } else {
            try {
                SynomexPref synomexPref = new SynomexPref(context);
                // A negative stored date skips the sync, and the listener is not called. If the
                // preference returns null, unboxing throws and the catch reports an error.
                Long lastIntegrationSyncDate = synomexPref.getLastIntegrationSyncDate();
                if(lastIntegrationSyncDate >= 0) {
                    //Sync available Integration Ids
                    JSONArray integrationIdArray = getNewIntegrationIDs();
                    // A null array, meaning the user has no integration IDs, or an empty one,
                    // meaning every ID already has commands, ends the event with onFinish(null,
                    // null).
                    if (integrationIdArray != null && integrationIdArray.length() != 0) {
                        JSONObject jObj = new JSONObject();
                        jObj.put("integrationIDs", integrationIdArray);
                        // This object is passed as the callback for the reply.
                        fireAsyncTask("syncUserIntegrationCommands", jObj, this);
                    } else if(getListener() != null) {
                        getListener().onFinish(null,null, this);
                    }
                }
            } catch (Exception e) {
                LogUtility.printErrorMessage(SyncUserIntegrationCommandsEvent.class.getSimpleName(), e);
                // The listener gets code -1 without the exception text, which goes only to the
                // exception log.
                Error error = new Error(-1, "");
                onError(error.createJSONObject());
                KinsisLog.sendExceptionLog("SyncUserIntegrationCommandsEvent :: fire : Exception = " + e.getMessage());
            }
        }


    }

    @Override
    public void onSuccess(JSONObject rootJSON) {
        try {
            // A missing or unparsable integrationCommands array throws, and the listener is told
            // of the error.
            ArrayList<IntegrationItem> integrationItemList = storeIntegrationCommands(rootJSON);
            if(getListener() != null) {
                // The item list is passed as the result object, and it may be whatever
                // IntegrationManager returns, including null.
                getListener().onFinish(null, integrationItemList, this);
            }
        } catch (Exception e) {
            Error error = new Error(-1, "");
            onError(error.createJSONObject());
            KinsisLog.sendExceptionLog("SyncUserIntegrationCommandsEvent :: onSuccess : Exception = " + e.getMessage());
        }
    }

    @Override
    public void onError(JSONObject obj) {
        if (obj != null) {
            KinsisLog.putError("SyncUserIntegrationCommandsEvent :: onError : " + obj.toString());
        }
        final Error error = Error.createError(obj);
        // 1101: invalid token, refresh it and retry
        if (error.getCode() == 1101) {
            // The application context is used for the refresh. fire runs again only when the
            // refresh yields a result; otherwise the listener gets the original error.
            final Error tokenError = error;
            refreshTokenV2(App.getInstance().getApplicationContext(), new IWebSocketClientEvent() {
                @Override
                public void onFinish(Error error, Object process, WebSocketClientEvent WebSocketClientEvent) {
                    if (process != null) {
                        fire();
                    } else if (getListener() != null) {
                        getListener().onFinish(tokenError, null, SyncUserIntegrationCommandsEvent.this);
                    }
                }
            });
        } else if (getListener() != null) {
            // With no listener, a non-1101 error is only logged.
            getListener().onFinish(error, null, this);
        }
    }

    /**
     * Fetch the available integrations IDs in the network which are not there in local db and return as JSONArray
     */
    private JSONArray getNewIntegrationIDs(){
        // Returns null when the user has no integration IDs, an empty array when all already have
        // stored commands, and otherwise the missing ones. Example: the user has a, b and c, and
        // the database holds commands for b, giving ["a","c"]. The cast throws if the user returns
        // another List type, and fire's catch reports that.
        JSONArray integrationIdArray = null;
        // Get available Integration Ids
        AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
        ArrayList<String> availableIntegrationIds = (ArrayList<String>) authenticatedUser.getIntegrationsIds();

        if (availableIntegrationIds != null && !availableIntegrationIds.isEmpty()) {
            integrationIdArray = new JSONArray();
            //Check the db and build json IntegrationIDs Array
            for (String s: availableIntegrationIds) {
                if (!IntegrationCommandDAO.hasCommandsForIntegration(context, s)) {
                    integrationIdArray.put(s);
                }
            }
        }

        return integrationIdArray;
    }

    /**
     * Store Integration commands in to DB
     */
    private ArrayList<IntegrationItem> storeIntegrationCommands(JSONObject rootJSON) {
        ArrayList<IntegrationItem> integrationItemList = null;
        try {
            // Throws if the key is absent, and the catch then passes the failure on.
            JSONArray integrationCommands = rootJSON.getJSONArray("integrationCommands");
            // The array is turned back into text because the parser takes a JSON string. Any
            // failure is rethrown unchecked, so onSuccess reports it.
            integrationItemList = IntegrationManager.parseIntegrationCommandJSON(context, integrationCommands.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return integrationItemList;
    }
}
