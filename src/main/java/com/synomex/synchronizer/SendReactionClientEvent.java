/*
 * Builds the socket payload that reports a reaction added to a message. The common action fields,
 * plus the reaction's shortcode, are wrapped as a "messagePostLikesAdded" action on the message.
 * If anything throws, the parent's payload is used instead. Response parsing and the event name
 * come unchanged from the superclass.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.Message;
import com.synomex.model.dto.Reaction;

import org.json.JSONObject;

public class SendReactionClientEvent extends SendMessageActionClientEvent {
    private Message message;

    public SendReactionClientEvent(Context context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsObj = null;
        try {
            Reaction reaction = message.getReaction();
            JSONObject reactionJSObj = chatManager.makeCommonActionsJS(reaction.getMessageId(), reaction.getReactionDetails().getUserId(), 1, reaction.getDisplayOrderId());
            reactionJSObj.put("shortcode", reaction.getReaction());
            jsObj = chatManager.makeMessageActionJSON("messagePostLikesAdded", message, reactionJSObj);
        } catch (Exception e) {
            e.printStackTrace();
            // A message whose getReaction() is null throws at the next property read and lands
            // here, so the parent payload is sent instead.
            jsObj = super.buildPayload();
        }

        return jsObj;
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        super.parseResponse(rootJSON);
    }

    @Override
    protected String getEventName() {
        return super.getEventName();
    }
}
