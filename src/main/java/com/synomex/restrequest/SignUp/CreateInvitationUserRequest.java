/*
 * Sends the createInvitationUserV2 step, combining the person ID from invite processing and the
 * role ID set by SignUpManager with the user's name, email, device ID and display language. It
 * then stores the returned _id as params.userID, which the organization, acceptance and profile
 * steps read.
 */
package com.synomex.restrequest.SignUp;

import com.synomex.App;
import com.synomex.utils.Utility;

import java.util.Locale;

import org.json.JSONObject;

public class CreateInvitationUserRequest extends SignUpConsolidatedRequest {
    public CreateInvitationUserRequest(SignupParams params) throws Exception {
        super(params);
    }

    @Override
    protected JSONObject buildPayload() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("roleID", params.roleID);
            jsonObject.put("personID", params.personID);
            jsonObject.put("inviteGroups", false);
            jsonObject.put("name", params.getProfileName());
            jsonObject.put("deviceID", Utility.getDeviceId(App.getInstance().getApplicationContext()));
            jsonObject.put("email", params.getEmail());
            // getDisplayLanguage gives a language name in the device's own locale, for example
            // "English", not a code such as "en".
            jsonObject.put("language", Locale.getDefault().getDisplayLanguage());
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
            // A missing _id is only printed, so params.userID keeps its previous value and the
            // step still reaches onFinish as a success.
            params.userID = rootJSON.getString("_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getEventName() {
        return "createInvitationUserV2";
    }
}
