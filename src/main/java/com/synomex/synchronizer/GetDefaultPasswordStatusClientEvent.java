/*
 * Asks the server for the default-password status, sending the organization's subdomain, the
 * current user's email and the given password. A null context is rejected with an
 * IllegalArgumentException. Any exception while building the payload falls back to the base class
 * payload.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;
import com.synomex.model.dto.Organization;
import com.synomex.service.ChatManager;

import org.json.JSONObject;

public class GetDefaultPasswordStatusClientEvent extends RESTClientRequest implements ChatManager.DataListener<JSONObject> {


    private String password;

    public GetDefaultPasswordStatusClientEvent(Context context, String password) throws Exception {
        super(context);

        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        this.password = password;

    }

    @Override
    protected JSONObject buildPayload() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("subdomain", Organization.currentOrganization(context).getSubDomain());
            jsonObject.put("email", AuthenticatedUser.currentUser().getEmail());
            jsonObject.put("password", password);
            return jsonObject;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.buildPayload();
    }

    @Override
    protected String getEventName() {
        return "getDefaultPasswordStatus";
    }
}
