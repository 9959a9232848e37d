package com.synomex.restrequest.SignUp;

import com.synomex.model.Signup.Profile;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * State of the sign-up and login wizard: the profile the user enters plus the ids each sign-up
 * request step stores for the next one.
 */
public class SignupParams extends Profile {

    public String personID;
    public String userID;
    public String roleID;
    public String invitationID;
    public String organizationID;
    public String validationKey;
    public JSONObject organizationJSON;
    private String domain;
    private String phoneNumber;
    private ArrayList<JSONObject> organizationJSONArr;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public ArrayList<JSONObject> getOrganizationJSONArr() {
        return organizationJSONArr;
    }

    public void setOrganizationJSONArr(ArrayList<JSONObject> organizationJSONArr) {
        this.organizationJSONArr = organizationJSONArr;
    }
}
