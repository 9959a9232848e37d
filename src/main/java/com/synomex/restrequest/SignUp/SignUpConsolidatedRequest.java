/*
 * Base class for every sign-up step sent over the web socket. Subclasses supply the payload, event
 * name and response parsing; this class posts the send to ChatManager's task queue and turns each
 * result into one onFinish call on its listener. All steps share one SignupParams, so values
 * parsed from one response become input to the next step's payload. Results are delivered through
 * a Handler on the looper when one is set, otherwise on the thread that reported them.
 */
package com.synomex.restrequest.SignUp;

import android.os.Handler;
import android.os.Looper;

import com.synomex.service.ChatManager;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;

import org.json.JSONObject;

public class SignUpConsolidatedRequest extends WebSocketClientEvent implements ChatManager.DataListener<JSONObject> {
    /**
     * The same object SignUpManager and every other step hold; the constructor keeps the reference
     * it is given.
     */
    protected SignupParams params;
    /**
     * Raised by SignUpManager on each failure of this step and compared there to decide when
     * retrying stops.
     */
    protected int failCount;
    /**
     * tag is set by SignUpManager to the step's constant and passed back to signupFailed.
     */
    int tag, statusCode;

    public SignUpConsolidatedRequest(SignupParams params) {
        this.params = params;
        super.initialize();
    }

    protected JSONObject buildPayload() {
        return new JSONObject();
    }

    protected String getEventName() {
        return "";
    }

    protected void parseResponse(JSONObject rootJSON) {

    }

    @Override
    public void fire() {
        // Without a listener nothing is sent and no onFinish follows, only a log line.
        if (getListener() == null) {
            com.synomex.model.Error error = new com.synomex.model.Error(-1, "Web socket should not be null");
            LogUtility.printErrorMessage(this.getClass().getSimpleName() + " = " + error.toString());

        } else {
            try {
                // The payload is built at fire time, not in the constructor, because SignUpManager
                // creates every step up front and the IDs they need arrive in earlier responses.
                final JSONObject jsonObject = buildPayload();
                ChatManager.taskQueue.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        fireAsyncTask(getEventName(), jsonObject, SignUpConsolidatedRequest.this);
                    }
                });
            } catch (Exception e) {
                LogUtility.printErrorMessage(SignUpConsolidatedRequest.class.getSimpleName(), e);
                com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
                // A failure while building or posting is reported through onError, the same path
                // as a server error.
                onError(error.createJSONObject());
            }
        }
    }

    @Override
    public void onSuccess(JSONObject rootJSON) {
        try {
            // Most subclass parsers catch their own exceptions, so a response with missing fields
            // still reaches onFinish as a success. UpdateProfileRequest's rethrow is reported below.
            parseResponse(rootJSON);
            if (looper != null) {
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getListener().onFinish(null, params, SignUpConsolidatedRequest.this);
                    }
                });
            } else {
                getListener().onFinish(null, params, SignUpConsolidatedRequest.this);
            }
        } catch (Exception e) {
            com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
            onError(error.createJSONObject());
        }
    }

    @Override
    public void onError(JSONObject obj) {
        final com.synomex.model.Error error = com.synomex.model.Error.createError(obj);
        if (looper != null) {
            // Error results go to the looper that was set.
            Handler handler = new Handler(looper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getListener().onFinish(error, null, SignUpConsolidatedRequest.this);
                }
            });
        } else {
            getListener().onFinish(error, null, SignUpConsolidatedRequest.this);
        }
    }

    public interface ISignUpCallbacks {
        void processStateChanged(SignUpConsolidatedRequest request);

        void signupFailed(String errorMsg, int tag);

        void signupSuccess();
    }
}
