/*
 * Builds and sends the invitation POST request. sendInvitePeopleListToServer gets a request from
 * buildInvitePeopleRequest, which adds the stored token header and a JSON body. That body holds
 * the InvitePeople fields plus a people array with one entry per contact. A single shared instance
 * is reached through getInstance.
 */
package com.synomex.service;

import android.text.TextUtils;

import com.synomex.App;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IManagerCallBack;
import com.synomex.model.Contacts.Contact;
import com.synomex.model.InvitePeople;
import com.synomex.model.UserInfo;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.InvitePeopleRequest;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationManager {

    public static final String TAG           = "InvitationManager";
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile InvitationManager Instance        = null;

    private ArrayList<UserInfo> contactPhones = new ArrayList<>();
    private ArrayList<UserInfo> contactEmails = new ArrayList<>();

    public static InvitationManager getInstance() {
        // The field is read once into a local, so the path where the instance already exists costs
        // one volatile read. The second check inside the lock stops two racing threads from both
        // creating an instance.
        InvitationManager localInstance = Instance;
        if (localInstance == null) {
            synchronized (InvitationManager.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new InvitationManager();
                }
            }
        }
        return localInstance;
    }

    public void sendInvitePeopleListToServer (InvitePeople invitePeople,IManagerCallBack callBack) {
        try {
            // Locks on the class object, the same monitor getInstance uses, so building and
            // handing off requests is serialized across all callers.
            synchronized (InvitationManager.class) {
                ServiceRequest request = buildInvitePeopleRequest(invitePeople,callBack);
                Utility.executeRequestTask(request);
            }
        } catch (Exception ex) {

            // Any exception from building or dispatching is only printed and never rethrown to the
            // caller.
            ex.printStackTrace();
        }
    }

    private ServiceRequest buildInvitePeopleRequest(InvitePeople invitePeople,IManagerCallBack callBack) {
        ServiceRequest invitePeopleRequest = new InvitePeopleRequest();
        invitePeopleRequest.setUrl(AppConstant.REST_URLS.BASE_URL + "/sendInvitationV2");
        invitePeopleRequest.setContentType("application/json");
        invitePeopleRequest.setManagerCallback(callBack);
        invitePeopleRequest.setHTTPMethod("POST");

        // The token is read from preferences on every request, not cached, so a token stored after
        // an earlier send is used by the next one.
        SynomexPref synomexPref = new SynomexPref(App.getInstance().getApplicationContext());
        invitePeopleRequest.addHTTPHeader("token",
                synomexPref.getToken());
        invitePeopleRequest.setAdditionalHTTPBody(buildInvitationHTTPBody(invitePeople));

        return invitePeopleRequest;
    }

    private String buildInvitationHTTPBody(InvitePeople invitePeople) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("currentLanguage",invitePeople.getCurrentLanguage());
            jsonObject.put("name",invitePeople.getName());
            jsonObject.put("action",invitePeople.getAction());
            jsonObject.put("organizationID",invitePeople.getOrganizationID());
            jsonObject.put("people",constructPeopleJSONArr(invitePeople.getPeopleList()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If a put throws, the exception is printed and the object keeps whatever fields were
        // added before the failure, and that is still returned as the body.
        return jsonObject.toString();
    }

    /**
     * Email takes priority over phone. A contact with a non-empty email gets only an email key.
     * Otherwise a non-empty phone gets a nested phone object. A contact with neither still adds an
     * empty object, so the array keeps one entry per contact in list order.
     */
    private JSONArray constructPeopleJSONArr(ArrayList<Contact> peopleList) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Contact contact : peopleList) {
            JSONObject phoneObject = new JSONObject();
            if (!TextUtils.isEmpty(contact.getEmail())) {
                phoneObject.put("email",contact.getEmail());
            } else if (!TextUtils.isEmpty(contact.getPhoneNumber())){
                String phonenumber = contact.getPhoneNumber();
                JSONObject phoneNumObj = new JSONObject();
                phoneNumObj.put("countryCode", getCountryCode(phonenumber));
                phoneNumObj.put("phoneNumber", getPhoneNumber(phonenumber));
                phoneObject.put("phone",phoneNumObj);
            }
            jsonArray.put(phoneObject);
        }
        return jsonArray;
    }

    private String getCountryCode(String phoneNumber) {

        String countryCode = "";

        if (phoneNumber.startsWith("+")) {

        }
        return countryCode;
    }

    /**
     * Keeps only the trailing characters of the raw string. For example, "+919876543210" has 13
     * characters, so the first branch is skipped and the last 10, "9876543210", are returned.
     * Strings of 10 characters or fewer pass through unchanged.
     */
    private String getPhoneNumber(String phoneNumber) {

        String phonenumber  = phoneNumber;
        if (phoneNumber.length() > 13) { // Longer than 13 characters: keep only the last 13
            phonenumber = phoneNumber.substring(phoneNumber.length() - 13);
        } else if (phoneNumber.length() > 10) { // Longer than 10 characters: keep only the last 10
            phonenumber = phoneNumber.substring(phoneNumber.length() - 10);
        }
        return phonenumber;
    }

}
