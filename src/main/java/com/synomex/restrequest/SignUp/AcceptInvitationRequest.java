/*
 * Sends the acceptInvitationV2 step of sign-up. The payload is built from IDs that earlier steps
 * stored on the shared params: person, invitation, user and role, plus the organization object and
 * ID returned by the organization sync. The response is not parsed, so this step adds nothing to
 * params.
 */
package com.synomex.restrequest.SignUp;

import org.json.JSONObject;

public class AcceptInvitationRequest extends SignUpConsolidatedRequest {

    public AcceptInvitationRequest(SignupParams params) throws Exception {
        super(params);
    }

    @Override
    protected JSONObject buildPayload() {

        JSONObject jsonObject = new JSONObject();

        try {
            // These values are read when fire builds the payload, so they hold whatever
            // ProcessInvite, CreateInvitationUser and SyncOrganization stored; a field still null
            // is left out, because org.json removes a key put with a null value.
            jsonObject.put("personID", params.personID);
            jsonObject.put("invitationID", params.invitationID);
            jsonObject.put("userID", params.userID);
            jsonObject.put("roleID", params.roleID);
            jsonObject.put("authorizationID", false);
            jsonObject.put("organization", params.organizationJSON);
            jsonObject.put("action", getEventName());
            jsonObject.put("token", "abc");
            jsonObject.put("organizationID", params.organizationID);
            jsonObject.put("role", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    protected String getEventName() {
        return "acceptInvitationV2";
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
    }
}
