/*
 * Issues a GET to a caller-supplied URL and hands the result to the inherited callbacks. fire
 * first checks connectivity and, when offline, reports an error at once on the calling thread
 * without sending anything. Otherwise the request runs inside a runnable posted to ChatManager's
 * shared task queue. A successful body goes to Utility.parseResponse with this request as the
 * target, and a failed status or any thrown exception becomes a generic error passed to onError.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.App;
import com.synomex.R;
import com.synomex.model.Error;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.io.IOException;

import okhttp3.Response;

public class GetAppMessageQueryModeClientEvent extends RESTClientRequest {

    String url;

    public GetAppMessageQueryModeClientEvent(Context context, String url) {
        super(context);
        this.url = url;
    }

    /**
     * Fire the rest request
     */
    @Override
    public void fire() {
        // When offline, the error carries code -1 and the network-unavailable message, and no
        // request is queued.
        if (!Utility.isNetworkAvailable(context)) {
            try {
                Error error = new Error(-1, getContext().getString(R.string.network_connection_unavailable));
                LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());
                onError(error.createJSONObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // The blocking get call runs on the task queue rather than on the caller's thread, so
            // fire returns before any response arrives.
            ChatManager.taskQueue.postRunnable(() -> {
                try {
                    Response response = get(url);
                    //parse response
                    if (response.isSuccessful()) {
                        // The body is read as a string once and parsed with this request as the
                        // receiver of the result.
                        Utility.parseResponse(response.body().string(), this);

                    } else {
                        // A non-success status is reported before the body is read for logging, so
                        // the caller hears of the failure even if reading the body then throws.
                        Error error = new Error(-1, App.getInstance().getApplicationContext().getResources().getString(R.string.err_occurred_msg));
                        onError(error.createJSONObject());
                        KinsisLog.putError("GetAppMessageQueryModeClientEvent :: fire : Failed response = " + response.body().string());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    KinsisLog.sendExceptionLog("GetAppMessageQueryModeClientEvent :: fire : IOException = " + e.getMessage());
                    // IOException and any other exception end the same way, in one generic error.
                    reportError();
                } catch (Exception e) {
                    e.printStackTrace();
                    KinsisLog.sendExceptionLog("GetAppMessageQueryModeClientEvent :: fire : Exception = " + e.getMessage());
                    reportError();
                }
            });
        }
    }

    /**
     * Builds the generic error from the application context and swallows any failure in doing so.
     */
    private void reportError() {
        try {
            Error error = new Error(-1, App.getInstance().getApplicationContext().getResources().getString(R.string.err_occurred_msg));
            onError(error.createJSONObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
