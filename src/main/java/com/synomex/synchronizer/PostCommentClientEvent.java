/*
 * Sends a chat message as a comment through the "messageUpdateV2" event and feeds any message data
 * in the reply back into ChatManager. Sending and reply dispatch come from
 * SocketClientEventRequest; this class supplies the payload, the event name and the extra reply
 * handling.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.Message;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class PostCommentClientEvent extends SocketClientEventRequest implements ChatManager.DataListener<JSONObject> {

    private Message message;

    /**
     * Both the context and the message are required; a null message is reported as
     * NullPointerException rather than IllegalArgumentException.
     */
    public PostCommentClientEvent(Context ctx, Message message) {

        super(ctx);
        if (ctx == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        if (message == null) {
            throw new NullPointerException("Message Object is null");
        }

        this.message = message;
    }

    @Override
    protected JSONObject buildPayload() {

        JSONObject object;
        try {
            // The comment JSON is built from the message by ChatManager, not by this class.
            object = ChatManager.getInstance(context).makePostCommentJSON(message);
        } catch (Exception ex) {
            ex.printStackTrace();
            // When the comment JSON cannot be built, the request fails instead of sending a
            // payload without the comment.
            throw new IllegalStateException("Unable to build comment payload", ex);
        }
        return object;
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {

        // Base parsing runs first. A "messages" object, if present, is then passed on with a null
        // second argument. Failures are logged and swallowed, so they do not turn the reply into
        // an error.
        super.parseResponse(rootJSON);
        try {
            JSONObject messageJSObj = (JSONObject) Utility.getJsonObjectValue(rootJSON, "messages");
            if (messageJSObj != null) {
                ChatManager.getInstance(context).parseNewMessageActionEvent(messageJSObj,null);
            }
        } catch (Exception ex) {
            KinsisLog.sendExceptionLog("PostCommentClientEvent :: parseResponse : Exception = " + ex.getMessage());

            ex.printStackTrace();
        }
    }

    @Override
    protected String getEventName() {

        return "messageUpdateV2";
    }

    @Override
    public void onError(JSONObject obj) {
        super.onError(obj);
    }


}
