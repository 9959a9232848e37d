/*
 * Base class for socket requests that report through an IWebSocketClientEvent listener; each
 * subclass defines fire to send itself, and refreshToken uses fire to repeat the request once a
 * new token is obtained.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Looper;

import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.Error;
import com.synomex.service.SocketManager;
import com.synomex.utils.LogUtility;

public abstract class WebSocketClientEvent extends SocketManager {

    /**
     * Package-private so subclasses in this package, such as UserIntegrationClientEvent, read it
     * directly; it stays null until setListener is called.
     */
    IWebSocketClientEvent listener;

    /**
     * Stored for subclasses; nothing in this class reads it.
     */
    protected Looper looper;

    public void setLooper(Looper looper) {
        this.looper = looper;
    }

    public abstract void fire();

    public IWebSocketClientEvent getListener() {
        return listener;
    }

    public void setListener(IWebSocketClientEvent listener) {
        this.listener = listener;
    }

    /**
     * Refreshes the token and fires this event again on success. Errors are logged and passed to
     * the listener.
     */
    public void refreshToken(Context context) {
        refreshTokenV2(context, new IWebSocketClientEvent() {
            @Override
            public void onFinish(Error error,
                                 Object process,
                                 WebSocketClientEvent socketClientEvent) {
                // The error and process checks are independent, so a callback carrying both
                // reports the error and still fires again, and one carrying neither does nothing.
                if (error != null) {
                    LogUtility.printErrorMessage(WebSocketClientEvent.class.getSimpleName() + ".refreshToken() :: " + "Error Msg: " + error.getMsg() + " : Error Code :" + error.getCode());
                    if (listener != null) {
                        listener.onFinish(error, null, WebSocketClientEvent.this);
                    }
                }
                if (process != null) {
                    WebSocketClientEvent.this.fire();
                }
            }
        });
    }
}
