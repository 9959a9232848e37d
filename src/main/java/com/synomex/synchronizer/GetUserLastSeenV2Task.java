/*
 * Fetches one user's last-seen time with a direct JSON POST and writes each returned entry to
 * local storage. executeTask() builds the body from the signed-in user plus the target id and
 * wraps it in a request carrying the stored token header, with this object as callback. It then
 * hands the request to the shared executor. onSuccess accepts only a reply whose statusCode is 0;
 * any other code goes to onFailure, which just logs. The optional listener is told only when the
 * reply holds exactly one entry.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.App;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IManagerCallBack;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.User;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.restrequest.ServiceResponse;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.Utility;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserLastSeenV2Task implements IManagerCallBack {

    private Context ctx;

    private String targetUserId;

    private OnLastSeenListener listener;

    /**
     * Context and a non-empty target id are required. The listener may be null, in which case
     * results are only persisted.
     */
    public GetUserLastSeenV2Task(Context context, String targetUserId, OnLastSeenListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        if (Utility.isEmpty(targetUserId)) {
            throw new NullPointerException("Target user Id is null or empty");
        }
        ctx = context;
        this.targetUserId = targetUserId;
        this.listener = listener;
    }

    private ServiceRequest buildRequest(JSONObject jsonObject) {
        ServiceRequest serviceRequest = new ServiceRequest();
        serviceRequest.setHTTPMethod("POST");
        serviceRequest.setUrl(AppConstant.REST_URLS.BASE_URL + File.separator + "getUsersLastSeenV2");
        serviceRequest.setAdditionalHTTPBody(jsonObject.toString());
        serviceRequest.setContentType("application/json; charset=utf-8");
        serviceRequest.setManagerCallback(this);
        // The token is read from preferences when the request is built, so the request carries
        // whatever token is stored at that moment.
        String headerToken = new SynomexPref(App.getInstance().getApplicationContext()).getToken();
        serviceRequest.addHTTPHeader("token".toLowerCase(), headerToken);
        return serviceRequest;
    }

    /**
     * Construct JSONObject from request body
     *
     * @return return requested jsonObject
     * @throws JSONException
     */
    private JSONObject makeGetLastSeenJSObj() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Any exception raised while building the body or request, including from the current-user
        // lookup, is caught in executeTask. In that case no request is sent and no callback fires.
        jsonObject.put("userId", AuthenticatedUser.currentUser().getUserId());
        jsonObject.put("organizationID", AuthenticatedUser.currentUser().getOrgID());
        jsonObject.put("targetUserId", targetUserId);
        return jsonObject;
    }

    public void executeTask() {
        try {
            Utility.executeRequestTask(buildRequest(makeGetLastSeenJSObj()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(ServiceResponse result) {
        try {
            JSONObject jsonObject = new JSONObject(result.getResponseString());
            // getInt throws when statusCode is missing or not numeric. The catch below then logs
            // the exception without calling onFailure.
            int statusCode = jsonObject.getInt("statusCode");
            if (statusCode == 0) {
                parseUserLastSeenObj(jsonObject);
            } else {
                // failed
                onFailure(result);
            }
        } catch (Exception e) {
            KinsisLog.sendExceptionLog("GetUserLastSeenV2Task :: onSuccess : Exception =" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(ServiceResponse result) {
        String response = result.getResponseString();
        String error = result.getErrorMsg();
        KinsisLog.putError("GetUserLastSeenV2Task :: onFailure : Response =" + response + ", Error =" + error);
    }

    /**
     * Parse the JSON object of list of users last seen date
     *
     * @param jsonObject , containing the details of users last seen
     * @throws JSONException
     */
    private void parseUserLastSeenObj(JSONObject jsonObject) throws JSONException {
        // When the lookup gives null for data, nothing is saved and the listener is not called.
        JSONArray dataArr = (JSONArray) Utility.getJsonObjectValue(jsonObject, "data");
        User user = null;
        if (dataArr != null) {
            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject jsOcbj = dataArr.getJSONObject(i);
                String userId = (String) Utility.getJsonObjectValue(jsOcbj, "_id");
                String lastSeen = (String) Utility.getJsonObjectValue(jsOcbj, "lastSeen");
                // Entries without an _id are skipped. Every other entry is saved through its own
                // User object.
                if (userId != null) {
                    user = new User();
                    user.userId = userId;
                    user.lastSeen = lastSeen;
                    user.updateLastSeenDate(ctx);
                }
            }
            // user ends up holding the last entry that had an id, so with exactly one entry it is
            // that entry. With several entries all are saved, but the listener is not called.
            if (dataArr.length() == 1 && user != null && listener != null) {
                listener.onDidUpdateLastSeen(user.userId, user.lastSeen);
            }
        }
    }

    /**
     * interface definition for a callback to be invoked when user last seen got updated
     */
    public interface OnLastSeenListener {

        void onDidUpdateLastSeen(String userId, String lastSeen);
    }
}
