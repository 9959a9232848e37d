package com.synomex.restrequest.SignUp;

import com.synomex.constant.AppConstant;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class is responsible for validating the team name entered by user.
 * it just checks for the availability of team name and does not
 * actually create the team or process it to properly join the new
 * user.
 */
public class ValidateTeamNameRequest extends ServiceRequest {

    /**
     * Standalone REST request outside the sign-up pool. It only checks whether a team name is
     * available.
     */
    String teamName;

    /**
     * Changing the name after buildPayloadData does not change the HTTP body until that method
     * runs again.
     */
    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public String getTeamName() {
        return teamName;
    }

    public ValidateTeamNameRequest(String teamName) {
        this.teamName = teamName;
    }

    /**
     * Builds the payload data
     *
     * @throws JSONException
     */
    public JSONObject buildPayloadData() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("action", "getOrganizationDomain");
        jsonObject.put("OrganizationDomain", teamName);
        jsonObject.put("token", "abc");

        // This sets the HTTP body as a side effect, so it must run before doRequest.
        setAdditionalHTTPBody(jsonObject.toString());

        return jsonObject;
    }


    public void prepare() {
        // prepare must also run before doRequest, to set the URL, content type and POST method.
        setUrl(AppConstant.REST_URLS.BASE_URL + "/getOrganizationDomain");
        setContentType("application/json");
        setHTTPMethod("POST");
    }

    @Override
    public void doRequest() {
        Utility.executeRequestTask(this);
    }

}
