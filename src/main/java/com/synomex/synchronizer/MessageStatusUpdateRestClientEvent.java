/*
 * REST version of the status report. It sends delivery and read dates of messages as
 * "messageStatusUpdateV4" and marks them reported once a response is parsed. The message list is
 * taken from the pending-notification store, from a single message, or from setListMessages.
 * buildPayload builds the body from short-keyed entries and falls back to the base payload on
 * failure. parseResponse calls the base class, then stamps notified dates on every listed message
 * and applies them in one batch. Errors are only logged and never reach a caller.
 */
package com.synomex.synchronizer;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.synomex.App;
import com.synomex.model.Message;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageStatusUpdateRestClientEvent extends RESTClientRequest {
    private List<Message> allMessages;
    private Context context;

    public MessageStatusUpdateRestClientEvent(Context context) throws Exception {
        super(context);
        if (context == null)
            throw new IllegalArgumentException("Invalid context");
        // Pending messages are read through the application context, not the one passed in, and
        // are read at construction, not when the request is sent.
        allMessages = getAllAboutToNotifiyMessages();
        this.context = context;
    }

    public void setListMessages(List<Message> list) {
        allMessages = list;
    }

    private List<Message> getAllAboutToNotifiyMessages() {
        return Message.getAllAboutToNotifiyMessages(App.getInstance().getApplicationContext());
    }

    public MessageStatusUpdateRestClientEvent(Context context, Message message) throws Exception {
        super(context);
        if (context == null)
            throw new IllegalArgumentException("Invalid context");
        // A one-element list, so only this message is reported unless setListMessages replaces it.
        allMessages = new ArrayList<Message>();
        allMessages.add(message);
        this.context = context;
    }

    @Override
    protected String getEventName() {
        return "messageStatusUpdateV4";
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsonObject;
        try {
            jsonObject = eventDataForMessagesUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the base payload is sent instead, without this event's action or
            // emitData.
            jsonObject = super.buildPayload();
        }
        return jsonObject;
    }

    private JSONObject eventDataForMessagesUpdate() throws JSONException {
        JSONArray emitData = makeEmitData();
        JSONObject eventData = constructEmitJSONObject(context);
        eventData.put("action", "messageStatusUpdateV4");
        eventData.put("emitData", emitData);
        return eventData;
    }

    /**
     * Unlike the socket event, every message is included, group ones too. Keys are short: sID
     * sender, mID id, dDate delivery, rDate read, mScore score. Dates appear only when positive,
     * and no delete date is sent.
     */
    private JSONArray makeEmitData() throws JSONException {
        JSONArray array = new JSONArray();
        for (Message msg : allMessages) {
            JSONObject emitData = new JSONObject();
            emitData.put("sID", msg.sender);
            emitData.put("mID", msg.messageId);
            if (msg.deliveryDate > 0) {
                emitData.put("dDate", Utility.convertToUTCTimeZone(msg.deliveryDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            }
            if (msg.readDate > 0) {
                emitData.put("rDate", Utility.convertToUTCTimeZone(msg.readDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            }
            emitData.put("mScore", msg.messageScore);
            array.put(emitData);
        }
        return array;
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        // The response body is not checked here. Every listed message is marked as reported,
        // whatever the server returned.
        super.parseResponse(rootJSON);
        try {
            final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            List<Message> updateList = allMessages;
            for (Message message : updateList) {
                if (message.readDate != 0l) {
                    message.readNotifiedDate = SynomexHelper.getCurrentDateTimeInMS();
                }
                if (message.deliveryDate != 0) {
                    message.deliveryNotifiedDate = SynomexHelper.getCurrentDateTimeInMS();
                }
                // The delete stamp follows the isMessageDelete flag, using the same rule as the
                // socket event.
                if (message.isMessageDelete) {
                    message.deleteNotifiedDate = SynomexHelper.getCurrentDateTimeInMS();
                }
                operations.add(message.newUpdate());
            }
            // All updates are written in one batch. A failure is logged and swallowed, so the
            // caller is not told that the local write failed.
            context.getContentResolver().applyBatch("com.gwcc.database", operations);
        } catch (final Exception ex) {
            KinsisLog.sendExceptionLog("MessageStatusUpdateRestClientEvent :: parseResponse : Exception : " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
