/*
 * Sends the syncOrganizationV2 step with the person, invitation, user and role IDs gathered so
 * far, plus a new organization object built from the team name and subdomain. It then stores the
 * returned organization object and its _id on params for AcceptInvitationRequest and the profile
 * update.
 */
package com.synomex.restrequest.SignUp;

import org.json.JSONObject;

public class SyncOrganizationRequest extends SignUpConsolidatedRequest {
    public SyncOrganizationRequest(SignupParams params) throws Exception {
        super(params);
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("personID", params.personID);
            jsonObject.put("invitationID", params.invitationID);
            jsonObject.put("userID", params.userID);
            jsonObject.put("roleID", params.roleID);
            jsonObject.put("authorizationID", false);
            // organizationID is sent empty and invitationsOnlyFlag as 0; the real ID comes back as
            // organization._id in the response.
            JSONObject orgJson = new JSONObject();
            orgJson.put("name", params.getTeamName());
            orgJson.put("subdomain", params.getDomain());
            orgJson.put("invitationsOnlyFlag", 0);
            orgJson.put("organizationID", "");
            jsonObject.put("organization", orgJson);
            jsonObject.put("action", getEventName());
            jsonObject.put("token", "abc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        super.parseResponse(rootJSON);
        try {
            // organizationJSON is assigned before _id is read, so an organization without _id
            // still sets organizationJSON while organizationID keeps its old value.
            params.organizationJSON = rootJSON.getJSONObject("organization");
            params.organizationID = params.organizationJSON.getString("_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getEventName() {
        return "syncOrganizationV2";
    }
}
