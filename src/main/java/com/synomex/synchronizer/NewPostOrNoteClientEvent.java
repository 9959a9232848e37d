/*
 * Socket request that sends several new chat messages in one bulk "sendNewChatMessageV2" action.
 * The payload is the base emit object plus a "messages" array, with one entry from
 * ChatManager.makeSendMessageJSON for each non-null value in the map. Map keys are never sent, and
 * response handling is left to the base class.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.Message;
import com.synomex.service.ChatManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPostOrNoteClientEvent extends SocketClientEventRequest {
    public NewPostOrNoteClientEvent(Context context, HashMap<String,Message> messageHashMap) {
        super(context);
        this.messageHashMap = messageHashMap;
    }
    /**
     * Only the values are used, and they are sent in HashMap iteration order, not in insertion
     * order.
     */
    private HashMap<String,Message> messageHashMap;

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsonObj = new JSONObject();
        // On an exception the partly built object is returned, for example with action and isBulk
        // set but no "messages" array.
        try {
            jsonObj = constructEmitJSONObject(getContext());
            jsonObj.put("action", "sendNewChatMessageV2");
            jsonObj.put("isBulk",true);
            JSONArray messageArr = new JSONArray();
            for (Map.Entry<String, Message> messageEntry : messageHashMap.entrySet()) {
                // Null values are skipped, so the array can hold fewer entries than the map.
                if(messageEntry.getValue() != null){
                    messageArr.put(ChatManager.getInstance(getContext()).makeSendMessageJSON(messageEntry.getValue()));
                }
            }

            jsonObj.put("messages",messageArr);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return jsonObj;
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        super.parseResponse(rootJSON);
    }

    @Override
    protected String getEventName() {
        return "sendNewChatMessageV2";
    }


}
