/*
 * First sign-up step: posts the user's name and email with sendVerification set to 1. It then
 * copies key and invitationID from the response's authenticationMethod object onto params, where
 * ProcessInviteRequest sends them as validationCode and invitationID.
 */
package com.synomex.restrequest.SignUp;

import org.json.JSONObject;

public class GetAuthenticationMethodReqeust extends SignUpConsolidatedRequest {

    public GetAuthenticationMethodReqeust(SignupParams params) throws Exception {
        super(params);
    }

    @Override
    protected JSONObject buildPayload() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("name", params.getProfileName());
            jsonObject.put("email", params.getEmail());
            jsonObject.put("sendVerification", 1);
            jsonObject.put("action", getEventName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    protected String getEventName() {
        return "getAuthenticationMethod";
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        super.parseResponse(rootJSON);
        try {
            // A missing object or field is only printed; fields read before the failure stay set,
            // so key is kept when only invitationID is absent.
            JSONObject authObject = rootJSON.getJSONObject("authenticationMethod");
            params.validationKey = authObject.getString("key");
            params.invitationID = authObject.getString("invitationID");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
