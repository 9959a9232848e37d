/*
 * Final sign-up step: sends the profile name, phone number, password and the user and organization
 * IDs from earlier steps, then turns the response into local session state. Parsing makes sure an
 * active AuthenticatedUser holds the email and saves the returned organization and its subdomain.
 * It wipes other users' data when the response's userId is not the signed-in user, and processes
 * the auth token with the organization ID and the server date. Unlike the other steps, a parse
 * failure is rethrown, so SignUpManager treats this step as failed and retries it.
 */
package com.synomex.restrequest.SignUp;

import android.content.Context;

import com.synomex.App;
import com.synomex.dao.OrganizationDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.RecentChatMessage;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateProfileRequest extends SignUpConsolidatedRequest {


    public UpdateProfileRequest(SignupParams params) throws Exception {
        super(params);
    }

    @Override
    protected JSONObject buildPayload() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("name", params.getProfileName());
            jsonObject.put("phonenumber", params.getPhoneNumber());
            jsonObject.put("password", params.getPassword());
            jsonObject.put("isInvite", false);
            jsonObject.put("profileImage", "http://s3bucket.com/image");
            // One user ID fills both userID and adminUserID; it comes from
            // CreateInvitationUserRequest's response.
            jsonObject.put("userID", params.userID);
            jsonObject.put("adminUserID", params.userID);
            jsonObject.put("organizationID", params.organizationID);
            jsonObject.put("emitUsers", new JSONArray());
            jsonObject.put("action", getEventName());
            jsonObject.put("token", "abc");
            jsonObject.put("isSignUp", 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        super.parseResponse(rootJSON);
        try {
            boolean shouldRebuildRecentMessages = false;
            Context applicationContext = App.getInstance().getApplicationContext();
            SynomexPref pref = new SynomexPref(applicationContext);
            AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
            // With no current user, a new one is created and all others are deactivated, and
            // currentUser is then read again.
            if (authenticatedUser == null) {
                AuthenticatedUser.createNewAndDeactivateAll();
                authenticatedUser = AuthenticatedUser.currentUser();
            }
            authenticatedUser.saveEmail(params.getEmail());

            String serverDate = (String) Utility.getJsonObjectValue(rootJSON,
                    "serverDate");
            // The server's UTC date is converted to local time and later passed to
            // processAuthToken as the message sync date.
            long messageSyncDate = Utility.convertUTCDateToLocalDate(serverDate);

            JSONObject organizationJson = rootJSON.getJSONObject("organization");

            // The organization is saved and its subdomain stored in preferences before its ID is
            // used for the token.
            OrganizationDAO organizationDAO = new OrganizationDAO(applicationContext, organizationJson);
            organizationDAO.getOrg().save(applicationContext);
            Utility.setSubdomainInPref(applicationContext, organizationDAO.getOrg());

            // The cast needs a String; any other type throws here and becomes a failure of this
            // step.
            String userId = (String) Utility.getJsonObjectValue(rootJSON, "userId");

            // A different user signing in on this device wipes the previous user's data
            if (!SynomexHelper.checkIfSameUserLoggedIn(userId)) {
                AuthenticatedUser.deleteAllDataOfOtherUsers();
                shouldRebuildRecentMessages = true;
            }

            // Token processing runs after any wipe of other users' data, and the recent-message
            // rebuild waits until the token data is also parsed.
            Utility.processAuthToken(rootJSON, organizationDAO.getOrg().getId(), messageSyncDate);

            Utility.parseTokenDataObject(rootJSON);

            if (shouldRebuildRecentMessages) {
                RecentChatMessage.rebuildRecentMessage();
            }

            if (!Utility.isEmpty(organizationDAO.getOrg().getId())
                    && !Utility.isEmpty(AuthenticatedUser.currentUser().getUserId())
                    && AuthenticatedUser.currentUser().getRoleId() != 0) {

                if (!Utility.isEmpty(pref.getToken())) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // onSuccess reports it as this step's error, so sign-up does not go on half set up.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected String getEventName() {
        return "updateProfileV2";
    }
}
