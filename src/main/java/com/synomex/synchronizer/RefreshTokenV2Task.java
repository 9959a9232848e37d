/*
 * Refreshes the session token through the "refreshTokenV2" request, as one shared instance. fire
 * sends nothing while the isRunning flag is set; onSuccess and onError clear it. A successful
 * reply is stored with Utility.parseTokenDataObject before the listener is told. Error code 1100
 * forces a logout instead of notifying the listener; other errors go to the listener, posted to
 * looper when one is set.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Handler;

import com.synomex.AppTrackerActivity;
import com.synomex.R;
import com.synomex.model.Error;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class RefreshTokenV2Task extends RESTClientRequest implements ChatManager.DataListener<JSONObject> {

    /**
     * Kept for the life of the process, so the context passed by the first caller is the one used
     * for every later refresh.
     */
    private static RefreshTokenV2Task refreshTokenV2Task;

    private boolean isRunning = false;

    public static RefreshTokenV2Task getInstance(Context context) {

        // The second null test, inside the lock, stops two threads that both saw null from each
        // creating an instance.
        if (refreshTokenV2Task == null) {
            synchronized (RefreshTokenV2Task.class) {
                if (refreshTokenV2Task == null) {
                    refreshTokenV2Task = new RefreshTokenV2Task(context);
                }
            }
        }
        return refreshTokenV2Task;
    }

    private RefreshTokenV2Task(Context context) {

        super(context);
    }

    @Override
    protected JSONObject buildPayload() {

        // The base gives an empty object, so the request carries no fields of its own.
        return super.buildPayload();
    }

    @Override
    protected String getEventName() {

        return "refreshTokenV2";
    }

    @Override
    public void fire() {

        if (!Utility.isNetworkAvailable(context)) {
            Utility.showMessage(context, R.string.network_connection_unavailable);
        } else {
            // While a refresh is marked running, another fire sends nothing and gets no reply of
            // its own.
            if (!isRunning()) {
                super.fire();
                isRunning = true;
            }
        }
    }

    @Override
    public void onSuccess(final JSONObject rootJSON) {

        boolean parsed = false;
        try {
            // Cleared first, so a later refresh is allowed even when parsing below throws.
            isRunning = false;
            Utility.parseTokenDataObject(rootJSON);
            // parsed separates a failed token parse, which is reported through onError, from an
            // exception thrown by the listener after success, which is only logged so the listener
            // is not called twice.
            parsed = true;
            if (looper != null) {
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(null, rootJSON, RefreshTokenV2Task.this);
                    }
                });
            } else {
                listener.onFinish(null, rootJSON, this);
            }
        } catch (Exception e) {
            LogUtility.printErrorMessage(RefreshTokenV2Task.class.getSimpleName(), e);
            KinsisLog.sendExceptionLog("RefreshTokenV2Task :: onSuccess : Exception = " + e.getMessage());
            if (!parsed) {
                // Reports the parse failure with no server error object.
                onError(null);
            }
        }
    }

    /**
     * Replaces the base error handling: code 1101 is not retried here, so a refresh never starts
     * another refresh.
     */
    @Override
    public void onError(JSONObject obj) {
        if (obj != null){
            KinsisLog.putError("RefreshTokenV2Task :: onError :" + obj.toString());
        }
        final Error error = Error.createError(obj);
        isRunning = false;
        // 1100: token can no longer be refreshed, log the user out
        if (error.getCode() == 1100) {
            // On 1100 the listener is not called at all; the logout is the only outcome.
            AppTrackerActivity.forceLogout();
        } else {
            if (looper != null) {
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        listener.onFinish(error, null, RefreshTokenV2Task.this);
                    }
                });
            } else {
                listener.onFinish(error, null, this);
            }
        }
    }

    public boolean isRunning() {
        return isRunning;
    }
}
