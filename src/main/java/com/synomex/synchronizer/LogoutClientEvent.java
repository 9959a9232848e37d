/*
 * Logs the current user out by firing a "logout" socket event with the Android push service type.
 * On success it disconnects Socket.IO, notifies the listener and unregisters GCM. Both callbacks
 * re-post themselves to looper when one is set and it is not the current thread's looper, so
 * whenever a looper is set, the rest of each handler runs on it. An error with code 1101 goes to
 * refreshToken in place of a direct listener call.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synomex.constant.AppConstant;
import com.synomex.gcm.GCMManager;
import com.synomex.service.ChatManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;

import org.json.JSONObject;

public class LogoutClientEvent extends WebSocketClientEvent implements ChatManager.DataListener<JSONObject>{
    private Context context;

    public LogoutClientEvent(Context context) throws Exception {
        super.initialize();
        if (context == null)
            throw new IllegalArgumentException("Invalid context");

        this.context = context;
    }

    @Override
    public void fire() {

        // With no listener, the request returns without any callback; the error is only logged.
        if (listener == null) {
            com.synomex.model.Error error = new com.synomex.model.Error(-1, "Web socket should not be null");
            LogUtility.printErrorMessage(AuthorizationTypeClientEvent.class.getSimpleName() + " = " + error.toString());
            return;
        }

        logout();
    }

    private void logout() {
        try {
            JSONObject eventData = constructEmitJSONObject(context);
            eventData.put("pushServiceType", AppConstant.PUSH_SERVICE_TYPE.ANDROID);

            // This object is passed as the callback, so the server reply arrives in onSuccess or
            // onError below.
            fireEvent("logout", eventData, this);

        } catch (Exception e) {
            LogUtility.printErrorMessage(LogoutClientEvent.class.getSimpleName(), e);
            com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
            onError(error.createJSONObject());
            KinsisLog.sendExceptionLog("LogoutClientEvent :: logout : Exception =" + e.getMessage());
        }
    }

    @Override
    public void onSuccess(final JSONObject rootJSON) {
        // Delivered on the caller's looper when one is set (the callers set the main looper).
        if (looper != null && looper != Looper.myLooper()) {
            new Handler(looper).post(new Runnable() {
                public void run() {
                    onSuccess(rootJSON);
                }
            });
            return;
        }
        try {
            // The disconnect comes before the listener is told. If it throws, the listener gets an
            // error through onError and no success.
            SocketIOFactory.getInstance().disconnect();

            listener.onFinish(null, rootJSON, this);

            //Unregister GCM
            try {
                GCMManager.getInstance().unregister();
            } catch (final Exception unregisterException) {
                KinsisLog.sendExceptionLog("LogoutClientEvent :: onSuccess : unregister Exception =" + unregisterException.getMessage());
            }
        }catch (final Exception e) {
            com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
            onError(error.createJSONObject());
            KinsisLog.sendExceptionLog("LogoutClientEvent :: onSuccess : Exception =" + e.getMessage());
        }
    }

    @Override
    public void onError(final JSONObject obj) {
        if (looper != null && looper != Looper.myLooper()) {
            new Handler(looper).post(new Runnable() {
                public void run() {
                    onError(obj);
                }
            });
            return;
        }
        if(obj != null){
            KinsisLog.putError("LogoutClientEvent :: onError : " + obj.toString());
        }
        com.synomex.model.Error error = com.synomex.model.Error.createError(obj);
        // Code 1101 is handled as an invalid token. This path calls refreshToken, which notifies
        // the listener if the refresh fails.
        if(error.getCode() == 1101){
            LogUtility.printErrorMessage("LogoutClientEvent.onError() :: Invalid Token : code : " + error.getCode());
            refreshToken(context);
        }else
            listener.onFinish(error, null, this);
    }
}
