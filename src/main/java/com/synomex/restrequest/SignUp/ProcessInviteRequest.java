/*
 * Sends the processInvite step with the validation key and invitation ID saved by the
 * authentication step plus this device's ID. It stores the response's personID for the user
 * creation, sync and acceptance steps that follow.
 */
package com.synomex.restrequest.SignUp;

import com.synomex.App;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class ProcessInviteRequest extends SignUpConsolidatedRequest {

    public ProcessInviteRequest(SignupParams params) throws Exception {
        super(params);
    }

    @Override
    protected String getEventName() {
        return "processInvite";
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsonObject = new JSONObject();

        try {
            // userId and organizationID go out as the literal false; params only receives userID
            // and organizationID from later steps in the sequence.
            jsonObject.put("userId", false);
            jsonObject.put("validationCode", params.validationKey);
            jsonObject.put("invitationID", params.invitationID);
            jsonObject.put("organizationID", false);
            jsonObject.put("deviceID", Utility.getDeviceId(App.getInstance().getApplicationContext()));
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
            // If personID is absent the exception is only printed and params.personID keeps its
            // previous value.
            params.personID = rootJSON.getString("personID");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
