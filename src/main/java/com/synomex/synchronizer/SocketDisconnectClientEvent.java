/*
 * Socket event that asks the server to disconnect. It sends "disconnectSocket" with the common
 * emit fields and then, once a success reply has been parsed, destroys the shared socket
 * connection through SocketIOFactory.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.socketio.SocketIOFactory;
import com.synomex.utils.LogUtility;

import org.json.JSONObject;

public class SocketDisconnectClientEvent extends SocketClientEventRequest {
    /**
     * The tag takes GCMRegistrationIdSyncEvent's name, so log lines from this class carry that
     * name.
     */
    private final String CLASSTAG = GCMRegistrationIdSyncEvent.class.getSimpleName();

    public SocketDisconnectClientEvent(Context context) throws Exception {
        super(context);
        // The check runs after super(context) has already stored the argument, so a null context
        // throws only at this point.
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        this.context = context;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsObj = null;
        try {
            jsObj = this.createDisconnectJson();
        } catch (Exception e) {
            e.printStackTrace();
            jsObj = super.buildPayload();
        }
        return jsObj;
    }

    @Override
    protected String getEventName() {
        return "disconnectSocket";
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        super.parseResponse(rootJSON);
        // The connection is destroyed only after a successful reply. An error reply leaves it in
        // place.
        SocketIOFactory.getInstance().destroySocketConnection();
    }

    private JSONObject createDisconnectJson() {
        JSONObject jObj = new JSONObject();
        try {
            // If this throws, the empty object created above is returned, so buildPayload's own
            // fallback is not reached in that case.
            jObj = constructEmitJSONObject(context);
        } catch (Exception e) {
            LogUtility.printErrorMessage(CLASSTAG, e);
        }
        return jObj;
    }
}
