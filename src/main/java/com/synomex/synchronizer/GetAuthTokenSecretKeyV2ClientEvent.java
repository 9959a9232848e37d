/*
 * Sends an authenticated JSON POST whose path ends in the name getAuthTokenSecretKeyV2. The
 * payload holds the current user's name, organisation and user ID, plus the integration ID and a
 * command name given to the constructor. fire reports a network-unavailable error when offline and
 * otherwise defers to the base class's fire. The overridden fireAsyncTask chooses the base URL:
 * the app URL in slot 11, or a system-property fallback when that slot is empty.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.R;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Error;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class GetAuthTokenSecretKeyV2ClientEvent extends RESTClientRequest {
    Context mContext;
    String mIntID, mCmdNm;

    public GetAuthTokenSecretKeyV2ClientEvent(Context context, String intID, String cmdNm) {
        super(context);
        mContext = context;
        mIntID = intID;
        mCmdNm = cmdNm;
    }

    /**
     * Build the JSON payload
     */
    @Override
    protected JSONObject buildPayload() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("uName", AuthenticatedUser.currentUser().getName());
            jsonObject.put("orgID", AuthenticatedUser.currentUser().getOrgID());
            jsonObject.put("intID", mIntID);
            jsonObject.put("uID", AuthenticatedUser.currentUser().getUserId());
            // With org.json, putting a null value removes the key, so a null command name leaves
            // cmdN out of the payload.
            jsonObject.put("cmdN", getCmdName());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while filling the fields throws away the partly built object and uses
            // the base class's payload instead.
            jsonObject = super.buildPayload();
        }
        return jsonObject;
    }


    @Override
    protected String getEventName() {
        return "getAuthTokenSecretKeyV2";
    }

    @Override
    public void fire() {
        if (!Utility.isNetworkAvailable(context)) {
            try {
                Error error = new Error(-1, getContext().getString(R.string.network_connection_unavailable));
                LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());
                onError(error.createJSONObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.fire();
        }

    }

    @Override
    protected Response fireAsyncTask(String event, JSONObject payload) throws IOException {
        LogUtility.printInfoMessage(TAG + " : fireEvent :: " + event + " REQUEST ");

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        String url = (TextUtils.isEmpty(Utility.getAppUrl(11))
                ? System.getProperty("synomex.outside.url", "https://api.service.example") : Utility.getAppUrl(11)) + "/" + event;
        KinsisLog.putInfo("Request URL = " + url);
        RequestBody body = RequestBody.create(JSON, payload.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // execute is synchronous and blocks the current thread until the response headers arrive
        // or an IOException is thrown.
        return client.newCall(request).execute();
    }

    /**
     * The leading slash is written back into mCmdNm, so calling this again does not add a second
     * one.
     */
    private String getCmdName() {
        if (mCmdNm != null && !mCmdNm.isEmpty()) {
            // For example, "sync" becomes "/sync", while "/sync" is returned unchanged.
            if (!mCmdNm.startsWith("/")) {
                mCmdNm = "/" + mCmdNm;
            }
            return mCmdNm;
        } else {
            // A null or empty command name is returned unchanged, with no slash added.
            return mCmdNm;
        }
    }
}
