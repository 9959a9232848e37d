/*
 * Base class for request events sent with fireAsyncTask. Subclasses override buildPayload,
 * getEventName and parseResponse. fire builds the payload on the calling thread and queues the
 * send on ChatManager.taskQueue. The request passes itself as the DataListener, so replies come
 * back to onSuccess or onError. Results reach getListener().onFinish, posted to looper when one is
 * set. Error code 1101 triggers refreshTokenV2 and then a fresh fire.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synomex.R;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.Error;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class RESTClientRequest extends WebSocketClientEvent implements ChatManager.DataListener<JSONObject>{

    protected Context context;

    /**
     * The context is not checked for null here; fire passes it straight to
     * Utility.isNetworkAvailable.
     */
    public RESTClientRequest(Context context) {

        super.initialize();
        this.context = context;
    }

    /**
     * This method is to be overridden by all derived classes.
     * Should contain the payload to be sent to the server
     */
    protected JSONObject buildPayload() {

        // Subclasses also fall back to this empty object when their own payload fails to build.
        return new JSONObject();
    }

    /**
     * This method should be overridden by all derived classes
     * Using getEventName the caller informs what the actual event name to be sent to the server
     */
    protected String getEventName() {

        // If a subclass does not override this, the empty name is sent as it is.
        return "";
    }

    /**
     * This method should be overridden by derived classes
     * to parse the response received from the server.
     */
    protected void parseResponse(JSONObject returnSet) {

    }

    protected Context getContext() {

        return context;
    }

    @Override
    public void fire() {

        // With no network the user sees a message and the listener is never called, so a caller
        // waiting on onFinish gets no result.
        if (!Utility.isNetworkAvailable(context)) {

            try {

                Utility.showMessage(context, R.string.network_connection_unavailable);

            } catch (Exception ex) {
                ex.printStackTrace();
                KinsisLog.sendExceptionLog(ex.getMessage());
            }
        } else {

            // With no listener there is nowhere to report a result, so the request is only logged
            // and never sent.
            if (getListener() == null) {

                Error error = new Error(-1, "Web socket should not be null");
                LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());

            } else {

                try {

                    // buildPayload runs before queuing, so its exceptions land in the catch below
                    // and become an onError call. Only the send itself runs on the queue.
                    final JSONObject jsonObject = buildPayload();

                    ChatManager.taskQueue.postRunnable(new Runnable() {
                        @Override
                        public void run() {

                            // The event name is read when the queued task runs, not when fire is
                            // called.
                            fireAsyncTask(getEventName(), jsonObject, RESTClientRequest.this);
                        }
                    });

                } catch (Exception e) {
                    LogUtility.printErrorMessage(RESTClientRequest.class.getSimpleName(), e);
                    Error error = new Error(-1, e.getMessage());
                    onError(error.createJSONObject());
                    KinsisLog.sendExceptionLog("RESTClientRequest :: fire : Exception = " + e.getMessage() + ", Event :" + getEventName());
                }
            }
        }
    }

    @Override
    public void onSuccess(final JSONObject rootJSON) {

        try {

            // parseResponse runs before the listener hears of success. If it throws, the listener
            // gets an error with code -1 instead of the result.
            parseResponse(rootJSON);

            // when a looper is set, the listener is called on that looper's thread
            if (looper != null) {

                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getListener().onFinish(null, rootJSON, RESTClientRequest.this);
                    }
                });
            } else {
                getListener().onFinish(null, rootJSON, this);
            }

        } catch (Exception e) {
            // Exceptions thrown by the listener in the direct branch also land here, so the
            // listener is then called a second time, with an error.
            Error error = new Error(-1, e.getMessage());
            onError(error.createJSONObject());
            KinsisLog.putInfo("RESTClientRequest :: onSuccess : Exception = " + e.getMessage() + ", Event :" + getEventName());
        }
    }

    @Override
    public void onError(JSONObject obj) {
        if (obj != null){
            KinsisLog.putError("RESTClientRequest :: onError :" + obj.toString() + ", Event :" + getEventName());
        }
        // The error is built from the reply. Code 1101 is retried after a token refresh; every
        // other code goes straight to the listener.
        final Error error = Error.createError(obj);

        // 1101: invalid token, refresh it and retry
        if (error.getCode() == 1101) {

            LogUtility.printErrorMessage("RESTClientRequest.onError() :: Invalid Token : code : " + error.getCode());
            // The original 1101 error is kept because the callback's own error parameter shadows
            // it. On a failed refresh the listener receives this token error, not the refresh
            // error.
            final Error tokenError = error;
            refreshTokenV2(context, new IWebSocketClientEvent() {
                @Override
                public void onFinish(Error error, Object process, WebSocketClientEvent socketClientEvent) {
                    if (process != null) {
                        // A successful refresh reruns fire from the start, so the network check
                        // and buildPayload run again.
                        fire();
                    } else if (looper != null) {
                        new Handler(looper).post(new Runnable() {
                            @Override
                            public void run() {
                                getListener().onFinish(tokenError, null, RESTClientRequest.this);
                            }
                        });
                    } else {
                        getListener().onFinish(tokenError, null, RESTClientRequest.this);
                    }
                }
            });
        } else {
            if (looper != null) {

                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        getListener().onFinish(error,null,RESTClientRequest.this);
                    }
                });
            } else {
                getListener().onFinish(error, null, this);
            }
        }
    }
}
