/*
 * Fetches the organization from the server through the "syncOrganizationV2" socket request, saves
 * it locally and reports the result to the listener inherited from WebSocketClientEvent. fire
 * builds the request with createGetAllOrgJSONObject and sends it through getOrgFromServer. On
 * success, storeOrgs saves the organization and hands back a set holding it. On error code 1101 a
 * token refresh runs; if the refresh returns a result, fire is called again, otherwise the error
 * is passed on. The context kept at construction is used only for the save in storeOrgs.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.App;
import com.synomex.dao.OrganizationDAO;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.Error;
import com.synomex.model.dto.Organization;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class OrgSyncClientEvent extends WebSocketClientEvent {

    private final String CLASSTAG = OrgSyncClientEvent.class.getSimpleName();

    private Context context;

    /**
     * A null context is rejected, because storeOrgs needs it to build the DAO and save the
     * organization.
     */
    public OrgSyncClientEvent(Context context) throws Exception {

        if (context == null)
            throw new IllegalArgumentException("Invalid context");

        super.initialize();
        this.context = context;
    }

    @Override
    public void fire() {

        getOrgFromServer(new ChatManager.DataListener<JSONObject>() {

            @Override
            public void onSuccess(JSONObject obj) {

                LogUtility.printInfoMessage(CLASSTAG + ":fire - onSuccess ==" + obj);
                // The error is always null on this path. The set is empty when statusCode is not 0
                // or when saving throws, so the listener can see success with no organization.
                listener.onFinish(null, storeOrgs(obj), OrgSyncClientEvent.this);
            }

            @Override
            public void onError(JSONObject obj) {

                if (obj != null) {
                    KinsisLog.putError(CLASSTAG + " :: onError : " + obj.toString());
                }
                // obj may be null here; it is only checked before logging, then handed to
                // Error.createError as is.
                Error error = Error.createError(obj);

                // 1101: invalid token, refresh it and retry
                if (error.getCode() == 1101) {

                    // A non-null process means the refresh worked, and fire runs the whole request
                    // again. On failure, the listener gets the refresh callback's own error, which
                    // shadows the outer one, not the original 1101 error.
                    refreshTokenV2(App.getInstance().getApplicationContext(), new IWebSocketClientEvent() {

                        @Override
                        public void onFinish(Error error, Object process, WebSocketClientEvent socketClientEvent) {

                            if (process != null) {
                                fire();
                            } else {
                                listener.onFinish(error, null, OrgSyncClientEvent.this);
                            }
                        }
                    });
                } else {
                    listener.onFinish(error, null, OrgSyncClientEvent.this);
                }
            }
        });
    }

    /**
     * Returns an empty set when statusCode is not 0. For status 0 it builds an OrganizationDAO
     * from the "organizations" object, saves its organization with the DAO's context and adds that
     * single organization. A missing key or failed save is logged and the set is returned without
     * it, so no exception reaches the caller.
     */
    private Set<Organization> storeOrgs(JSONObject serviceJsonObject) {

        Set<Organization> orgSet = null;

        try {

            orgSet = new HashSet<>();
            int statusCode = serviceJsonObject.getInt("statusCode");

            if (statusCode != 0)
                return orgSet;

            OrganizationDAO organizationDAO = new OrganizationDAO(context, serviceJsonObject.getJSONObject("organizations"));
            organizationDAO.getOrg().save(organizationDAO.getContext());

            orgSet.add(organizationDAO.getOrg());
        } catch (Exception e) {
            KinsisLog.sendExceptionLog("OrgSyncClientEvent :: storeOrgs : Exception = " + e.getMessage());
            LogUtility.printErrorMessage(CLASSTAG, e);
        }

        return orgSet;
    }


    /**
     * Any exception while building or sending becomes an error JSON passed to listener.onError.
     * Such failures then follow the same error handling as server errors in fire.
     */
    private void getOrgFromServer(ChatManager.DataListener<JSONObject> listener) {

        try {

            JSONObject jsonObject = createGetAllOrgJSONObject();

            fireAsyncTask("syncOrganizationV2", jsonObject, listener);
        } catch (Exception e) {

            KinsisLog.sendExceptionLog("OrgSyncClientEvent :: getOrgFromServer : Exception = " + e.getMessage());

            LogUtility.printErrorMessage(CLASSTAG, e);
            if (listener != null) {
                Error error = new Error(e.getMessage());
                listener.onError(error.createJSONObject());
            }
        }
    }

    private JSONObject createGetAllOrgJSONObject() {

        JSONObject jsonObject = new JSONObject();
        try {

            // The base emit object replaces the empty one above. If construction throws, the empty
            // object is returned without sinceDate.
            jsonObject = constructEmitJSONObject(App.getInstance().getApplicationContext());

            // sinceDate is always -1 here, so every sync sends the same request fields.
            jsonObject.put("sinceDate", -1);
        } catch (Exception e) {
            LogUtility.printErrorMessage(CLASSTAG, e);
        }
        return jsonObject;
    }

}
