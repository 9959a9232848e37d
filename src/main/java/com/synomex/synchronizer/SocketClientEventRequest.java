/*
 * Base class for socket events. Subclasses override buildPayload, getEventName and parseResponse.
 * fire takes the subclass payload, adds the stored token and emits it under the subclass event
 * name, with this object as the data listener. Replies arrive in onSuccess, which runs
 * parseResponse and then gives the raw JSON to the listener. Errors arrive in onError, which
 * refreshes the token on code 1101 and otherwise forwards the error. When the inherited looper is
 * set, listener calls are posted to it. Otherwise they run on the thread that delivered the reply.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synomex.model.Error;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;

import org.json.JSONObject;

public class SocketClientEventRequest extends WebSocketClientEvent implements ChatManager.DataListener<JSONObject> {
    protected Context context;

    public SocketClientEventRequest(Context context) {
        super.initialize();
        this.context = context;
    }

    /**
     * Subclasses fall back to this empty object when building their own payload throws.
     */
    protected JSONObject buildPayload() {
        return new JSONObject();
    }

    protected String getEventName() {
        return "";
    }

    protected void parseResponse(JSONObject rootJSON) {

    }


    protected Context getContext() {
        return context;
    }

    @Override
    public void fire() {
        // With no listener, the event is only logged. Nothing is emitted and onError is not
        // called.
        if(getListener() == null) {
            Error error = new Error(-1, "Web socket should not be null");
            LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());
        } else {
            try{
                JSONObject jsonObject = buildPayload();
                // The token is added after buildPayload, so every subclass payload carries it, and
                // it replaces any "token" key the subclass set.
                jsonObject.put("token", new SynomexPref(context).getToken());
                fireEvent(getEventName(), jsonObject, this);
            } catch (Exception e) {
                LogUtility.printErrorMessage("SocketClientEventRequest.fire() :: Exception  ", e);
                Error error = new Error(-1, e.getMessage());
                // Failures while building or emitting reach the listener as a code -1 error
                // through onError.
                onError(error.createJSONObject());
                KinsisLog.sendExceptionLog("SocketClientEventRequest :: fire : Exception = " + e.getMessage() +
                                ", Event :" + getEventName());
            }
        }
    }

    @Override
    public void onSuccess(final JSONObject rootJSON) {
        try {
            parseResponse(rootJSON);
            if(looper != null) {
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getListener().onFinish(null, rootJSON, SocketClientEventRequest.this);
                    }
                });
            } else {
                getListener().onFinish(null, rootJSON, this);
            }
        } catch (Exception e) {
            // An exception from parseResponse, or from onFinish when it runs directly, becomes a
            // code -1 error sent through onError.
            LogUtility.printErrorMessage("SocketClientEventRequest.onSuccess() :: Exception : " + e.getMessage());
            Error error = new Error(-1, e.getMessage());
            onError(error.createJSONObject());
            KinsisLog.putInfo("SocketClientEventRequest :: onSuccess : Exception = " + e.getMessage() +
                            ", Event :" + getEventName());
        }
    }

    @Override
    public void onError(JSONObject obj) {
        if (obj != null) {
            KinsisLog.putError("SocketClientEventRequest :: onError :" + obj.toString() +
                            ", Event :" + getEventName());
        }
        final Error error = Error.createError(obj);
        // 1101: invalid token
        if(error.getCode() == 1101) {
            LogUtility.printErrorMessage("SocketClientEventRequest.onError() :: Invalid Token : code : "+error.getCode());
            refreshToken(context);
        } else if(looper != null) {
            Handler handler = new Handler(looper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getListener().onFinish(error, null, SocketClientEventRequest.this);
                }
            });
        } else {
            // With no looper, onFinish runs on whichever thread delivered the error.
            getListener().onFinish(error, null, this);
        }
    }
}
