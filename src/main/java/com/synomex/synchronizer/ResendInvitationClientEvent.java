/*
 * Asks the server to resend an invitation, sending the invitation id and email from an
 * AuthenticationMethod through fireEvent under "resendInvitation". The event is its own
 * DataListener, so replies return to onSuccess and onError. These move onto looper when one is set
 * and they run on another thread, then report to listener. There is no token refresh and no
 * response parsing here.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synomex.model.Error;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class ResendInvitationClientEvent extends WebSocketClientEvent implements ChatManager.DataListener<JSONObject>{

    private Context context;
    private AuthorizationTypeClientEvent.AuthenticationMethod authenticationMethod;

    /**
     * The method object must exist and carry a non-empty invitation id; the email is not checked.
     */
    public ResendInvitationClientEvent(
            Context context, AuthorizationTypeClientEvent.AuthenticationMethod authenticationMethod) throws Exception {

        super.initialize();

        if (context == null)
            throw new IllegalArgumentException("Invalid context");

        if(authenticationMethod == null || Utility.isEmpty(authenticationMethod.getInvitationID()))
            throw new IllegalArgumentException("Invalid object authenticationMethod");

        this.context = context;
        this.authenticationMethod = authenticationMethod;
    }

    @Override
    public void fire() {

        // With no listener the request is only logged and nothing is sent.
        if (listener == null) {

            Error error = new Error(-1, "Web socket should not be null");
            LogUtility.printErrorMessage(ResendInvitationClientEvent.class.getSimpleName() + " = " + error.toString());

        } else {

            try {

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("invitationID", authenticationMethod.getInvitationID());
                jsonObject.put("email", authenticationMethod.getEmailId());
                // Sent with fireEvent rather than queued on ChatManager.taskQueue as
                // RESTClientRequest does.
                fireEvent("resendInvitation", jsonObject, this);

            } catch (Exception e) {
                LogUtility.printErrorMessage(ResendInvitationClientEvent.class.getSimpleName(), e);
                Error error = new Error(-1, e.getMessage());
                onError(error.createJSONObject());
                KinsisLog.sendExceptionLog("ResendInvitationClientEvent :: fire : Exception = " + e.getMessage());
            }
        }
    }

    @Override
    public void onSuccess(final JSONObject rootJSON) {
        // Delivered on the caller's looper when one is set, as the other events do.
        if (looper != null && looper != Looper.myLooper()) {
            // The re-posted call finds looper equal to Looper.myLooper and falls through. The same
            // test skips the post when the reply is already on that thread.
            new Handler(looper).post(new Runnable() {
                public void run() {
                    onSuccess(rootJSON);
                }
            });
            return;
        }
        try {
            listener.onFinish(null, rootJSON, this);
        } catch (Exception e) {
            // An exception from the listener becomes an error with code -1, so the listener can be
            // called twice for one reply.
            Error error = new Error(-1, e.getMessage());
            onError(error.createJSONObject());
            KinsisLog.sendExceptionLog("ResendInvitationClientEvent :: onSuccess : Exception = " + e.getMessage());
        }
    }

    @Override
    public void onError(final JSONObject obj) {
        // Same thread hop as onSuccess, so errors also reach the listener on looper.
        if (looper != null && looper != Looper.myLooper()) {
            new Handler(looper).post(new Runnable() {
                public void run() {
                    onError(obj);
                }
            });
            return;
        }
        if (obj != null){
            KinsisLog.putError("ResendInvitationClientEvent :: onError :" + obj.toString());
        }
        final Error error = Error.createError(obj);

        // Every error code, 1101 included, goes straight to the listener.
        listener.onFinish(error, null, this);
    }
}
