/*
 * Reports the read, delivery and delete status of a set of messages over the chat socket, then
 * records locally that they were reported. The list comes from the store of messages awaiting
 * notification or from one message passed in, and setListMessages can replace it before fire. fire
 * builds one payload entry per non-group message and passes it to ChatManager.updateMessageStatus
 * with this object as the callback. onSuccess runs on ChatManager.resetPwdQueue: it stamps
 * notified dates and server scores onto every listed message, writes them all in one
 * content-provider batch, then calls the listener. Failures go through onError, which refreshes
 * the token and fires again for code 1101.
 */
package com.synomex.synchronizer;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Handler;

import com.synomex.App;
import com.synomex.R;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.Error;
import com.synomex.model.Message;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageStatusUpdateClientEvent extends WebSocketClientEvent implements ChatManager.DataListener<JSONObject> {
    /**
     * The same list is read when the payload is built and again in onSuccess, so replacing it
     * between fire and the response changes which rows get updated.
     */
    private List<Message> allMessages;
    private Context context;

    /**
     * Loads the pending messages through the application context, not the context passed in;
     * super.initialize has already run when a null context throws.
     */
    public MessageStatusUpdateClientEvent(Context context) throws Exception {
        super.initialize();
        if (context == null)
            throw new IllegalArgumentException("Invalid context");
        allMessages = getAllAboutToNotifiyMessages();
        this.context = context;
    }
    /**
     * Wraps the single message in a new list, so fire reports only that message until
     * setListMessages replaces it.
     */
    public  MessageStatusUpdateClientEvent(Context context,Message message) throws Exception {
        super.initialize();
        if (context == null)
            throw new IllegalArgumentException("Invalid context");
        allMessages =  new ArrayList<Message>();
        allMessages.add(message);
        this.context = context;
    }
    public void setListMessages(List<Message> list) {
        allMessages = list;
    }
    private List<Message> getAllAboutToNotifiyMessages() {
        return Message.getAllAboutToNotifiyMessages(App.getInstance().getApplicationContext());
    }

    /**
     * Puts the per-message entries under "emitData" inside the base emit object built from the
     * context.
     */
    private JSONObject eventDataForMessagesUpdate() throws JSONException {
        JSONArray emitData = makeEmitData();
        JSONObject eventData = constructEmitJSONObject(context);
        eventData.put("emitData", emitData);
        return eventData;
    }

    /**
     * Dates are added only when positive and are formatted as UTC strings with milliseconds. For
     * example, a message with readDate 0 and a delivery date set gets a "deliveredDate" key and no
     * "readDate" key. Group messages are built and then dropped, so the array can be shorter than
     * allMessages, or empty.
     */
    private JSONArray makeEmitData() throws JSONException {
        JSONArray array = new JSONArray();
        for (Message msg : allMessages) {
            JSONObject emitData = new JSONObject();

            emitData.put("serverEvent", "messageStatusUpdate");
            emitData.put("targetID", msg.target);
            emitData.put("senderUserID", msg.sender);
            emitData.put("targetType", msg.getChatType());
            emitData.put("messageID", msg.messageId);

            if (msg.deleteDate > 0) {
                emitData.put("deleteDate", Utility.convertToUTCTimeZone(msg.deleteDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            }
            if (msg.deliveryDate > 0) {
                emitData.put("deliveredDate", Utility.convertToUTCTimeZone(msg.deliveryDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            }
            if (msg.readDate > 0) {
                emitData.put("readDate", Utility.convertToUTCTimeZone(msg.readDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            }
            emitData.put("messageScore", msg.messageScore);
            // emitUsers holds the sender, then the target, so both sides of the chat are named as
            // recipients.
            JSONArray emitTo = new JSONArray();

            // Only one-to-one messages are emitted
            if (!msg.isGroup()) {
                emitTo.put(msg.sender);
                emitTo.put(msg.target);
                emitData.put("emitUsers", emitTo);
                array.put(emitData);
            }
        }
        return array;
    }

    @Override
    public void fire() {
        // If no listener is set, nothing is sent and the only result is a log line.
        if (listener != null) {
            try {
                // A non-null empty list returns without calling the listener, so a caller waiting
                // for onFinish gets no callback.
                if(allMessages == null || !allMessages.isEmpty()) {
                    JSONObject jsonObject = eventDataForMessagesUpdate();
                    ChatManager.getInstance(context).updateMessageStatus(jsonObject, this);
                }
                else {
                    return;
                }
            } catch (Exception ex) {
                LogUtility.printErrorMessage(MessageStatusUpdateClientEvent.class.getSimpleName(), ex);
                Error error = new Error(-1, context.getResources().getString(R.string.unable_to_login));
                onError(error.createJSONObject());
                KinsisLog.putError("MessageStatusUpdateClientEvent :: fire : Exception : " + ex.getMessage());
            }
        } else {
            Error error = new Error(-1, "Web socket should not be null");
            LogUtility.printErrorMessage(LoginClientEvent.class.getSimpleName() + " = " + error.toString());
        }
    }

    @Override
    public void onSuccess(final JSONObject obj) {
        // The response is handled on resetPwdQueue, so the database batch runs there and not on
        // the thread that delivered the response.
        ChatManager.resetPwdQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<ContentProviderOperation> messageUpdateList = new ArrayList<ContentProviderOperation>();
                    List<Message> updateList = allMessages;
                    // Without a "messages" array no rows are written, but the listener still
                    // receives onFinish with the raw response.
                    JSONArray jsonArray = (JSONArray) Utility.getJsonObjectValue(obj, "messages");
                    Map<String, Long> map = new HashMap<>();
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            String mID = (String) Utility.getJsonObjectValue(json, "messageID");
                            Number score = (Number) Utility.getJsonObjectValue(json, "messageScore");
                            // Keys are message IDs. If an ID appears twice, the later score
                            // replaces the earlier one.
                            map.put(mID, score == null ? null : score.longValue());
                        }

                        // Every message in the list is stamped, including group messages that were
                        // left out of the payload. A message with readDate set and deliveryDate 0
                        // gets only readNotifiedDate.
                        for (Message message : updateList) {
                            if (message.readDate != 0l) {
                                message.readNotifiedDate = SynomexHelper.getCurrentDateTimeInMS();
                            }
                            if (message.deliveryDate != 0) {
                                message.deliveryNotifiedDate = SynomexHelper.getCurrentDateTimeInMS();
                            }
                            if (message.isMessageDelete) {
                                message.deleteNotifiedDate = SynomexHelper.getCurrentDateTimeInMS();
                            }
                            // Only IDs that the server returned get a new score. The other
                            // messages keep their current score.
                            if (map.containsKey(message.getMessageId())) {
                                message.setMessageScore(map.get(message.getMessageId()).longValue());
                            }
                            messageUpdateList.add(message.newUpdate());
                        }
                        // All updates go in one batch. If it throws, control jumps to the catch
                        // and the listener gets onFinish with an error.
                        context.getContentResolver().applyBatch("com.gwcc.database", messageUpdateList);
                    }
                    // With a looper, onFinish is posted to that looper's thread. Otherwise it runs
                    // on the resetPwdQueue thread.
                    if (looper != null) {
                        Handler handler = new Handler(looper);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFinish(null, obj, MessageStatusUpdateClientEvent.this);
                            }
                        });
                    } else {
                        listener.onFinish(null, obj, MessageStatusUpdateClientEvent.this);
                    }
                } catch (final Exception ex) {
                    KinsisLog.sendExceptionLog("MessageStatusUpdateClientEvent :: onSuccess : Exception : " + ex.getMessage());
                    ex.printStackTrace();
                    // Code -1 here skips the token refresh, so the listener gets this error
                    // through the looper rule in onError.
                    onError(new Error(-1, context.getResources().getString(R.string.unable_to_login)).createJSONObject());
                }
            }
        });
    }

    @Override
    public void onError(JSONObject obj) {
        // Logging is skipped for a null object, but it is still handed to Error.createError.
        if (obj != null) {
            KinsisLog.putError("MessageStatusUpdateClientEvent :: onError : " + obj.toString());
        }
        final Error error = Error.createError(obj);
        // Code 1101 refreshes the token and fires this event again. If the refresh returns no
        // process, the listener gets the refresh error.
        if (error.getCode() == 1101) {
            refreshTokenV2(context, new IWebSocketClientEvent() {
                @Override
                public void onFinish(Error error, Object process, WebSocketClientEvent socketClientEvent) {
                    if (process != null) {
                        MessageStatusUpdateClientEvent.this.fire();
                    } else {
                        // A failed refresh calls the listener directly, not through the looper.
                        listener.onFinish(error, null, MessageStatusUpdateClientEvent.this);
                    }
                }
            });
        } else {
            // The looper rule matches onSuccess, so the listener always hears back on the same
            // thread for a given event.
            if (looper != null) {
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(error, null, MessageStatusUpdateClientEvent.this);
                    }
                });
            } else {
                listener.onFinish(error, null, this);
            }
        }
    }
}
