/*
 * Posts an email and subdomain as JSON directly to an HTTP endpoint with OkHttp, overriding the
 * parent's transport for the "syncOS" path. The subdomain is lowercased, or replaced by the
 * SUB_DOMAIN constant when it is empty or not given. fire checks the network first and reports an
 * offline state through onError without sending.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.R;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SyncOSClientEvent extends RESTClientRequest {
    public static final String TAG = SyncOSClientEvent.class.getSimpleName();
    /**
     * subDomain stays null when the two-argument constructor is used.
     */
    private String email, subDomain;
    private final String SUB_DOMAIN = "sampleorgdonottouch";

    public SyncOSClientEvent(Context context, String email) {
        super(context);
        this.email = email;
    }

    public SyncOSClientEvent(Context context, String email, String subDomain) {
        super(context);
        this.email = email;
        this.subDomain = subDomain;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsObj = null;
        try {
            jsObj = new JSONObject();
            // Example: "Acme" is sent as "acme", while null or "" sends the constant.
            jsObj.put("subdomain", TextUtils.isEmpty(subDomain) ? SUB_DOMAIN : subDomain.toLowerCase());
            jsObj.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
            jsObj = super.buildPayload();
        }
        return jsObj;
    }

    @Override
    protected String getEventName() {
        return "syncOS";
    }

    @Override
    public void fire() {
        // Offline, the error goes to onError and super.fire is skipped. Any exception raised there
        // is only printed.
        if(!Utility.isNetworkAvailable(this.context)) {
            try {
                Error error = new Error(-1, getContext().getString(R.string.network_connection_unavailable));
                LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());
                onError(error.createJSONObject());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else {
            super.fire();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Response fireAsyncTask(String eventType, JSONObject payload) throws IOException {
        LogUtility.printInfoMessage(TAG + " : fireEvent :: "+ eventType + " REQUEST ");
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        // The base URL comes from the "synomex.outside.url" system property or the default shown,
        // followed by the event type, for example a base followed by "/syncOS".
        String url = System.getProperty("synomex.outside.url", "https://api.chatservice.example") + "/" + eventType;
        KinsisLog.putInfo("Request URL = " + url);
        // This create(MediaType, String) overload is the one the deprecation suppression covers.
        RequestBody body = RequestBody.create(JSON, payload.toString());
        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
        Request request = requestBuilder.build();
        return client.newCall(request).execute();
    }
}
