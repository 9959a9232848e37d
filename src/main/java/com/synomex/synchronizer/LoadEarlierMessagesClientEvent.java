/*
 * Requests a window of chat messages for one target with the "getChatMessagesV3" event, from index
 * up to index plus 500. buildPayload and fireTask share eventDataForLoadMessages. fireTask sends
 * the payload through fireAsyncTask and returns the Response, or null if building or sending
 * throws.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.service.ChatManager;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadEarlierMessagesClientEvent extends SocketClientEventRequest implements ChatManager.DataListener<JSONObject>{

    private String targetID;
    private int targetType;
    private int index;

    //Get message data for the target identified by targetID and targetType
    //index is the offset for the next message
    public LoadEarlierMessagesClientEvent(Context context, String targetID, int index, int targetType) throws Exception {
        super(context);

        // This check runs after super(context), so the base constructor has already received the
        // context.
        if (context == null)
            throw new IllegalArgumentException("Invalid context");

        this.targetID = targetID;
        this.index = index;
        this.targetType = targetType;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsonObject = null;
        try {
            jsonObject = eventDataForLoadMessages();
        } catch (Exception e) {
            e.printStackTrace();
            // On a JSON failure, the base class payload is sent in place of the target and range
            // fields.
            jsonObject = super.buildPayload();
        }
        return jsonObject;
    }

    @Override
    protected String getEventName() {
        return "getChatMessagesV3";
    }

    private JSONObject eventDataForLoadMessages() throws JSONException {
        JSONObject jsonObject = constructEmitJSONObject(context);
        jsonObject.put("targetType", targetType);
        jsonObject.put("targetID", targetID);
        jsonObject.put("start", index);
        // The window size is fixed: with index 1000, the payload asks for start 1000 and end 1500.
        jsonObject.put("end", index + 500);
        return jsonObject;
    }

    public Response fireTask() {
        Response response = null;

        try {
            JSONObject jsonObject = eventDataForLoadMessages();
            response = fireAsyncTask(getEventName(), jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }
}
